/*
 * Fetches or verifies a per-account list file with a hand-built HTTP/1.1 GET over a raw TCP
 * connection, on a worker thread, and reports the outcome to a listener through a Handler.
 * Credentials come either from the "mediau" preference, stored as account and password separated
 * by a tab, or from the string passed to checkMyMediaUAccount. Get and sync stream the response
 * into a temp file in the storage directory, scan it for error markers, and only then replace
 * mymediau.dat by renaming. Check only inspects the response text. A 301 or 302 reply is followed
 * by calling the request method again with the new host and path.
 */
package lormedor.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import lormedor.player.common.Lan;
import lormedor.player.common.PlayerNetwork;

public class PlayerMymediaU {
	// Handler message
	private final static int HANDLE_CHECK_MYMEDIAU = Player.MY_MEDIAU_CHECK_END;
	private final static int HANDLE_GET_MYMEDIAU = Player.MY_MEDIAU_GET_END;
	private final static int HANDLE_SYNC_MYMEDIAU = Player.MY_MEDIAU_SYNC_END;
		
	/**
	 * The length must be strictly greater than this: a 20-byte file is invalid, a 21-byte file is
	 * valid.
	 */
	public final static int mnMinSize = 20; // minimum myU file size
	// mymediaU url
	private final String mMEDIAU_URL = "/embedded/GetmyU_Android.php";
	/**
	 * Load type 0 uses this path; types 1 and 2 use mMEDIAU_URL.
	 */
	private final String mMEDIAU_URL_CHECK = "/embedded/CheckmyU_Android.php";

	//
	private Context mContext = null;
	private int mnVersionCode = 0;
	// mymediaU file
	private File mFileMyMediaU = null;
	/**
	 * Created fresh for each get or sync request. On success it is renamed onto mFileMyMediaU;
	 * otherwise it is deleted.
	 */
	private File mfMyMediaUTemp = null;
	//
	String msCheckAccount = null;
	String msAccount = null;
	String msPassword = null;
	// Network
	private PlayerNetwork mNetwork = null;
	/**
	 * Each line already ends in CRLF. Host and Connection are appended after these lines.
	 */
	private String[] mGet_req_head = new String[] {
			// Get header
			"User-Agent: Mozilla/5.0\r\n",
			"Accept: */*\r\n",
			"Accept-Language: zh-tw\r\n",
			"Accept-Charset: utf-8\r\n",			
	};
	//
	private GetMyMediaUThread mGetMyMediaUThread = null;
		
	private OnMymediaUListener mOnMymediaUListener = null;
	
	/**
	 * The version code is sent as the VER parameter on get and sync requests.
	 */
	PlayerMymediaU(Context ctx, int nVersionCode)
	{
		mContext = ctx;
		mnVersionCode = nVersionCode;
		//
		mNetwork = new PlayerNetwork();
	}
	// Get mymediaU directory path 
	public static String getMyMediaUDirPath(Context ctx)
	{
		String sDirPath = null;
		//
		SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		// A value of 1 selects the internal DB path; any other value, including the default 0,
		// selects the fixed sdcard path.
		int nLocation = settings.getInt("set_storage_location", 0);
		
		if(nLocation == 1){ // Internal storage
			sDirPath = PlayerDBOperate.getInternalDBPath(ctx);
		}
		else{
			sDirPath = "/sdcard/lormedor/";
		}
		
		File dir = new File(sDirPath);
		if(!dir.exists()){ 
			try{
				dir.mkdir();
			}
			catch(SecurityException se){
				se.printStackTrace();
				// Null is returned only when mkdir throws; the caller then treats storage as
				// unavailable.
				sDirPath = null;
			}
		}
		
		return sDirPath;
	}
	// Get mymediaU file path
	public static String getMyMediaUFilePath(Context ctx)
	{	
		String sPath = null;
		//
		String sDirPath = getMyMediaUDirPath(ctx);
		if(sDirPath!=null){
			// The file name is appended with no separator, e.g. "/sdcard/lormedor/" becomes
			// "/sdcard/lormedor/mymediau.dat".
			sPath = (new StringBuilder(sDirPath))
							.append("mymediau.dat")
							.toString();
		}
		return sPath;
	}
	// Init mediaU file
	private static File initMyMediaUFile(Context ctx)
	{		
		File fileMyMediaU = null;
		//
		String sPath = getMyMediaUFilePath(ctx);
		if(sPath!=null){
			fileMyMediaU = new File(sPath);
		}
		
		return fileMyMediaU;
	}
	// Is mymediaU file valid.
	// Valid only if it exists and its size > mnMinSize.
	public static boolean isMyMediaUFileValid(Context ctx)
	{		
		boolean bValid = false;
				
		String sPath = getMyMediaUFilePath(ctx);
		if(sPath!=null){
			//	
			File fp = new File(sPath);
			if(fp!=null){
				if(fp.exists()){
					if(fp.length()>mnMinSize){
						bValid = true;
					}
				}
			}
		}
		
		return bValid;
	}
	// Delete mymediaU file
	public static void deleteMyMediaUFile(Context ctx)
	{
		File fileMyMediaU = initMyMediaUFile(ctx);
		
		if((fileMyMediaU!=null)&&(fileMyMediaU.exists())){
			fileMyMediaU.delete();
		}
	}
	// Check mymediaU account
	public static boolean isMyMediaUAccountEmpty(Context ctx)
	{
		boolean bEmpty = true;
		
		SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		String sMyMediaU = settings.getString("mediau", "");
		if(sMyMediaU!=null){
			if(sMyMediaU.length()>=8){
				bEmpty = false;
			}
		}
		
		return bEmpty;
	}
	// Check str
	public static boolean checkStr(String sSrc, String regex)
	{
		// Returns true only if every byte of sSrc occurs somewhere in regex; a null or empty sSrc
		// returns true. The inner loop ends with j equal to nRegexLen only when no byte matched.
		// For example, "ab!" checked against the email set fails at '!'.
		int i = 0;
		int j = 0;
		byte[] byteStr = null;
		byte[] byteRegex = null;
		int nStrLen = 0;
		int nRegexLen = 0;
		
		if(sSrc!=null){
			nStrLen = sSrc.length();
			byteStr = sSrc.getBytes();
		}
		if(regex!=null){
			nRegexLen = regex.length();
			byteRegex = regex.getBytes();
		}
		for(i = 0; i<nStrLen; i++){
			for(j = 0; j<nRegexLen; j++){
				if(byteStr[i]==byteRegex[j]){
					break;
				}
			}
			if(j==nRegexLen){
				return false; // Error	
			}
		}
		
		return true;
	}
	// Check email
	public static boolean checkEmail(String sEmail)
	{
		boolean bRet = false;
		
		if( (sEmail==null) || (sEmail.length()<1) ){
			return bRet;
		}
		
		// This is a plain character list compared byte by byte, so the leading '-' is a literal,
		// not a range.
		String regex = "-_.abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789@";
		bRet = checkStr(sEmail, regex);
		
		return bRet;
	}
	// Check password
	public static boolean checkPassword(String sPwd)
	{
		boolean bRet = false;
		
		if( (sPwd==null) || (sPwd.length()<1) ){
			return bRet;
		}
		
		String regex = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		bRet = checkStr(sPwd, regex);
		
		return bRet;
	}
	// Start get mymediaU thread
	private void loadMyMediaUData(int nLoadType)
	{
		// A call made while a worker is still set is dropped silently; run clears the field.
		if(mGetMyMediaUThread==null){
			mGetMyMediaUThread = new GetMyMediaUThread(nLoadType);
			mGetMyMediaUThread.start();
		}	
	}
	// Forece shutdown the mGetMyMediaUThread
	public void stopThread()
	{
		if(mGetMyMediaUThread!=null){
			// This only sets a flag, which the worker sees between reads in its receive loop; the
			// result then becomes ERR_OTHER.
			mGetMyMediaUThread.forceStop();
		}
	}
	
	public interface OnMymediaUListener {
		/**
		 * nWhat is one of the three HANDLE codes, nCode is a Player result code, and bInvalidFile
		 * is true when the stored file was deleted.
		 */
		void onMymediaUUpdate(int nWhat, int nCode, boolean bInvalidFile);
	}
	
	public void setOnMymediaUListener(OnMymediaUListener listener) {        
        mOnMymediaUListener = listener;
    }
		
	public void checkMyMediaUAccount(String sCheckAccount)
	{
		msCheckAccount = sCheckAccount;
		// Load types are 0 for check, 1 for get and 2 for sync.
		loadMyMediaUData(0);
	}
	
	public void getMymediaU()
	{
		loadMyMediaUData(1);
	}
	
	public void syncMymediaU()
	{
		loadMyMediaUData(2);
	}
	
	private class GetMyMediaUThread extends Thread {
		/**
		 * This is volatile because forceStop writes it from another thread while the receive loop
		 * reads it.
		 */
		private volatile boolean mbGetting = true;
		// Load type. Check=0, Get=1, Sync=2
		private int mnLoadType = 0;
		
		GetMyMediaUThread(int nLoadType){
			mnLoadType = nLoadType;
		}
		// Get myU data
		private int getMyMediaUData(String sHost, String sUrl)
		{
			int nResult = Player.GET_MEDIA_U_ERR_OTHER;
			//
			msAccount = null;
			msPassword = null;		
			
			String sMyMediaU = null;
			// Check or get
			if(mnLoadType==0){
				sMyMediaU = msCheckAccount;
			}
			else{
				SharedPreferences packagePrefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
				sMyMediaU = packagePrefs.getString("mediau", "");
			}
							
			// Fields after the second are ignored. An empty preference splits to [""], which gives
			// ACCOUNT_EMPTY; "user\tpw1" gives an account and a password; a value with no tab
			// leaves the password null, which is reported as invalid.
			String[] sMyMediaUArray = sMyMediaU.split("\t");
			for(int i=0; i<sMyMediaUArray.length; i++){
				if(i==0){
					msAccount = sMyMediaUArray[i];
				}
				else if(i==1){
					msPassword = sMyMediaUArray[i];
				}
				else{
					break;
				}
			}
			// Check account && password
			if( (msAccount==null) || (msAccount.length()<1) ){
				return Player.GET_MEDIA_U_ERR_ACCOUNT_EMPTY; // Empty account
			}
			if( (msPassword==null) || (msPassword.length()<1) ){
				return Player.GET_MEDIA_U_ERR_ACCOUNT_OR_PWD_INVLIAD; // Invalid account
			}
			if( (!checkEmail(msAccount)) || (!checkPassword(msPassword)) ){
				return Player.GET_MEDIA_U_ERR_ACCOUNT_OR_PWD_INVLIAD; // Invalid account
			}
			// Only get and sync write a file, so only they need mounted storage and a temp file.
			if(mnLoadType!=0){
				// Check storage
				SharedPreferences packagePrefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
				int nLocation = packagePrefs.getInt("set_storage_location", 0);
				if((nLocation==0)&&(!PlayerDBOperate.isExternalStorageMounted())){
					return Player.GET_MEDIA_U_ERR_NO_SDCARD; // Storage not mounted
				}
				// Create temp mymediaU file
				String sMyMediaUDirPath = getMyMediaUDirPath(mContext);
				if(sMyMediaUDirPath==null){ // Error
					return Player.GET_MEDIA_U_ERR_OTHER;
				}
				File dir = new File(sMyMediaUDirPath);
				try {
					// The temp file is created in the same directory as the final file, so the
					// later renameTo stays within one directory.
					mfMyMediaUTemp = File.createTempFile("mymediau.dat", null, dir);
				} catch (IOException e1) {
					e1.printStackTrace();
					return Player.GET_MEDIA_U_ERR_OTHER;
				}
			}
			Lan lan = new Lan();
			String sLan = lan.GetDspISO3LanColumnName();
			sLan = sLan.toLowerCase();
			//
			StringBuilder sendbuf = new StringBuilder();
			byte[] byteBuf = new byte[1024];
			// URL-encode the special characters of the account
	        msAccount = msAccount.replace("-", "%2D");
	        msAccount = msAccount.replace("_", "%5F");
	        msAccount = msAccount.replace(".", "%2E");		        
	        msAccount = msAccount.replace("@", "%40");
	        
			sendbuf.append("GET ");
			sendbuf.append((new StringBuilder(sUrl))
				.append("?").append("username=").append(msAccount)
				.append("&").append("passwd=").append(msPassword)
				.toString());
			//
			if(mnLoadType!=0){
				sendbuf.append((new StringBuilder())
					.append("&").append("lan=").append(sLan)
					.append("&").append("VER=").append(mnVersionCode)
					.toString());
			}
			sendbuf.append(" HTTP/1.1\r\n");
			// Add get request header
			for(int i=0; i<mGet_req_head.length; i++){
				sendbuf.append(mGet_req_head[i]);
			}
			sendbuf.append("Host: ");
			sendbuf.append(sHost);
			sendbuf.append("\r\nConnection: close\r\n\r\n");		
			// Tcp connect
			int tcp_conn = mNetwork.TCP_Connect(sHost.toString(), PlayerNetwork.PORT, true);
			mNetwork.setTimeOutError(false);
			// A handle of zero or less means the connection failed; no close is attempted.
			if(tcp_conn<=0){
				return Player.GET_MEDIA_U_ERR_OTHER;
			}
			// Send data
			int rval = 0;
			int len = sendbuf.length();
			try{
				rval = mNetwork.Tcp_SendData(tcp_conn, sendbuf.toString().getBytes(), len);
			}
			catch(IOException ie){
				ie.printStackTrace();
				mNetwork.Tcp_Close();
				return Player.GET_MEDIA_U_ERR_OTHER;
			}
			// Receive data
			String sHostNew = null;
			String sUrlNew = null;
			boolean bRedirct = false;
			// The request counts as sent only if the send call reports every character of sendbuf.
			if(rval == len){
				// Set to OK before reading; later failures overwrite it.
				nResult = Player.GET_MEDIA_U_OK; // Clear error.
				FileOutputStream out = null;
				if(mnLoadType!=0){
					try{
						out = new FileOutputStream(mfMyMediaUTemp);
					}
					catch(FileNotFoundException fe){
						fe.printStackTrace();
						mNetwork.Tcp_Close();
						return Player.GET_MEDIA_U_ERR_OTHER;
					}
				}
				// Only the first received chunk is checked for a redirect, so the status line and
				// Location header must both fall within its first 1023 bytes.
				boolean bCheckRedirect = true;
				while(mbGetting){
					rval = mNetwork.Tcp_ReceiveData(tcp_conn, byteBuf, 1023);
					if(rval>0){
						if(bCheckRedirect == true){
							bCheckRedirect = false;
							String sResponse = new String(byteBuf, 0, rval);
							if((sResponse.indexOf("301 Moved Permanently")!=-1)
								||(sResponse.indexOf("302 Found")!=-1)){
								//
								bRedirct = true;
								String sNextUrl = null;
								int nIndex_Start = 0;
								int nIndex_End = 0;
								//
								nIndex_Start = sResponse.indexOf("Location:"); 
								if(nIndex_Start!=-1){
									sResponse = sResponse.substring(nIndex_Start+9);
									nIndex_Start = sResponse.indexOf("http://");
								}
								if(nIndex_Start!=-1){
									sResponse = sResponse.substring(nIndex_Start);
									nIndex_Start = sResponse.indexOf("\r\n");
								}
								if(nIndex_Start!=-1){
									sNextUrl = sResponse.substring(0, nIndex_Start);
								}																
								if(sNextUrl!=null){
									nIndex_Start = sNextUrl.indexOf("//");
									if(nIndex_Start!=-1){
										sNextUrl = sNextUrl.substring(nIndex_Start+2);
										nIndex_End = sNextUrl.indexOf("/");
										if(nIndex_End!=-1){
											sHostNew = sNextUrl.substring(0, nIndex_End);
											nIndex_Start = nIndex_End;
											nIndex_End = sNextUrl.indexOf("?", nIndex_Start);
											if(nIndex_End!=-1){
												sUrlNew = sNextUrl.substring(nIndex_Start, nIndex_End);
											}
										}
									}
								}
								//
								break;
							}
						}
						// Response data
						if(mnLoadType!=0){
							try {
								out.write(byteBuf, 0, rval);
							} catch (IOException e) {
								e.printStackTrace();
								nResult = Player.GET_MEDIA_U_ERR_OTHER;
								break;
							}
						}
						else{ // Check mymediaU account
							// In check mode the decision is made from the first non-redirect chunk
							// and the loop then stops, so the marker must arrive in that chunk.
							if(bRedirct!=true){
								String sResponse = new String(byteBuf, 0, rval);
								if(sResponse.indexOf("!{!{OK}!}!")!=-1){
									nResult = Player.GET_MEDIA_U_OK;
								}
								else if(sResponse.indexOf("!{!{NONE}!}!")!=-1){
									nResult = Player.GET_MEDIA_U_ERR_INVALID_VALUE;
								}
								else if(sResponse.indexOf("!{!{FAIL}!}!")!=-1){
									nResult = Player.GET_MEDIA_U_ERR_PWD_WRONG;
								} 
								else{
									nResult = Player.GET_MEDIA_U_ERR_OTHER;
								}
								break;
							}
						}
					}
					else if(rval==PlayerNetwork.SOCKET_ERROR){
						nResult = Player.GET_MEDIA_U_ERR_OTHER;
						break;
					}
					else{
						// Zero or any other non-positive value ends the loop as end of stream and
						// keeps the current result.
						break;
					}
					try {			        
			        	Thread.sleep(0);
			        } catch (InterruptedException e) {
			               e.printStackTrace();
			        }
				}
				if(mnLoadType!=0){
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
						nResult = Player.GET_MEDIA_U_ERR_OTHER;
					}
				}
			}
			else{
				nResult = Player.GET_MEDIA_U_ERR_OTHER;
			}
			mNetwork.Tcp_Close();

			// After forceStop the result is ERR_OTHER even if the whole response was read.
			if(mbGetting==false){
				nResult = Player.GET_MEDIA_U_ERR_OTHER;
			}
			else if(bRedirct == true){
				if((mnLoadType!=0)&&(mfMyMediaUTemp!=null)){
					// This attempt's temp file is removed; the recursive call creates its own.
					mfMyMediaUTemp.delete(); // Delete temp file
					mfMyMediaUTemp = null;
				}
				//
				if((sHostNew!=null)&&(sUrlNew!=null)){
					nResult = getMyMediaUData(sHostNew, sUrlNew);	
				}
				else{
					nResult = Player.GET_MEDIA_U_ERR_OTHER;
				}
			}
			
			return nResult;
		}
		// Check mymediaU data
		private int checkMyMediaUData(File fp)
		{
			// Returned when the file cannot be opened.
			int nResult = Player.GET_MEDIA_U_ERR_INVALID_FILE;
			//
			SharedPreferences packagePrefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
			int nLocation = packagePrefs.getInt("set_storage_location", 0);
			if((nLocation==0)&&(!PlayerDBOperate.isExternalStorageMounted())){
				return Player.GET_MEDIA_U_ERR_NO_SDCARD;
			}
			//
			if(fp!=null){
				BufferedReader in = null;
				try {
					in = new BufferedReader(new FileReader(fp));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return nResult;
				}
				if(in == null){
					nResult = Player.GET_MEDIA_U_ERR_OTHER;
					return nResult;
				}
				nResult = Player.GET_MEDIA_U_OK;
				String tmpStr = null;
				int i=0;
				// Scan at most 50 lines for an error marker
				for(i=0; i<50; i++){
					tmpStr = null;
					try {
						tmpStr = in.readLine();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(tmpStr!=null){
						if(tmpStr.indexOf("!{!{NONE}!}!")!=-1){
							nResult = Player.GET_MEDIA_U_ERR_INVALID_VALUE;		
							break;
						}
						else if(tmpStr.indexOf("!{!{FAIL}!}!")!=-1){ 
							nResult = Player.GET_MEDIA_U_ERR_PWD_WRONG;
							break;
						}							
					}
					else{
						break;
					}
				}
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return nResult;
		}
		
		private int getMyMediaUList()
		{
			int nRes = 0;
			String sUrl = null;

			if(mnLoadType==0){
				sUrl = mMEDIAU_URL_CHECK;
			}
			else{
				sUrl = mMEDIAU_URL;
			}
				
			// The final path is resolved before downloading, so a null path skips the rename and
			// the temp file is left in place.
			mFileMyMediaU = initMyMediaUFile(mContext); 
			nRes = getMyMediaUData("b1.service.example", sUrl);				

			if(nRes == Player.GET_MEDIA_U_OK){
				if(mnLoadType!=0){
					// In check mode the result comes only from the response markers; for get and
					// sync the saved file must also pass the marker scan.
					nRes = checkMyMediaUData(mfMyMediaUTemp);
				}
			}
			//
			if((nRes == Player.GET_MEDIA_U_OK)&&(mnLoadType!=0)){
				if(mFileMyMediaU!=null){
					if(mFileMyMediaU.exists()){
						// The old file is deleted first so renameTo can take its name.
						mFileMyMediaU.delete();
					}	
					if(mfMyMediaUTemp!=null){
						mfMyMediaUTemp.renameTo(mFileMyMediaU);
					}
				}					
			}
			else{
				// Reached on any failure and in check mode, so no temp file is left behind by
				// those paths.
				if((mfMyMediaUTemp!=null)&&(mfMyMediaUTemp.exists())){
					mfMyMediaUTemp.delete();
				}
			}
			
			return nRes;
		}

		@Override
		public void run() {
			boolean bDelMymediaUFile = false;
			int nRes = getMyMediaUList();
			int nWhat = 0;

			// Cleared before reporting, so the listener can start another request right away.
			mGetMyMediaUThread = null;
			
			if(mnLoadType==0){ // Check mymediaU account
				nWhat = HANDLE_CHECK_MYMEDIAU;
				// If a different account was checked successfully, delete the current mymediaU list.
				if(nRes==Player.GET_MEDIA_U_OK){
					SharedPreferences packagePrefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
					String sMyMediaU = packagePrefs.getString("mediau", "");
					if((sMyMediaU!=null)&&(sMyMediaU.length()>0)){
						// Both strings are in the "account\tpassword" form, so a difference in the
						// password alone also triggers deletion.
						if(!sMyMediaU.equals(msCheckAccount)){
							bDelMymediaUFile = true;
						}
					}
				}			
			}
			else if(mnLoadType==1){ // Get mymediaU account
				nWhat = HANDLE_GET_MYMEDIAU;
			}
			else{ // Sync mymediaU 
				nWhat = HANDLE_SYNC_MYMEDIAU;
			}
			// Delete mymediaU when the account is empty
			if(nRes==Player.GET_MEDIA_U_ERR_ACCOUNT_EMPTY){
				bDelMymediaUFile = true;
			}
			//
			if(bDelMymediaUFile==true){	
				PlayerMymediaU.deleteMyMediaUFile(mContext);
			}
			
			// The flag travels as 0 or 1 in arg2 and is converted back to a boolean in
			// handleMessage.
			int nDelFlag = bDelMymediaUFile ? 1 : 0;
			
			Message m = mHandler.obtainMessage(nWhat, nRes, nDelFlag, null);    				
			mHandler.sendMessage(m);			
		}
		
		public void forceStop(){
			mbGetting = false;
		}
	}
	
	
	/**
	 * A Handler built with no Looper argument binds to the creating thread's looper, so the
	 * listener runs on that thread rather than the worker.
	 */
	private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {   

        	switch(msg.what){
        	case HANDLE_CHECK_MYMEDIAU: 
        	case HANDLE_GET_MYMEDIAU:
        	case HANDLE_SYNC_MYMEDIAU:
        		if(mOnMymediaUListener!=null){
        			// Status code, flag of invalid file
        			mOnMymediaUListener.onMymediaUUpdate(msg.what, msg.arg1, msg.arg2==0 ? false : true);	
        		}
        		break;
        	default:
        		break;
        	}
            
            super.handleMessage(msg);
        }
    };  
	
}
