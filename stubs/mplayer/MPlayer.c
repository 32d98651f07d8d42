/*
 * Stand-in for the native library MPlayer (the decoder / streamer), which cannot be had.
 * Play fetches a plain http://host[:port]/path with HTTP/1.0 GET and hands the response body on,
 * as it is, as 16-bit stereo PCM at 44100 Hz. It parses no playlists and decodes nothing: one URL
 * per station, URLs are taken as given. The logs send nothing, and transferLicense gives a plain
 * query naming this device; the licence check itself stays in PlayerLicenseCheck.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>

static volatile int gnStop = 0;
static int gnPlayRes = 0;
static int gnVersionCode = 0;
static char gsURL[2048];

/* Connects to the URL's host and sends the GET; returns the socket or -1. */
static int OpenURL(char *sPath)
{
	char sHost[256], sPort[8] = "80";
	const char *p, *q;
	struct addrinfo hints, *res, *ai;
	struct timeval tv = { 0, 200000 };
	char sReq[2400];
	int fd = -1, n;

	if (strncmp(gsURL, "http://", 7) != 0)
		return -1;
	p = gsURL + 7;
	q = p + strcspn(p, ":/");
	if (q - p == 0 || q - p >= (int) sizeof(sHost))
		return -1;
	memcpy(sHost, p, q - p);
	sHost[q - p] = 0;
	if (*q == ':') {
		n = strcspn(q + 1, "/");
		snprintf(sPort, sizeof(sPort), "%.*s", n, q + 1);
		q += n + 1;
	}
	strcpy(sPath, *q ? q : "/");

	memset(&hints, 0, sizeof(hints));
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(sHost, sPort, &hints, &res) != 0)
		return -1;
	for (ai = res; ai != NULL && !gnStop; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		if (fd >= 0)
			close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	if (fd < 0)
		return -1;

	/* a short receive timeout lets the read loop see a stop */
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
	n = snprintf(sReq, sizeof(sReq), "GET %s HTTP/1.0\r\nHost: %s\r\n\r\n", sPath, sHost);
	if (send(fd, sReq, n, 0) != n) {
		close(fd);
		return -1;
	}
	return fd;
}

/* Reads up to nLen bytes until full, end of stream or stop; returns the count. */
static int ReadFull(int fd, char *pBuf, int nLen)
{
	int nGot = 0, n;

	while (nGot < nLen && !gnStop) {
		n = recv(fd, pBuf + nGot, nLen - nGot, 0);
		if (n > 0)
			nGot += n;
		else if (n < 0 && (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR))
			continue;
		else
			break;
	}
	return nGot;
}

static jboolean PlayURL(JNIEnv *env, jobject aout)
{
	jclass cOut = (*env)->GetObjectClass(env, aout);
	jobject queue = (*env)->GetObjectField(env, aout,
		(*env)->GetFieldID(env, cOut, "mPCMQueue", "Llormedor/player/PlayerPCMQueue;"));
	jclass cQueue = (*env)->GetObjectClass(env, queue);
	jint nBlock = (*env)->GetStaticIntField(env, cQueue,
		(*env)->GetStaticFieldID(env, cQueue, "PCM_BLOCK_SIZE", "I"));
	jmethodID mSetDataBlock = (*env)->GetMethodID(env, cQueue, "SetDataBlock", "([BI)Z");
	char sPath[2048];
	char *pBuf, *pEnd;
	int fd, nLen, nHead = 0, nStatus = 0;
	jbyteArray pcm;

	fd = OpenURL(sPath);
	if (fd < 0) {
		gnPlayRes = gnStop ? -2 : -1;
		return JNI_FALSE;
	}

	/* the header: status line and fields up to the empty line, within the first block */
	pBuf = malloc(nBlock + 1);
	nLen = 0;
	while (!gnStop && nLen < nBlock) {
		int n = recv(fd, pBuf + nLen, nBlock - nLen, 0);
		if (n < 0 && (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR))
			continue;
		if (n <= 0)
			break;
		nLen += n;
		pBuf[nLen] = 0;
		pEnd = strstr(pBuf, "\r\n\r\n");
		if (pEnd != NULL) {
			nHead = pEnd + 4 - pBuf;
			break;
		}
	}
	if (nHead > 0)
		sscanf(pBuf, "HTTP/%*s %d", &nStatus);
	if (nStatus != 200) {
		free(pBuf);
		close(fd);
		gnPlayRes = gnStop ? -2 : (nStatus > 0 ? -nStatus : -1);
		return JNI_FALSE;
	}

	(*env)->CallBooleanMethod(env, aout, (*env)->GetMethodID(env, cOut, "init", "(III)Z"), 2, 44100, 16);
	/* startPlay refuses while an earlier output loop is still ending */
	while (!gnStop && !(*env)->CallBooleanMethod(env, aout, (*env)->GetMethodID(env, cOut, "startPlay", "()Z")))
		usleep(10000);

	/* the body: the bytes after the header, then block by block */
	nLen -= nHead;
	memmove(pBuf, pBuf + nHead, nLen);
	pcm = (*env)->NewByteArray(env, nBlock);
	while (!gnStop) {
		nLen += ReadFull(fd, pBuf + nLen, nBlock - nLen);
		nLen &= ~3; /* whole stereo frames: AudioTrack refuses a part of one */
		if (nLen == 0)
			break;
		(*env)->SetByteArrayRegion(env, pcm, 0, nLen, (jbyte *) pBuf);
		while (!gnStop && !(*env)->CallBooleanMethod(env, queue, mSetDataBlock, pcm, nLen))
			usleep(10000);
		nLen = 0;
	}
	(*env)->CallVoidMethod(env, aout, (*env)->GetMethodID(env, cOut, "setDecodeEndFlag", "(Z)V"), JNI_TRUE);

	(*env)->DeleteLocalRef(env, pcm);
	free(pBuf);
	close(fd);
	gnPlayRes = gnStop ? -2 : 0;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_lormedor_player_PlayerJNI_Play(JNIEnv *env, jclass c,
	jbyteArray in_buf, jint in_len, jobject aout, jboolean isDeletePaused, jboolean isSetURLList)
{
	if (in_len >= (jint) sizeof(gsURL))
		in_len = sizeof(gsURL) - 1;
	(*env)->GetByteArrayRegion(env, in_buf, 0, in_len, (jbyte *) gsURL);
	gsURL[in_len] = 0;
	return PlayURL(env, aout);
}

JNIEXPORT jboolean JNICALL Java_lormedor_player_PlayerJNI_Replay(JNIEnv *env, jclass c, jobject aout)
{
	return PlayURL(env, aout);
}

JNIEXPORT jboolean JNICALL Java_lormedor_player_PlayerJNI_PlayNext(JNIEnv *env, jclass c, jobject aout,
	jboolean isDeletePaused, jboolean isSetURLList)
{
	return PlayURL(env, aout);
}

JNIEXPORT void JNICALL Java_lormedor_player_PlayerJNI_PStop(JNIEnv *env, jclass c)
{
	gnStop = 1;
}

JNIEXPORT void JNICALL Java_lormedor_player_PlayerJNI_PExit(JNIEnv *env, jclass c)
{
	gnStop = 1;
}

JNIEXPORT jint JNICALL Java_lormedor_player_PlayerJNI_getPlayRes(JNIEnv *env, jclass c)
{
	return gnPlayRes;
}

JNIEXPORT jint JNICALL Java_lormedor_player_PlayerJNI_getPlayURLIndex(JNIEnv *env, jclass c)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_lormedor_player_PlayerJNI_getFinalURLCount(JNIEnv *env, jclass c)
{
	return 1;
}

JNIEXPORT jint JNICALL Java_lormedor_player_PlayerJNI_C_1fill_1audio_1out_1buffers(JNIEnv *env, jclass c,
	jobject _buffer, jint length)
{
	return 0;
}

JNIEXPORT void JNICALL Java_lormedor_player_PlayerJNI_SetForceStop(JNIEnv *env, jclass c, jboolean bForceStop)
{
	gnStop = bForceStop;
}

JNIEXPORT jstring JNICALL Java_lormedor_player_PlayerJNI_licensingLog(JNIEnv *env, jclass c,
	jobject mContext, jobject mInfo, jstring URI)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL Java_lormedor_player_PlayerJNI_listenLog(JNIEnv *env, jclass c, jobject mContext,
	jstring rid, jstring sid, jstring mode, jstring os, jstring longitude, jstring latitude)
{
	return JNI_FALSE;
}

/* The login query, in plain text: "mac=" this device's MAC address (from the WifiInfo), "&VER=" the version code. */
JNIEXPORT jstring JNICALL Java_lormedor_player_PlayerJNI_transferLicense(JNIEnv *env, jclass c,
	jobject mContext, jobject mInfo)
{
	char sQuery[128];
	const char *sMac = NULL;
	jstring mac = NULL;

	if (mInfo != NULL)
		mac = (jstring) (*env)->CallObjectMethod(env, mInfo,
			(*env)->GetMethodID(env, (*env)->GetObjectClass(env, mInfo), "getMacAddress", "()Ljava/lang/String;"));
	if (mac != NULL)
		sMac = (*env)->GetStringUTFChars(env, mac, NULL);
	snprintf(sQuery, sizeof(sQuery), "mac=%s&VER=%d", sMac ? sMac : "", gnVersionCode);
	if (sMac != NULL)
		(*env)->ReleaseStringUTFChars(env, mac, sMac);
	return (*env)->NewStringUTF(env, sQuery);
}

JNIEXPORT void JNICALL Java_lormedor_player_PlayerJNI_setVersionCode(JNIEnv *env, jclass c, jint versionCode)
{
	gnVersionCode = versionCode;
}
