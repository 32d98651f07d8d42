/*
 * Declares static native methods, implemented outside Java, for playback control and for calls
 * that take an Android Context or WifiInfo. The playback calls (Play, Replay, PlayNext) each take
 * a PlayerPCMOut. Calling any of these before the matching native library has been loaded throws
 * UnsatisfiedLinkError. Nothing here holds state, so every call goes straight to native code.
 */
package lormedor.player;

import android.content.Context;
import android.net.wifi.WifiInfo;

import java.nio.ByteBuffer;

public class PlayerJNI {

	public static native boolean Play(byte[] in_buf, int in_len, PlayerPCMOut aout, boolean isDeletePaused, boolean isSetURLList);

	public static native boolean Replay(PlayerPCMOut aout);

	public static native boolean PlayNext(PlayerPCMOut aout, boolean isDeletePaused, boolean isSetURLList);

	public static native void PStop();

	public static native void PExit();

	public static native int getPlayRes();

	public static native int getPlayURLIndex();

	public static native int getFinalURLCount();

	public static native int C_fill_audio_out_buffers(ByteBuffer _buffer,
			int length);

	public static native void SetForceStop(boolean bForceStop);

	public static native String licensingLog(Context mContext, WifiInfo mInfo,
			String URI);

	public static native boolean listenLog(Context mContext, String rid,
			String sid, String mode, String os, String longitude, String latitude);
	
	public static native String transferLicense(Context mContext, WifiInfo mInfo);
	
	public static native void setVersionCode(int versionCode);

}
