/*
 * Keeps the station database current and answers questions about it. The static helpers say
 * whether a SQLite file of more than 1 MiB exists in the chosen storage, compare its user version
 * with the radio date in the sync file, and move it with its companion file between internal and
 * external storage. An instance runs one update on a background thread. It logs in over a raw HTTP
 * socket to get a cookie. For each table it downloads the changes since the stored time, removes
 * chunked framing and gunzips the result. It runs the SQL lines against a copy of the database,
 * applies the ranking list, then renames the copy over the live file and saves the new sync times.
 * Shared state includes the volatile mbIsUpdating flag that every long loop polls for
 * cancellation, mLast_sync_date and mbIsChunked (both indexed by type code minus one), the single
 * open mDatabase and the static mbDatabaseLocked flag. Progress goes through a Handler to an
 * OnDBUpdateListener.
 */
package lormedor.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lormedor.player.common.Lan;
import lormedor.player.common.PlayerNetwork;

public class PlayerDBOperate 
{	
	/**
	 * File name of the live database, the same in internal and external storage; every existence,
	 * version and move check builds its path from this name.
	 */
	public static final String mDATABASE_NAME = "radio.db";
	public static final String mTABLE_RADIO = "radio";
	public static final String mTABLE_RADIO_TEST = "testURL";
	public static final String mTABLE_GENRE = "genre";
	public static final String mTABLE_LOC = "location";
	public static final String mTABLE_PROV = "province";
	public static final String mTABLE_CITY = "city";
	public static final String mTABLE_FAVORITE = "favorite";
	
	public static final String mIdx_Time = "idx_time";
	public static final String mIdx_Sequence = "idx_sequence";
	
	public static final String mRAD_ID = "rad_id";
	public static final String mSUB_ID = "sub_id";
	public static final String mRAD_NAME = "rad_name";
	public static final String mRAD_ENAME = "rad_ename";
	public static final String mLAN_CODE = "lan_code";
	public static final String mLOC_ID = "loc_id";
	public static final String mPROV_ID = "prov_id";
	public static final String mCITY_ID = "city_id";
	public static final String mQUALITY = "quality";
	public static final String mFORMAT = "format";
	public static final String mEncrypt = "encrypt";
	public static final String mPARSE = "parse";
	/**
	 * Companion file that moveStationList moves with the database; a missing copy of it does not
	 * fail the move.
	 */
	public static final String mMY_MEDIAU_NAME = "mymediau.dat";
	/**
	 * Key=value text file in the internal database folder. SaveSyncDate writes it, LoadSyncDate
	 * reads every key back, and getSyncDate reads only the radio line.
	 */
	public static final String mSyncDateName = "SyncDate.ini";
	/**
	 * Working copy that an update builds and edits; updateDatabaseFromTempDatabase renames it over
	 * mDATABASE_NAME, and deleteTempFiles removes any leftover copy and its journal.
	 */
	public static final String mUPDATE_DATABASE_NAME = "_radio.db";
	public static final String mURL_PLAY = "url_play";
	public static final String mURL_WEB = "url_web";
	public static final String mBIT_RATE = "bit_rate";
	public static final String mGEN_LIST = "gen_list";
	public static final String mTIME = "time";
	public static final String mSEQUENCE = "sequence";
	public static final String mCON_ID = "con_id";
	public static final String mGROUP = "group_id";
	public static final String mGEN_ID = "gen_id";
	public static final String mTOPNO = "topno";
	
	public static final String mCODE2 = "loc_code2";
	public static final String mCODE3 = "loc_code3";
	public static final String mHTCXY = "htcxy";
	
	public static final String mWEBCAST = "webcast_only";
	public static final String mSPEECH = "speech";
	
	public static final int mDefaultDBVersion = 20100101;	
	/**
	 * Updating Status
	 */
	public static final int DB_UPDATING 							= 100;
	public static final int DB_UPDATE_COMPLETE 						= 101;	//更新完成
	
	/**
	 * DB_UPDATE_OK and DB_UPDATING_LOGIN share the value 0, so arg1 is read as a result when what
	 * is DB_UPDATE_COMPLETE and as a step when what is DB_UPDATING.
	 */
	public static final int DB_UPDATE_OK 							= 0;		//更新成功
	public static final int DB_UPDATING_LOGIN						= 0;		//更新中：登入
	/**
	 * SyncDB posts DB_UPDATING_SYNC_RADIO + i for tables i = 0..4, so these five values must stay
	 * consecutive and in the radio, genre, location, province, city order of its tid array.
	 */
	public static final int DB_UPDATING_SYNC_RADIO 					= 1;		//更新中：同步電台
	public static final int DB_UPDATING_SYNC_GENRE 					= 2;		//更新中：同步分類
	public static final int DB_UPDATING_SYNC_LOCATION  				= 3;		//更新中：同步地域
	public static final int DB_UPDATING_SYNC_PROVINCE  				= 4;		//更新中：同步行政區
	public static final int DB_UPDATING_SYNC_CITY  					= 5;		//更新中：同步都市
	public static final int DB_UPDATING_LOAD_TOPN 					= 6;		//更新中:載入熱門排程
	/**
	 * updateDatabase posts DB_UPDATING_UPDATE_RADIO + i over the same five tables, so this block
	 * also relies on consecutive values in that order.
	 */
	public static final int DB_UPDATING_UPDATE_RADIO 				= 7;		//更新中：更新電台資料庫
	public static final int DB_UPDATING_UPDATE_GENRE 				= 8;		//更新中：更新分類資料
	public static final int DB_UPDATING_UPDATE_LOCATION 			= 9;		//更新中：更新地域資料庫
	public static final int DB_UPDATING_UPDATE_PROVINCE				= 10;		//更新中：更新行政區資料庫
	public static final int DB_UPDATING_UPDATE_CITY					= 11;		//更新中：更新都市資料庫
	public static final int DB_UPDATING_UPDATE_TOPN					= 12;		//更新中：更新熱門排程資料庫
	
	
	/**
	 * 登入檢查
	 */
	public static final int DB_LOGIN_ERR_INVALID_PID				= 0x01;		//更新失敗:登入檢查 負載分配失敗
	/**
	 * SSOLogin returns these when the login reply holds the matching "NG^Exx" token, and
	 * getErrorString turns each into its short code string.
	 */
	public static final int DB_LOGIN_ERR_INVALID_STIME_FORMAT		= 0x02;		//更新失敗：登入檢查時間格式錯誤 
	public static final int DB_LOGIN_ERR_INVALID_VALUE				= 0x03;		//更新失敗：登入檢查 非法值
	public static final int DB_LOGIN_ERR_WRONG_VALUE				= 0x04;		//更新失敗：登入檢查 參數錯誤
	public static final int DB_LOGIN_ERR_EXPIRED					= 0x05;		//更新失敗：登入檢查 Cookie逾期
	
	/**
	 * XML檔同步檢查
	 */
	public static final int DB_SYNC_ERR_NO_COOKIE					= 0x07;		//更新失敗：同步資料 登入時沒有取得session id
	/**
	 * SyncDB returns these after reading the status at the head of a downloaded table file;
	 * DB_SYNC_ERR_INVALID_COOKIE is the one reply that triggers a single re-login and retry.
	 */
	public static final int DB_SYNC_ERR_INVALID_COOKIE				= 0x08;		//更新失敗：同步資料 session id已過期
	public static final int DB_SYNC_ERR_INVALID_PID					= 0x09;		//更新失敗：同步資料 負載分配失敗
	public static final int DB_SYNC_ERR_INVALID_TID					= 0x0A;		//更新失敗：同步資料 非法tid
	public static final int DB_SYNC_ERR_INVALID_STIME_FORMAT		= 0x0B;		//更新失敗：同步資料 時間格式錯誤
	public static final int DB_SYNC_ERR_INVALID_VALUE				= 0x0C;		//更新失敗：同步資料 非法值
	public static final int DB_SYNC_ERR_WRONG_VALUE					= 0x0D;		//更新失敗：同步資料 參數錯誤
	/**
	 * 排程同步檢查
	 */
	public static final int DB_SYNC_TOPN_ERR_NO_COOKIE				= 0x0E;		//更新失敗：排程同步 登入時沒有取得session id
	/**
	 * LoadTop returns these from the status at the head of the ranking download.
	 */
	public static final int DB_SYNC_TOPN_ERR_INVALID_COOKIE			= 0x0F;		//更新失敗：排程同步 session id已過期
	public static final int DB_SYNC_TOPN_ERR_INVALID_PID			= 0x10;		//更新失敗：排程同步 負載分配失敗
	public static final int DB_SYNC_TOPN_ERR_WRONG_VALUE			= 0x11;		//更新失敗：排程同步 參數錯誤
	
	
	/**
	 * 無資料庫檔
	 */
	public static final int DB_UPDATE_FAIL_INVALID_DATA				= 36;		//更新失敗：無資料庫檔

	/**
	 * Local failure codes sit between 30 and 50, apart from the server codes 0x01 to 0x11, so one
	 * int result can carry either kind up to the listener.
	 */
	public static final int DB_UPDATE_FAIL_NETWORK_UNAVAILABLE		= 30;		//更新失敗：網路無法連線
	public static final int DB_UPDATE_FAIL_SERVER_UNAVAILABLE		= 31;		//更新失敗：伺服器無法連線
	public static final int DB_UPDATE_FAIL_NO_SDCARD				= 32;		//更新失敗：手機沒有 sdcard
	public static final int DB_UPDATE_FAIL_NO_SPACE					= 33;
	public static final int DB_UPDATE_FAIL_LOW_MEMORY				= 34;		//更新失敗：手機沒有 memory
	public static final int DB_UPDATE_FAIL_OTHER					= 50;		//更新失敗：其他
	
	/**
	 * Static, so it is shared by every instance in the process. updateDatabaseFromTempDatabase
	 * waits while it is set and holds it during the rename swap, so any code that sets it holds
	 * off that swap.
	 */
	public static boolean mbDatabaseLocked = false;		//資料庫鎖定
	
	public static boolean mbURLParse = true;
	
	/**
	 * External folder used when the set_storage_location preference is 0 or absent; the name ends
	 * with a slash so file names can be appended directly.
	 */
	public static final String mRootDir = "/sdcard/lormedor/";
	/**
	 * A database file must be longer than this 1 MiB to count as present. A first radio download
	 * must decompress to at least this size, or GetXMLFile reports invalid data.
	 */
	public static final int mnMinDBSize = 1048576;	//最小的資料庫大小1MimByte
	/**
	 * Together with mnRemainSpace this asks for 10 MiB + 2 MiB = 12 MiB free in the target storage
	 * before an update starts, when storage checks are on.
	 */
	public static final int mnMinDBOccupySpace = 10485760;
	public static final int mnRemainSpace = 2097152;
	
	private final String mLOGON_URL = "/sso/ssologin_Appcheck.php";
    private final String mSYNC_URL = "/sso/ssosync_Appcheck.php";
    private final String mTOPN_URL = "/sso/ssotopn_Appcheck.php";
    /**
     * Since-time sent for every table that has no line in the sync file; a radio since-time still
     * equal to this marks a first full download.
     */
    private final String msInitTime = "2009-01-01 00:00:00";
    private Context mContext = null;
    private int mnVersionCode = 0;
    private boolean mbLVLPassed = false;
    private int mnDBStorageLocation = 0;
    private String mDBDir = null;
    private String mInternalDBPath = null;
    /**
     * One since-time per table, indexed by type code minus one (0 radio through 5 ranking list).
     * Each is sent as stime= and replaced by the file's sync_time only after that table applies
     * cleanly.
     */
    private StringBuilder  mLast_sync_date[] = new StringBuilder[6];
    /**
     * Local time formatted when initCookie runs; it becomes the ranking since-time once updateTopn
     * succeeds.
     */
    private StringBuilder  mSync_date_now = null;
    /**
     * Millisecond stamp of the last successful ranking update, read from and written to the
     * SYNC_TOP_TIME line.
     */
    private long mnLastSyncTime_Topn = 0;
    private long mNowInMilliSec = 0;
    /**
     * Cookie expiry in seconds, set by ChkSSOExire.
     */
    private long mExpire_time = 0;
    private StringBuilder msbHOST = null;
    private StringBuilder mCOOKIE = null;
    private boolean	mbIsDebug = false;
    /**
     * Per type code minus one, whether that table's last download used chunked transfer; a true
     * entry makes every later step look for the file under a "_" prefix. GetFileFromSrv resets the
     * entry of each type it downloads, and the starting values hold for types not fetched in this
     * run.
     */
    private boolean mbIsChunked[] = {true, false, false, true, true, false};
    /**
     * When true, createUpdateDatabase deletes any old working copy and always drops and recreates
     * the five tables.
     */
    private boolean mbFullUpdate = false;
    
    /**
     * GetFileFromSrv sets this to true on every call, so downloads always use the .gz names and
     * GetXMLFile always decompresses.
     */
    private boolean mbGetZipFile = false;	//伺服器端是否有gzip或zip壓縮檔
    /**
     * Chooses gzip (single stream to a .txt file) over zip (entries extracted by name) in unzip
     * and GetXMLFile.
     */
    private boolean mbIsGZIP = true;	//是否是.gz 副檔名
    
    /**
     * Database versions are yyyymmdd integers; isDBNeedUpdateForWebcast treats any version below
     * this one as a database that must be rebuilt.
     */
    private static final int mnDateForWebcast = 20110906;	//作為判斷是否已經有webcast欄位的
    
    /**
     * 後端的 XML檔更新狀態代碼
     */
    private final int DEC_RADIO = 1;
    /**
     * Type codes 1 to 6 choose the file names and are used, minus one, as indexes into
     * mLast_sync_date and mbIsChunked.
     */
    private final int DEC_GENRE = 2;
    private final int DEC_LOCATION = 3;
    private final int DEC_PROVINCE = 4;
    private final int DEC_CITY = 5;
    private final int DEC_TOPN = 6;
    
    /**
     * Sent as tid= by SyncDB in the same order as DEC_RADIO through DEC_CITY.
     */
    private String mTID_RADIO = "RADIO";
    private String mTID_GENRE = "GENRE";
    private String mTID_LOC = "LOCATION";
    private String mTID_PROV = "PROVINCE";
    private String mTID_CITY = "CITY";
    /**
     * Suffix of the decompressed payload that the parsing steps read; deleteTempFiles writes the
     * same ".txt" literally.
     */
    private String mUncompressedFileSuffix = ".txt";
    
    /**
	 * 連線用物件
	 */
	private PlayerNetwork mNetwork = null;    
    
    /**
     * 資料更新物件
     */    
    private volatile boolean mbIsUpdating = false;				//資料庫更新狀態
    /**
     * Set when updateDBWithSQL or updateTopn executes at least one statement; startUpdate swaps
     * the working copy in only when it is set.
     */
    private boolean mbDBChanged = false;				//資料庫有更新
    /**
     * At most one database is open at a time, because openDatabase closes any previous handle
     * before opening.
     */
    private SQLiteDatabase	mDatabase = null;			//資料庫操作物件
    /**
     * Statement counter for the table currently being applied; a nonzero count marks the database
     * as changed.
     */
    private int mnCount = 0;
    /**
     * Carry-over text for readLineThrowISR between calls; updateDBWithSQL clears it before each
     * file so one table's tail cannot leak into the next.
     */
    private String mStr = null;
    
    /**
	 * 資料更新執行緒
	 */
	private volatile UpdateDBThread mUpdateDBThread = null;
    
    /**
	 * 
	 * @param context
	 */
	PlayerDBOperate(Context context)
	{
        mContext = context;
        // Computed once here; LoadSyncDate and SaveSyncDate always keep the sync file in this
        // internal folder, whatever the database location.
        mInternalDBPath = getInternalDBPath(mContext);
        mNetwork = new PlayerNetwork();
	}
	
	public static String getInternalDBPath(Context ctx)
	{
		// Builds the path from the package of the Context's own class. For example a class in
		// package a.b gives /data/data/a.b/databases/, with a trailing slash so names can be
		// appended.
		String sInternalDBPath = "/data/data/" + ctx.getClass().getPackage().getName() + "/databases/";
		return sInternalDBPath;
	}
	
	public static String getErrorString(int nErrId)
	{
		// Codes with no case here, such as the network, storage and other failures, return the
		// empty string.
		String sError = "";
		switch(nErrId)
		{
		case DB_LOGIN_ERR_INVALID_VALUE: sError = "aLE60"; break;
		case DB_LOGIN_ERR_WRONG_VALUE: sError = "aLE62"; break;
		case DB_LOGIN_ERR_EXPIRED: sError = "aLE63"; break;
		case DB_LOGIN_ERR_INVALID_PID: sError = "aLE22"; break;
		case DB_LOGIN_ERR_INVALID_STIME_FORMAT: sError = "aLE24"; break;
			
		case DB_SYNC_ERR_NO_COOKIE: sError = "aSE01"; break;
		case DB_SYNC_ERR_INVALID_COOKIE: sError = "aSE02"; break;
		case DB_SYNC_ERR_INVALID_PID: sError = "aSE22"; break;
		case DB_SYNC_ERR_INVALID_TID: sError = "aSE23"; break;
		case DB_SYNC_ERR_INVALID_STIME_FORMAT: sError = "aSE24"; break;
		case DB_SYNC_ERR_INVALID_VALUE: sError = "aSE60"; break;
		case DB_SYNC_ERR_WRONG_VALUE: sError = "aSE62"; break;
			
		case DB_SYNC_TOPN_ERR_NO_COOKIE: sError = "aTE01"; break;
		case DB_SYNC_TOPN_ERR_INVALID_COOKIE: sError = "aTE02"; break;
		case DB_SYNC_TOPN_ERR_INVALID_PID: sError = "aTE22"; break;
		case DB_SYNC_TOPN_ERR_WRONG_VALUE: sError = "aTE62"; break;
			
		case DB_UPDATE_FAIL_INVALID_DATA: sError = "aSE65535"; break;
		}
		
		return sError;
	}
	
	/**
	 * Reads the SQLite user version, which updateDatabase sets to the radio sync date as yyyymmdd.
	 * Any failure to open or read gives 0, and opening creates an empty file if none exists.
	 */
	public static int getDBVersion(Context ctx, boolean bInternalDB)
	{
		int nVersion = 0;
		SQLiteDatabase db = null;
		try
		{
			if(bInternalDB)
				db = ctx.openOrCreateDatabase(PlayerDBOperate.mDATABASE_NAME, Context.MODE_PRIVATE, null);
			else
				db = SQLiteDatabase.openOrCreateDatabase("/sdcard/lormedor/" + PlayerDBOperate.mDATABASE_NAME, null);
		}
		catch(SQLiteDiskIOException e)
		{
			e.printStackTrace();
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}		
		
		if(db != null)
		{
			try
			{
				nVersion = db.getVersion();
				db.close();
			}
			catch(Exception e)
			{
				nVersion = 0;
			}
		}		
		
		return nVersion;
	}
	
	public static String getSyncFileName(Context ctx)
	{
		String sDBPath = getInternalDBPath(ctx);
		String fname = sDBPath + mSyncDateName;
		return fname;
	}
	
	/**
	 * Returns the radio sync date from the sync file as yyyymmdd, or 0 when the file, the key or a
	 * well-formed date is missing.
	 */
	public static int getSyncDate(Context ctx)
	{
		int nSyncDate = 0;		
		String sRadioSyncDate = null;
		String fname = getSyncFileName(ctx);
		File fSync = new File(fname);
		
		if(fSync != null && fSync.exists())
		{
			FileReader fr = null;
			BufferedReader 	in = null;
						
			try 
			{
				fr = new FileReader(fSync);		
				in = new BufferedReader(fr);			
			} 
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			
			if(in != null)
			{
				String tmpStr = null;
				// Lines without the radio key are skipped. The first line that holds it, or end of
				// file, closes both readers and leaves the loop.
				while(true)
				{
					tmpStr = null;
					try 
					{
						tmpStr = in.readLine();
					} 
					catch (IOException e)
					{
						e.printStackTrace();
					} 
					catch (OutOfMemoryError e)
					{
						e.printStackTrace();
					}
					
					// A null line, at end of file or after a read error, falls through to the
					// close and break with no date found.
					if(tmpStr != null)
					{
						int nIndex = tmpStr.indexOf("SYNC_DATE_RADIO=");			
						if(nIndex == -1)
						{
							continue;
						}
						
						sRadioSyncDate = tmpStr.substring(nIndex + 16);
					}
					
					try
					{
						fr.close();
						in.close();
					} 
					catch (IOException e)
					{
						e.printStackTrace();
					}
					
					break;
				}
			}	
			
			// Needs more than ten characters; SaveSyncDate writes the space as %20, so a stored
			// value looks like yyyy-mm-dd%20hh:mm:ss and passes this test.
			if(sRadioSyncDate != null && sRadioSyncDate.length() > 10)
			{
				String[] str = sRadioSyncDate.substring(0, 10).split("-");
				if(str.length == 3)
				{				
					try
					{
						// Example: the first ten characters 2011-09-06 split into 2011, 09 and 06,
						// giving 2011*10000 + 9*100 + 6 = 20110906.
						nSyncDate = Integer.valueOf(str[0]) * 10000 + Integer.valueOf(str[1]) * 100 + Integer.valueOf(str[2]);
					}
					catch(NumberFormatException e)
					{
						e.printStackTrace();
						nSyncDate = 0;
					}
				}
			}
		}
		return nSyncDate;
	}
	
	/**
	 * Checks only the location the preference names (0 or absent means external); a file in the
	 * other location is not counted, and it must be longer than 1 MiB.
	 */
	public static boolean isDBExist(Context ctx)
	{
		SharedPreferences packagePrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		int nDBStorageLocation = packagePrefs.getInt("set_storage_location", 0);
		File fInternalDb = ctx.getDatabasePath(mDATABASE_NAME);
		File fExternalDb = new File(mRootDir + mDATABASE_NAME);
		
		if(nDBStorageLocation == 1 && fInternalDb.exists() && fInternalDb.length() > mnMinDBSize)
		{
			return true;
		}
		else if(nDBStorageLocation == 0 && fExternalDb.exists() && fExternalDb.length() > mnMinDBSize)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true when a download is needed. In quick mode it only looks at the preference and
	 * the file. In verify mode it finds the database, preferring the configured location and
	 * otherwise taking the other one, and compares its version with the sync file's radio date. On
	 * a mismatch it deletes the database and sync file. On a match it records where the file was
	 * found and that a database exists.
	 */
	public static boolean isDBNeedUpdate(Context ctx, boolean bVerifyDB)
	{
		
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		boolean bHasEverGotDB = prefs.getBoolean("got database", false);
		int nDBStorageLocationInt = prefs.getInt("set_storage_location", -1);		
		// The -1 default tells an absent preference apart from a stored 0, so the branch below
		// writes the location back only when it was never stored.
		int nDBStorageLocation = (nDBStorageLocationInt == -1) ? 0 : nDBStorageLocationInt;		// 0: external, 1: internal
		File fInternalDb = ctx.getDatabasePath(mDATABASE_NAME);
		File fExternalDb = new File(mRootDir + mDATABASE_NAME);
		File fDb = null;
		boolean bDBExist = false;
		
		if(!bVerifyDB)						// 只檢查SP檔或資料庫檔有無舊資料庫檔存在
		{
			// Quick mode needs both the "got database" flag and a large enough file in the
			// configured location; either one missing means an update.
			bDBExist = isDBExist(ctx);
			if(bHasEverGotDB && bDBExist)
				return false;
			else
				return true;
		}
		
		String fname = getSyncFileName(ctx);
		File fSync = new File(fname);
		
		int nVersion = 0;
		int nSyncDate = 0;		
		
		if(nDBStorageLocation == 1)					// internal storage
		{
			if(fInternalDb != null && fInternalDb.exists() && fInternalDb.length() > mnMinDBSize)
			{
				fDb = fInternalDb;
				bDBExist = true;
			}
			else if(fExternalDb != null && fExternalDb.exists() && fExternalDb.length() > mnMinDBSize)
			{
				fDb = fExternalDb;
				bDBExist = true;
			}
		}
		else										// external storage
		{
			if(fExternalDb != null && fExternalDb.exists() && fExternalDb.length() > mnMinDBSize)
			{
				fDb = fExternalDb;
				bDBExist = true;
			}
			else if(fInternalDb != null && fInternalDb.exists() && fInternalDb.length() > mnMinDBSize)
			{
				fDb = fInternalDb;
				bDBExist = true;
			}
		}
		
		if(bDBExist)
		{
			// Compares references to decide which location to open; fDb is always one of the two
			// File objects built above.
			nVersion = getDBVersion(ctx, (fDb == fInternalDb) ? true : false);
			// A version of 0 leaves nSyncDate at 0 too, so the two compare equal and the file is
			// kept.
			nSyncDate = (nVersion != 0) ? getSyncDate(ctx) : 0;
		}
		
		// Example: version 20110906 against a sync date of 20110901 differs, so the database and
		// sync file are deleted and the method returns true.
		if(bDBExist && nSyncDate != nVersion)
		{
			try
			{
				if(fDb != null && fDb.exists())
					fDb.delete();
				
				if(bHasEverGotDB)
				{
					bHasEverGotDB = false;

					SharedPreferences.Editor prefEditor = prefs.edit();
					prefEditor.putBoolean("got database", bHasEverGotDB);
					prefEditor.commit();
				}
				
				bDBExist = false;
				
				if(fSync != null && fSync.exists())
					fSync.delete();
			}
			catch(SecurityException e){}
			catch(Exception e){}
		}
		else if(bDBExist)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();
			
			// When the file is where the preference points, the preference is written only if it
			// was absent. Otherwise it is flipped to the location where the file was found; for
			// example, preference 0 with only an internal file becomes 1.
			if((nDBStorageLocation == 1 && fDb == fInternalDb) || (nDBStorageLocation == 0 && fDb == fExternalDb))
			{
				if(nDBStorageLocationInt != nDBStorageLocation)
				{
					prefEditor.putInt("set_storage_location", nDBStorageLocation);
				}
			}
			else
			{
				prefEditor.putInt("set_storage_location", (nDBStorageLocation == 0) ? 1 : 0);
			}
			
			if(!bHasEverGotDB)
			{
				bHasEverGotDB = true;
				prefEditor.putBoolean("got database", bHasEverGotDB);
			}
			
			prefEditor.commit();			
		}
		
		if(!bHasEverGotDB || !bDBExist)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns false when there is no database at all; otherwise true when the stored version is
	 * older than the first version that has the webcast column.
	 */
	public static boolean isDBNeedUpdateForWebcast(Context ctx)
	{
		if(!isDBExist(ctx))
			return false;
		
		SharedPreferences packagePrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		int nDBStorageLocation = packagePrefs.getInt("set_storage_location", 0);
		
		return (getDBVersion(ctx, (nDBStorageLocation == 1)) < mnDateForWebcast) ? true : false;
	}
	
	/**
	 * Unlike isDBNeedUpdate, this looks only at the configured location, with no fallback to the
	 * other one.
	 */
	public static boolean isDBAvailable(Context ctx)
	{
		SharedPreferences packagePrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		int nDBStorageLocation = packagePrefs.getInt("set_storage_location", 0);
		File fDb = null;
		
		fDb = (nDBStorageLocation == 0) ? new File(mRootDir + mDATABASE_NAME) : ctx.getDatabasePath(mDATABASE_NAME);
		
		return (fDb.exists() && fDb.length() > mnMinDBSize) ? true : false;
	}
	
	public void setVersionCode(int nVersionCode)
	{
		mnVersionCode = nVersionCode;
	}
	
	public void setLVLPassed(boolean bLVLPassed)
	{
		mbLVLPassed = bLVLPassed;
	}
	
	public boolean isUpdating()
	{
		return mbIsUpdating;
	}
	
	/**
	 * mCOOKIE is created in initCookie, which runs at the start of an update, so this is only
	 * meaningful once an update has begun.
	 */
	public String getCookie()
	{
		return mCOOKIE.toString();
	}
	
	/**
	 * Copies the text after "Set-Cookie: " (12 characters including the space) up to the next
	 * CRLF. Example: "Set-Cookie: sid=1; path=/\r\n" gives "sid=1; path=/". Only the first header
	 * counts, and with no header mCOOKIE is left as it was.
	 */
	private void Getcookie(StringBuilder buf)
	{
		String str = buf.toString();
		int index1 = str.indexOf("Set-Cookie:");
		if(index1 != -1)
		{
		    int index2 = str.indexOf("\r\n", index1 );
		    if(index2 != -1)
		    {
			mCOOKIE.delete(0, mCOOKIE.length());
			mCOOKIE.append(str.substring(index1+12, index2));			
		    }
		}
	}
	
    private String getLicense()
    {
    	int retry = 0;
    	String sTransferLicense = null;
    	
    	//取得JNI加密license	
		try
		{
			// The result starts as the empty string, so an Error from the native call returns ""
			// rather than null.
			if(retry == 0)
				sTransferLicense = "";			
			
			WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			sTransferLicense = PlayerJNI.transferLicense(mContext.getApplicationContext(), info);
		}
		catch(UnsatisfiedLinkError e){
			e.printStackTrace();
		}
		catch(Error e){
			e.printStackTrace();
		}
		
		return sTransferLicense;
    }
	
    /**
     * Logs in and fills mCOOKIE. It builds a raw HTTP/1.1 GET whose query is the license string,
     * sends it to port 80 of msbHOST, reads one reply buffer and classifies it by the status
     * token. It returns DB_UPDATE_OK with a cookie on success, or a login or connectivity code.
     */
    private int SSOLogin()
    {
    	int rval, tcp_conn;
		
		StringBuilder url = new StringBuilder();
		StringBuilder sendbuf = new StringBuilder();
		int len;
		String get_req_head =  "Accept: */*\r\n" +
		         			   "Accept-Language: zh-tw\r\n" +
		                       "User-Agent: Mozilla/4.0\r\n";

		postEventMessage(DB_UPDATING, DB_UPDATING_LOGIN, 0, null);
		
		if(!PlayerNetwork.isNetworkAvailable(mContext))
			return DB_UPDATE_FAIL_NETWORK_UNAVAILABLE;
		
		rval = 0;		
		mCOOKIE.delete(0, mCOOKIE.length());
		
		url.append(mLOGON_URL);
		url.append("?");		
		
		String sTransferLicense = getLicense();
		
		// This exact string is the failure sentinel; it is told apart from other strings only to
		// choose between the network and server error codes.
		if(sTransferLicense != null && sTransferLicense.equals("G-S-T-F"))	//取得Lisence FAILED
		{			
			if(PlayerNetwork.isNetworkAvailable(mContext) == false)
				return DB_UPDATE_FAIL_NETWORK_UNAVAILABLE;
			else
				return DB_UPDATE_FAIL_SERVER_UNAVAILABLE;
		}
				
		url.append(sTransferLicense);
		
		sendbuf.append("GET ");
		sendbuf.append(url);
		sendbuf.append(" HTTP/1.1\r\n");		
	    sendbuf.append(get_req_head);           		           
	    sendbuf.append("Host: ");
	    sendbuf.append(msbHOST);
	    sendbuf.append(":80");
	    sendbuf.append("\r\nConnection: close\r\n\r\n");
	    
	    // Connection handles must be positive. Here and below, a live network turns a failure into
	    // "server unavailable" and no network into "network unavailable".
	    tcp_conn = mNetwork.TCP_Connect(msbHOST.toString(), 80, false);		
		if(tcp_conn <= 0)
		{
		    return (PlayerNetwork.isNetworkAvailable(mContext)) ? DB_UPDATE_FAIL_SERVER_UNAVAILABLE : DB_UPDATE_FAIL_NETWORK_UNAVAILABLE;
		}
		
		len = sendbuf.length();
		try
		{
			rval = mNetwork.Tcp_SendData(tcp_conn, sendbuf.toString().getBytes(), len);
		}
		catch(IOException e) { e.printStackTrace(); }
		
		// A short send counts as a failure, and the socket is closed before returning.
		if(rval != len)
		{			
			mNetwork.Tcp_Close();
			return (PlayerNetwork.isNetworkAvailable(mContext)) ? DB_UPDATE_FAIL_SERVER_UNAVAILABLE : DB_UPDATE_FAIL_NETWORK_UNAVAILABLE;
		}
					
		byte byteBuf[] = new byte[1024];
		int res = DB_UPDATE_OK;		

		// Only one read is made, so the status token and the Set-Cookie header must both arrive in
		// the first 1023 bytes.
		rval = mNetwork.Tcp_ReceiveData(tcp_conn, byteBuf, 1024 - 1);	
		if(rval > 0)
		{									
			String str = new String(byteBuf, 0, rval);
			sendbuf.delete(0, sendbuf.length());
			sendbuf.append(str);
			
			try
			{
				sendbuf.delete(rval, sendbuf.length());
			}
			catch(StringIndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
			
			//取得Server Response
			if(str.indexOf("OK" + "^" + "M02") != -1)
			{
				Getcookie(sendbuf);
			    if(mCOOKIE.length() == 0)
			    {
			    	res = (PlayerNetwork.isNetworkAvailable(mContext)) ? DB_UPDATE_FAIL_SERVER_UNAVAILABLE : DB_UPDATE_FAIL_NETWORK_UNAVAILABLE;
			    }
			}
			else if(str.indexOf("NG" + "^" + "E60") != -1)
			{
			    res = DB_LOGIN_ERR_INVALID_VALUE;
			}
			else if(str.indexOf("NG" + "^" + "E22") != -1)
			{
				res = DB_LOGIN_ERR_INVALID_PID;
			}
			else if(str.indexOf("NG" + "^" + "E24") != -1)
			{
			    res = DB_LOGIN_ERR_INVALID_STIME_FORMAT;
			}
			else if(str.indexOf("NG" + "^" + "E62") != -1)
			{
			    res = DB_LOGIN_ERR_WRONG_VALUE;
			}
			else if(str.indexOf("NG" + "^" + "E63") != -1)
			{
			    res = DB_LOGIN_ERR_EXPIRED;
			}
			else
			{
				res = (PlayerNetwork.isNetworkAvailable(mContext)) ? DB_UPDATE_FAIL_SERVER_UNAVAILABLE : DB_UPDATE_FAIL_NETWORK_UNAVAILABLE;
			}	    
		}
		else if(rval == -1)
		{
			res = DB_UPDATE_OK;
		}
		else
		{			
			res = (PlayerNetwork.isNetworkAvailable(mContext)) ? DB_UPDATE_FAIL_SERVER_UNAVAILABLE : DB_UPDATE_FAIL_NETWORK_UNAVAILABLE;
		}
		
		mNetwork.Tcp_Close();
	    return res;
    }
    
    /**
     * Sets mExpire_time from the cookie's expires attribute and clears the cookie once that day
     * has passed. Without the attribute, the expiry defaults to now plus 76800 seconds.
     */
    private void ChkSSOExire()
    {
	int i;
	String mon_s [] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	int index = 0;
	Date date = new Date();
	// Passes the local wall-clock fields to Date.UTC, so "now" is the local time read as if it
	// were UTC, in seconds; getYear() is already offset by 1900, as Date.UTC expects.
	long timeInSecs = Date.UTC(date.getYear(), date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds()) / 1000;
	mExpire_time = timeInSecs + 76800;
	i = mCOOKIE.indexOf("expires");
	if(i != -1)
	{
	    // "expires" is 7 characters and the text then runs "=Wdy, " (6 characters), so the
	    // two-digit day starts at i + 13 in a value shaped like expires=Wdy, DD-Mon-YYYY.
	    index = i + 12 + 1;
	    int day = Integer.parseInt(mCOOKIE.substring(index, index+2));
	    i = mCOOKIE.indexOf("-", index);
	    if(i != -1)
	    {
	    	int month = 0;
		index = i + 1;
		// The three letters after the first dash after the day are matched against English month
		// abbreviations; a name with no match leaves month at 0.
		for(i = 0 ; i < mon_s.length ; i++)
		{
		     if(mCOOKIE.substring(index, index+3).equals(mon_s[i]))
		     {
			month = i;
			break;
		     }
		}
		// The four-digit year sits four characters past the month start and is reduced by 1900 for
		// Date.UTC; the expiry is midnight at the start of that day, in seconds.
		mExpire_time = Date.UTC(Integer.parseInt(mCOOKIE.substring(index+4,index+8)) - 1900, month, day, 0, 0, 0) / 1000;
		if(timeInSecs > mExpire_time)
		{
		    //cookie expire
		    mCOOKIE.delete(0, mCOOKIE.length());
		}
	    }
	}	
    }
    
    /**
     * Resets all per-run state to defaults before the sync file is read: all six since-times to
     * msInitTime, the current-time string and stamp, the default host, an empty cookie and debug
     * off. LoadSyncDate calls it first, and again when the file names another host.
     */
    private void initCookie()
    {
	// first time to download, should reset all information
	Date date = new Date();
	long timeInMilliSecs = Date.UTC(date.getYear(), date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
	// Formats the same moment as yyyy-MM-dd HH:mm:ss, with month and year corrected from Date's
	// 0-based month and 1900-based year.
	String sNowTime = String.format("%04d-%02d-%02d %02d:%02d:%02d", date.getYear()+1900, date.getMonth()+1, date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
	int i;
	for(i = 0 ; i < mLast_sync_date.length ; i++)
	{
	     if(mLast_sync_date[i] == null)
			mLast_sync_date[i] = new StringBuilder("");
	     else
			mLast_sync_date[i].delete(0, mLast_sync_date[i].length());
	     
	     mLast_sync_date[i].append(msInitTime);	    
	}
	
	if(mSync_date_now == null)
		mSync_date_now = new StringBuilder("");
	else
		mSync_date_now.delete(0, mSync_date_now.length());
		
	mSync_date_now.append(sNowTime);

	if(msbHOST == null)
		msbHOST = new StringBuilder();
	else
		msbHOST.delete(0, msbHOST.length());
		
	// Default sync host; LoadSyncDate compares the file's HOST line with this same value.
	msbHOST.append("b1.radio-sync.example");

	if(mCOOKIE == null)
		mCOOKIE = new StringBuilder();
	else
		mCOOKIE.delete(0, mCOOKIE.length());
	
	mNowInMilliSec = timeInMilliSecs;
	mbIsDebug = false;
    }
    
    /**
     * Fills the per-run state from the sync file, creating the folder and an empty file when
     * missing. Each known key overwrites its slot with the text after the '='. Reading stops at
     * end of file, when the update is stopped, or when the stored host differs, in which case
     * everything is reset to defaults.
     */
    private void LoadSyncDate()
    {				
	int index = 0;
	int index1;
	int index2;
	FileReader fr = null;
	BufferedReader in = null;
		
	//init first
	initCookie();
		
	File fpDir = new File(mInternalDBPath);
	if(fpDir != null && !fpDir.exists()) 
	{
		try
		{
			fpDir.mkdir();
		}
		catch(SecurityException e)
		{
			e.printStackTrace();
		}
	}
	
	String fname = mInternalDBPath + mSyncDateName;
	File fp = new File(fname);
	if(fp != null)
	{
	     if(!fp.exists()) 
	     {
			try 
			{
				fp.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
	     }
	     
		try 
		{
			fr = new FileReader(fp);		
			in = new BufferedReader(fr);			
		} 
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		
		if(in != null)
		{
		    String tmpStr = null;
		    // If stop() clears the flag partway, the keys not yet read keep the defaults that
		    // initCookie set.
		    while(mbIsUpdating == true)
		    {
		    	tmpStr = null;
				try 
				{
					tmpStr = in.readLine();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				catch (OutOfMemoryError e)
				{
					e.printStackTrace();
				}
				
				if(tmpStr == null)
		    	    break;
		    	    
		    	index = tmpStr.indexOf("SYNC_DATE_RADIO=");
		    	if(index != -1)
		    	{		    
		    	    mLast_sync_date[0].delete(0, mLast_sync_date[0].length());
		    	    // The value stays as written, %20 included. GetFileFromSrv escapes only real
		    	    // spaces, so the stored form is sent unchanged as stime.
		    	    mLast_sync_date[0].append(tmpStr.substring(index + 16));
		    	    continue;
		    	}
		    	
		    	index = tmpStr.indexOf("SYNC_DATE_GENRE=");
		    	if(index != -1)
		    	{		    
		    	    mLast_sync_date[1].delete(0, mLast_sync_date[1].length());
		    	    mLast_sync_date[1].append(tmpStr.substring(index + 16));
		    	    continue;
		    	}
		    	
		    	index = tmpStr.indexOf("SYNC_DATE_LOCATION=");
		    	if(index != -1)
		    	{
		    		mLast_sync_date[2].delete(0, mLast_sync_date[2].length());
		    		mLast_sync_date[2].append(tmpStr.substring(index + 19));
		    		continue;
		    	}

		    	index = tmpStr.indexOf("SYNC_DATE_PROVINCE=");
		    	if(index != -1)
		    	{
		    		mLast_sync_date[3].delete(0, mLast_sync_date[3].length());
		    		mLast_sync_date[3].append(tmpStr.substring(index + 19));
		    		continue;
		    	}

		    	index = tmpStr.indexOf("SYNC_DATE_CITY=");
		    	if(index != -1)
		    	{
		    		mLast_sync_date[4].delete(0, mLast_sync_date[4].length());
		    		mLast_sync_date[4].append(tmpStr.substring(index + 15));
		    		continue;
		    	}
		    	
		    	index = tmpStr.indexOf("SYNC_DATE_TOPN=");
		    	if(index != -1)
		    	{
		    		mLast_sync_date[5].delete(0, mLast_sync_date[5].length());
		    		mLast_sync_date[5].append(tmpStr.substring(index + 15));
		    		continue;
		    	}
		    	
		    	index = tmpStr.indexOf("SYNC_COOKIE=");
		    	if(index != -1)
		    	{
		            mCOOKIE.delete(0, mCOOKIE.length());
		            mCOOKIE.append(tmpStr.substring(index + 12));
		            continue;
		        }
		    	
		    	index = tmpStr.indexOf("SYNC_TOP_TIME=");
		    	if(index != -1)
		    	{
		    	    int value;
		    	    int tmpStrLen = tmpStr.length();
		    	    // Skips the 14-character key, then any non-digits, then takes the run of
		    	    // digits. Example: "SYNC_TOP_TIME=1234" yields 1234.
		    	    index += 14;
		    	    // skip to the first digit
		    	    for(; index < tmpStrLen ; index++)
		    	    {
		    			value = tmpStr.charAt(index);
		    			if(value >= '0' && value <= '9')
		    			{
		    			    break;
		    			}
		    	    }
		    	    index1 = index;
		    	    
		    	    for(; index < tmpStrLen ; index++)
		    	    {
		    			value = tmpStr.charAt(index);
		    			if(value < '0' || value > '9')
		    			{										    
		    			    break;
		    			}
		    	    }
		    	    index2 = index;
		    	    
		    	    mnLastSyncTime_Topn = Long.parseLong(tmpStr.substring(index1, index2));
		    	}
		    	else
		    	{
		    		// Lines with neither HOST nor DEBUG are ignored. A DEBUG line turns debug on
		    		// only if magic_debug appears after the key's position.
		    		index = tmpStr.indexOf("HOST=");
		    		if(index == -1)
		    		{
		    			index = tmpStr.indexOf("DEBUG=");
		    			if(index != -1)
		            	{
		            	    index = tmpStr.indexOf("magic_debug", index + 1);
		            	    if(index != -1)
		            			mbIsDebug = true;
		            	    else
		            			mbIsDebug = false;
		            	}
		    			
		    			continue;
		    		}
		    		
		    		msbHOST.delete(0, msbHOST.length());
		    		msbHOST.append(tmpStr.substring(index + 5));
		    		// The comparison ignores case. Any other host means the stored dates and
		    		// cookie belong elsewhere, so all of them are reset and the rest of the file
		    		// is ignored.
		    		if(!msbHOST.toString().equalsIgnoreCase("b1.radio-sync.example"))
		    		{
		    			// break it!!, need to init all data
		    			initCookie();
		    			break;
		    		}
		    	}
		    }
	    
			try
			{
				fr.close();
				in.close();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		    
		    // for changing coockie
		    ChkSSOExire();
		}
	}
    }
    
    /**
     * Rewrites the whole sync file in a fixed key order that LoadSyncDate and getSyncDate can
     * parse. Spaces in the dates become %20, and the cookie, ranking stamp, host and debug flag
     * are written as they are; any exception is printed and the old content may be partly
     * overwritten.
     */
    private void SaveSyncDate()
    {
	String fname = mInternalDBPath + mSyncDateName;
  	FileOutputStream out;
  	File fpDir = new File(mInternalDBPath);
  	File fp = new File(fname);
  	
	if(fpDir != null && !fpDir.exists()) 
	{
		try
		{
			fpDir.mkdir();
		}
		catch(SecurityException e)
		{
			e.printStackTrace();
			return;
		}
	}
  	  	
  	if(!fp.exists()) 
  	{
		try 
		{
			fp.createNewFile();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
  	}  	
  	
  	out = null;
  	
	try 
	{
	  out = new FileOutputStream(fp);
	  if(out != null)
	  {	    
	    out.write("SYNC_DATE_RADIO=".getBytes());
	    out.write(mLast_sync_date[0].toString().replaceAll(" ", "%20").getBytes());
	    out.write('\n');	    
	    out.write("SYNC_DATE_GENRE=".getBytes());
	    out.write(mLast_sync_date[1].toString().replaceAll(" ", "%20").getBytes());
	    out.write('\n');	    
	    out.write("SYNC_DATE_LOCATION=".getBytes());
	    out.write(mLast_sync_date[2].toString().replaceAll(" ", "%20").getBytes());
	    out.write('\n');
	    out.write("SYNC_DATE_PROVINCE=".getBytes());
	    out.write(mLast_sync_date[3].toString().replaceAll(" ", "%20").getBytes());
	    out.write('\n');
	    out.write("SYNC_DATE_CITY=".getBytes());
	    out.write(mLast_sync_date[4].toString().replaceAll(" ", "%20").getBytes());
	    out.write('\n');
	    out.write("SYNC_DATE_TOPN=".getBytes());
	    out.write(mLast_sync_date[5].toString().replaceAll(" ", "%20").getBytes());
	    out.write('\n');	    
	    out.write("SYNC_COOKIE=".getBytes());
	    out.write(mCOOKIE.toString().getBytes());
	    out.write('\n');	    
	    out.write("SYNC_TOP_TIME=".getBytes());	    
	    out.write(String.valueOf(mnLastSyncTime_Topn).getBytes());
	    out.write('\n');
	    // for host
	    out.write("HOST=".getBytes());
	    out.write(msbHOST.toString().getBytes());	    
	    out.write('\n');
	    // for debug state
	    if(mbIsDebug)
	    {
	    	out.write("DEBUG=magic_debug\n".getBytes());
	    }
	    else
	    {
	    	out.write("DEBUG=0\n".getBytes());
	    }
	    out.close();
	  }
	}
	catch(FileNotFoundException e)
	{
		e.printStackTrace();
	}
	catch (IOException e)
	{
		e.printStackTrace();
		try { out.close(); } catch (IOException e2) { e2.printStackTrace(); }
	}
    }
    
    /**
     * Parses the hexadecimal size line at the start of buf. It returns the offset just past its
     * CRLF and stores the size in csize[0], or returns 0 when no CRLF lies within len bytes.
     * Example: "1a3\r\n" followed by data gives CRLF at 3, returns 5, and the size is 1<<8 | 10<<4
     * | 3 = 419. Characters that are not hex digits count as the digit 0.
     */
    private int GetChunkSize(byte[] buf, int len, int[] csize)
    {
    int val=0;
    int c;
    int rval = 0;
    int i, j;
    boolean find = false;
    
    // find the CRLF that ends the hex chunk size line
    for(i=0, len-=1 ; i < len ; i++)
    {
	if(buf[i] == 0x0D && buf[i+1] == 0x0A)
	{
	    len = i;
	    rval = i+2;
	    find = true;
	    break;
	}
    }
    
    if(find)
    {
		for(i = 0 ; i < len ; i++)
		{
		    c = buf[i];
		    if(c >= 'a' && c <= 'f')
		    {
		    	c -= 'a' - 10;
		    }
		    else if(c >= 'A' && c <= 'F')
		    {
		    	c -= 'A' - 10;
		    }
		    else if(c >= '0' && c <= '9')
		    {
		    	c -= '0';
		    }
		    else
		    {
		    	c = 0;
		    }			    
		    j = len - i-1;
		    val |= (c<<j*4);
		}
		csize[0] = val;
		
		return rval;
    }
    return 0;
    }
    
    /**
     * Downloads one table. It sends a GET with the cookie and Accept-Encoding gzip, streams the
     * body into <dir><name>.gz with the HTTP header removed, and, when the reply is chunked,
     * writes a de-chunked copy to <dir>_<name>.gz. It returns DB_UPDATE_OK or a failure code, and
     * partial files are left for deleteTempFiles.
     */
    private int GetFileFromSrv(String path, StringBuilder para, final int type, boolean[] bIsChunked)
    {
    	// The external location needs mounted storage before any file is created there.
    	if(mnDBStorageLocation == 0 && !PlayerDBOperate.isExternalStorageMounted())
    	{
    		return DB_UPDATE_FAIL_NO_SDCARD;
    	}
    	
    	String dirStr = mDBDir;
    	File dir = new File(mDBDir);
		FileOutputStream out = null;
		FileInputStream  in = null;
		int rval;
		int i;
		int len;
		StringBuilder sendbuf = new StringBuilder();
		String get_req_head[] = {"User-Agent: Mozilla/5.0\r\n",              		              		     
		     		 "Accept: */*\r\n",
		     		 "Accept-Language: zh-tw\r\n",
		     		 "Accept-Encoding: gzip\r\n",  
		     		 "Accept-Charset: utf-8\r\n"};
		String upath = null;
		String fname = null;
		String outfname = null;
		int tcp_conn;
		boolean bSkipHeader = false;
		int rtl = 0;	//總共收多少檔
		
		if(!dir.exists())
		{			
			try
			{
				dir.mkdir();
			}
			catch(SecurityException e)
			{
				e.printStackTrace();
				return DB_UPDATE_FAIL_OTHER;
			}
		}
		
		bSkipHeader = false;
		rval = 0;
		rtl = 0;
		
		byte byteBuf[] = new byte[1024];
		int res = DB_UPDATE_OK;		
		
		String fileSuffix = null;
		mbGetZipFile = true;	//是否要取a.zip 或 a.gz檔案
    	
    	if(mbGetZipFile)
    	{
    		fileSuffix = ".gz";
    	}
    	else
    	{
    		fileSuffix = mUncompressedFileSuffix;
    	}

		switch(type)
		{
		case DEC_RADIO:
		    {
		    	fname = dirStr + "radio" + fileSuffix;
			outfname = dirStr + "_radio" + fileSuffix;
		    }
		    break;
		case DEC_GENRE:
		    {
			fname = dirStr + "genre" + fileSuffix;
			outfname = dirStr + "_genre" + fileSuffix;
		    }
		    break;
		case DEC_LOCATION:
		    {
			fname = dirStr + "location" + fileSuffix;
			outfname = dirStr + "_location" + fileSuffix;
		    }
		    break;
		case DEC_PROVINCE:
		{
			fname = dirStr + "province" + fileSuffix;
			outfname = dirStr + "_province" + fileSuffix;
		}
		    break;
		case DEC_CITY:
		{
			fname = dirStr + "city" + fileSuffix;
			outfname = dirStr + "_city" + fileSuffix;
		}
		    break;
		case DEC_TOPN:
		    {
			fname = dirStr + "topn" + fileSuffix;
			outfname = dirStr + "_topn" + fileSuffix;
		    }
		    break;	
		}
		    
		File fp = new File(fname);
		File fp2 = new File(outfname);
		out = null;
		in = null;
		// Reset for every call, so a chunked flag from an earlier download of this type cannot
		// send the later steps to a stale "_" file.
		bIsChunked[type - 1] = false;
		
		if(para != null)
		{
		    // Only literal spaces become %20, which keeps the stime value a single token on the
		    // request line.
		    upath = para.toString().replaceAll(" ", "%20");
		    len = upath.length();
		}
		
		sendbuf.append("GET ");
		sendbuf.append(path);
		sendbuf.append("?");
		if(upath != null)
		{
		    sendbuf.append(upath);
		}
		
		sendbuf.append(" HTTP/1.1\r\n");
		for(i = 0 ; i < get_req_head.length ; i++)
		{
		    sendbuf.append(get_req_head[i]);
		}
		
		sendbuf.append("Host: ");
		sendbuf.append(msbHOST);
		sendbuf.append(":80");	    	    
		// The Cookie header is always sent, even when the cookie is empty.
		sendbuf.append("\r\nCookie: ");
		sendbuf.append(mCOOKIE);
		sendbuf.append("\r\nConnection: close\r\n\r\n");
		
		tcp_conn = mNetwork.TCP_Connect(msbHOST.toString(), 80, false);
		if(tcp_conn <= 0)
		{		    
			return (PlayerNetwork.isNetworkAvailable(mContext)) ? DB_UPDATE_FAIL_SERVER_UNAVAILABLE : DB_UPDATE_FAIL_NETWORK_UNAVAILABLE;
		}
		
		len = sendbuf.length();
		
		try
		{
			rval = mNetwork.Tcp_SendData(tcp_conn, sendbuf.toString().getBytes(), len);
		}
		catch(IOException e) { e.printStackTrace(); }
		
		if(rval != len)
		{			
			mNetwork.Tcp_Close();
			return (PlayerNetwork.isNetworkAvailable(mContext)) ? DB_UPDATE_FAIL_SERVER_UNAVAILABLE : DB_UPDATE_FAIL_NETWORK_UNAVAILABLE;
		}
		
		bSkipHeader = false;
		
		try
		{
			out = new FileOutputStream(fp);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			mNetwork.Tcp_Close();
			res = (mnDBStorageLocation == 0 && !PlayerDBOperate.isExternalStorageMounted()) ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER;
			return res;
		}
		catch(SecurityException e)
		{
			e.printStackTrace();
			mNetwork.Tcp_Close();
			return DB_UPDATE_FAIL_OTHER;
		}
		
		// Reads until end of stream or until stop() clears the flag. A read with no blank line is
		// written whole. The first read that holds CRLFCRLF has everything up to and including it
		// dropped, and that sets bSkipHeader.
		while(mbIsUpdating == true)
		{
			rval = mNetwork.Tcp_ReceiveData(tcp_conn, byteBuf, 1024 - 1);		
		    	
			if(rval > 0)
			{
				// Reads are capped at 1023 bytes into a 1024-byte buffer, so writing a terminator
				// at index rval stays in bounds.
				byteBuf[rval] = 0x00;
			 	
				String str;

				try 
				{
					// ISO-8859-1 maps each byte to exactly one char, so indexes found in str are
					// also byte offsets into byteBuf.
					str = new String(byteBuf, 0, rval, "ISO-8859-1");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					res = DB_UPDATE_FAIL_OTHER;
					break;
				}
				catch(NullPointerException e)
				{
					e.printStackTrace();
					res = DB_UPDATE_FAIL_OTHER;
					break;
				}
				catch(IndexOutOfBoundsException e)
				{
					e.printStackTrace();
					res = DB_UPDATE_FAIL_OTHER;
					break;
				}
			    
			    int index;
			    
			    index = str.indexOf("\r\n\r\n");
			
			    try
			    {
			    	if(index == -1 || index >= rval)
			    	{
				    	out.write(byteBuf, 0, rval);
			    	}
			    	else
			    	{
						if(!bSkipHeader)
						{
							// Chunked transfer is detected by the substring ": chunked" anywhere
							// in the buffer that holds the header end, as in "Transfer-Encoding:
							// chunked".
							if(str.indexOf(": chunked") != -1)
							{
							    bIsChunked[type - 1] = true;
							}
							// Example: one read of 1000 bytes with the blank line at 296 has its
							// body start at 300, so 700 bytes are written from offset 300.
							index += 4;
							rval -= index;
							if(rval > 0)
							{
								out.write(byteBuf, index, rval);
							}
						}
						else
						{
						    	if(mbGetZipFile)	//如果是zip 或gz壓縮檔，就不用去除header了
						    	{
						    		out.write(byteBuf, 0, rval);
								}
								else
								{
									index = str.lastIndexOf(">");
									if(index != -1)
									{
										rval = index + 1;
									}
									
									if(rval > 0)
									{
										out.write(byteBuf, 0, rval);
									}
								}
						}
			
						bSkipHeader = true;
			    	}
			
			    	rtl += rval;
			    }
			    catch (IndexOutOfBoundsException e)
			    {
			    	res = DB_UPDATE_FAIL_OTHER;
			    	break;
			    }
			    catch(IOException e)
			    {				
				// After a write error the storage is checked. A missing card or too little space
				// is reported as such, and anything else becomes DB_UPDATE_FAIL_OTHER.
				res = checkStorageState(true, rval, false, 0);
				if(res == DB_UPDATE_OK)
				{
					res = DB_UPDATE_FAIL_OTHER;
				}
				
				break;
			    }
			    catch(NullPointerException e)
			    {
				res = DB_UPDATE_FAIL_OTHER;
				break;
			    }
			
			    try 
			    {
			    	Thread.sleep(0);
			    }
			    catch (InterruptedException e)
			    {
			    	e.printStackTrace();
			    }
			    
			}
			else if(rval == -1)
			{
				res = DB_UPDATE_OK;
				break;
			}
			else
			{
				res = (PlayerNetwork.isNetworkAvailable(mContext)) ? DB_UPDATE_FAIL_SERVER_UNAVAILABLE : DB_UPDATE_FAIL_NETWORK_UNAVAILABLE;
				break;
			}
		}
		try 
		{
			out.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			res = DB_UPDATE_FAIL_OTHER;
		}
			
		mNetwork.Tcp_Close();
		
		
	    if(res != DB_UPDATE_OK)
	    {
			return res;
	    }
		
		// parse chunked
		if(bIsChunked[type - 1] == true)
		{
			int xlen=0;
			int backupSize = 0;
		    int[] chunk_size = new int[1];
			int rByte = 0;
			try
			{
				in  = new FileInputStream(fp);			
				out = new FileOutputStream(fp2);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				res = (mnDBStorageLocation == 0 && !PlayerDBOperate.isExternalStorageMounted()) ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER;
			}
			catch(SecurityException e)
			{
				e.printStackTrace();
				res = DB_UPDATE_FAIL_OTHER;
			}
			
		    while(mbIsUpdating == true && res == DB_UPDATE_OK)
		    {
				len = 20;
				try
				{
					rval = in.read(byteBuf, 0, len);
					
					// Fewer than 20 bytes left, such as the 5-byte "0\r\n\r\n" terminator, ends
					// the pass, and so does a parsed size of 0 or a window with no CRLF.
					if(rval != len)
					{						
						break;
					}
					
					xlen = GetChunkSize(byteBuf, len, chunk_size);			
					if(xlen == 0 || chunk_size[0] == 0)
						break;
					
					// xlen can only reach 20 when the CRLF fills the window's last two bytes, so
					// the skip here moves by zero bytes.
					if(xlen >= len)
					{
						in.skip(xlen - len);
						backupSize = 0;
					}
					else
					{
						backupSize = len - xlen;
						chunk_size[0] -= backupSize;
						out.write(byteBuf, xlen, backupSize);
					}
					
					rByte = 0;
				}
				catch(IndexOutOfBoundsException | NullPointerException e)
				{
					res = DB_UPDATE_FAIL_OTHER;
					break;
				}
				catch(IOException e)
				{
					res = checkStorageState(true, backupSize, false, 0);
					if(res == DB_UPDATE_OK)
					{
						res = DB_UPDATE_FAIL_OTHER;
					}
					break;
				}
			    
				while(mbIsUpdating == true)
			    {
				    try
				    {					
						if(chunk_size[0] >= 1024)
						{
							rByte = in.read(byteBuf, 0, 1024);
							backupSize = 0;
							chunk_size[0] -= rByte;
							
							if(rByte == -1)
							{
								break;
							}
							
							out.write(byteBuf, 0, rByte);
							continue;
						}
						
						// The chunk tail is now under 1024 bytes, so it fits the buffer in one
						// read; the two bytes skipped after it are the CRLF that closes every
						// chunk.
						rByte = in.read(byteBuf, 0, chunk_size[0]);
						if(rByte != -1)
						{
							out.write(byteBuf, 0, rByte);
						}
						
						in.skip(2);	// cut \r\n
						break;
					}
					catch (IndexOutOfBoundsException | NullPointerException e)
					{
						res = DB_UPDATE_FAIL_OTHER;	
						break;
					}
					catch(IOException e)
					{					
						res = checkStorageState(true, rByte, false, 0);
						if(res == DB_UPDATE_OK)
						{
							res = DB_UPDATE_FAIL_OTHER;
						}
						break;
					}
				}
		    	} //end while
		    
			if(in != null)
			{
				try
				{
					in.close();
				} 
				catch (IOException e)
				{
					
				}
			}
		    
			if(out != null)
			{		
				try 
				{
				out.close();
				} 
				catch (IOException e)
				{
					
				}
			}		    
		}
		
	    return res;
    }
    
    /**
     * Decompresses a downloaded file and returns a DB result code. With gzip it writes one stream
     * next to the input, with .gz replaced by .txt; with zip it extracts each entry into
     * outputDirectory by its own name. Example: <dir>_radio.gz becomes <dir>_radio.txt.
     */
    private int unzip(String zipFileName, String outputDirectory)
    {
		int counter = 0;
		ZipEntry z;
		String name = null;
		String gzFileName = null;
		int ch = 0;
		byte[] buffer;
		FileInputStream fis = null;
		FileOutputStream out = null;				
		GZIPInputStream in = null;
		ZipInputStream zin = null;
		int nRes = DB_UPDATE_OK;
		
		if(mbIsGZIP)
		{
			try
			{
				fis = new FileInputStream(zipFileName);
				in = new GZIPInputStream(fis);
				gzFileName = zipFileName.replace(".gz", mUncompressedFileSuffix);
				File file = new File(gzFileName);
				file.createNewFile();
				out = new FileOutputStream(file);
				buffer = new byte[1024];
				
				// Copies in 1 KiB blocks, flushing after each write.
				while ((ch = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, ch);
					out.flush();
				}
			}
			catch(FileNotFoundException e)
			{
				nRes = (mnDBStorageLocation == 0 && !PlayerDBOperate.isExternalStorageMounted()) ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER;
			}
			catch(IOException e)
			{
				// ch is the last block size, at most 1024, and the storage check raises it to its
				// 2 MiB floor, so this asks for 2 MiB free on the card.
				nRes = checkStorageState(true, ch, false, 0);
				if(nRes == DB_UPDATE_OK)
				{
					nRes = DB_UPDATE_FAIL_OTHER;
				}
			}
			catch(SecurityException e)
			{	
				nRes = DB_UPDATE_FAIL_OTHER;
			}
			catch(IndexOutOfBoundsException e)
			{
				nRes = DB_UPDATE_FAIL_OTHER;
			}
			catch(NullPointerException e)
			{
				nRes = DB_UPDATE_FAIL_OTHER;										
			}
			
			try
			{
				if(in != null)
					in.close();				
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				fis = new FileInputStream(zipFileName);
				zin = new ZipInputStream(fis);
				
				while ((z = zin.getNextEntry()) != null)
				{				
					name = z.getName();
					if (z.isDirectory())
					{
					    // Zip directory entries end in '/', which is trimmed before mkdir.
					    name = name.substring(0, name.length() - 1);
					    File folder = new File(outputDirectory + name);
					    folder.mkdir();
					    if ( counter == 0 )
					    {
							folder.toString();
					    }
					    counter++;
					}
					else
					{
					    File file = new File(outputDirectory + name);
					    file.createNewFile();
					    out = new FileOutputStream(file);
					    buffer = new byte[1024];
					    
					    while ((ch = zin.read(buffer)) != -1)
					    {
							out.write(buffer, 0, ch);
							out.flush();
					    }
					
					    out.close();
					    out = null;
					}
				}
			}
			catch(FileNotFoundException e)
			{
				nRes = (mnDBStorageLocation == 0 && !PlayerDBOperate.isExternalStorageMounted()) ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER;
			}
			catch(IOException e)
			{
				nRes = checkStorageState(true, ch, false, 0);
				if(nRes == DB_UPDATE_OK)
				{
					nRes = DB_UPDATE_FAIL_OTHER;
				}
			}
			catch(SecurityException e)
			{	
				nRes = DB_UPDATE_FAIL_OTHER;
			}
			catch(IndexOutOfBoundsException e)
			{
				nRes = DB_UPDATE_FAIL_OTHER;
			}
			catch(NullPointerException e)
			{	
				nRes = DB_UPDATE_FAIL_OTHER;
			}
			
			try
			{
				if(zin != null)
					zin.close();				
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}	
		
		try
		{
			if(fis != null)
				fis.close();				
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			if(out != null)
				out.close();				
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
	    return nRes;
	}
    
    /**
     * Returns the decompressed payload path for a type. Example: a chunked radio download in the
     * external folder gives /sdcard/lormedor/_radio.txt, and an unchunked one gives
     * /sdcard/lormedor/radio.txt.
     */
    private String getUncompressedFilePath(int type)
    {
    	String dirStr = mDBDir;
    	String fileSuffix = mUncompressedFileSuffix;
		String filePrefix = (mbIsChunked[type - 1]) ? "_" : "";
		String sUncompressedFile = null;
		sUncompressedFile = dirStr + filePrefix;
		
		switch(type)
		{
		case DEC_RADIO:
		{
			sUncompressedFile += "radio" + fileSuffix;
		}
			break;
			
		case DEC_GENRE:
		{
			sUncompressedFile += "genre" + fileSuffix;
		}
			break;
			
		case DEC_LOCATION:
		{
			sUncompressedFile += "location" + fileSuffix;
		}
			break;
			
		case DEC_PROVINCE:
		{
			sUncompressedFile += "province" + fileSuffix;
		}
			break;
			
		case DEC_CITY:
		{
			sUncompressedFile += "city" + fileSuffix;
		}
			break;
			
		case DEC_TOPN:
		{
			sUncompressedFile += "topn" + fileSuffix;
		}
			break;
		}
		
		return sUncompressedFile;
    }
    
    /**
     * Downloads one table, then decompresses the file that GetFileFromSrv left, chosen with the
     * "_" prefix when the reply was chunked. For the radio table it also rejects a too-small
     * payload whenever a full data set is expected.
     */
    private int GetXMLFile(String path, StringBuilder para, int type)
    {
		int ans=0;
		
		ans = GetFileFromSrv(path, para, type, mbIsChunked);
	
		if(ans == DB_UPDATE_OK && mbGetZipFile)
		{
			String dirStr = mDBDir;

			//處理 gz壓縮檔
			String fileSuffix = null;
			if(mbIsGZIP)
			{
				fileSuffix = ".gz";
			}
			else
			{
				fileSuffix = ".zip";
			}
			
			String filePrefix = (mbIsChunked[type - 1]) ? "_" : "";
			String zipfile = null;
			zipfile = dirStr + filePrefix;
			
			switch(type)
		    {
		    case DEC_RADIO:
			{
			    zipfile += "radio" + fileSuffix;
			}
			break;
			
		    case DEC_GENRE:
			{
			    zipfile += "genre" + fileSuffix;
			}
			break;
			
		    case DEC_LOCATION:
			{
			    zipfile += "location" + fileSuffix;
			}
			break;
			
		    case DEC_PROVINCE:
			{
			    zipfile += "province" + fileSuffix;
			}
			break;
			
		    case DEC_CITY:
			{
			    zipfile += "city" + fileSuffix;
			}
			break;
			
		    case DEC_TOPN:
			{
			    zipfile += "topn" + fileSuffix;
			}
			break;
		    }
			
		    ans = unzip(zipfile, dirStr);
	
		    if(ans == DB_UPDATE_OK && type == DEC_RADIO)
		    {		    		    	
		    	boolean bCheckData = false;
		    	SharedPreferences packagePrefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		    	// A radio since-time still equal to msInitTime means no earlier sync, so the
		    	// server's reply must be a complete data set.
		    	if(mLast_sync_date[DEC_RADIO - 1].toString().equals(msInitTime))
		    	{
		    		bCheckData = true;
		    	}
		    	else
		    	{
		    		String sDBName = PlayerDBOperate.mDATABASE_NAME;
		    		String sDBAbsolutePath = null;
						
				if(packagePrefs.getInt("set_storage_location", 0) == 1)
				{
					sDBAbsolutePath = mContext.getDatabasePath(sDBName).getAbsolutePath();
			    }
			    else
			    {
			    	sDBAbsolutePath = PlayerDBOperate.mRootDir + sDBName;
			    }
			    		
				File fDB = new File(sDBAbsolutePath);
				// A live database that is missing or under 1 MiB also calls for a complete reply,
				// even when a since-time is stored.
				if(!fDB.exists() || fDB.length() < PlayerDBOperate.mnMinDBSize)
				{
					bCheckData = true;
				}
		    	}		    	
					
					
			if(bCheckData)
			{					
				// The decompressed file is the archive path with .gz replaced by .txt; if it is
				// under 1 MiB the update stops with DB_UPDATE_FAIL_INVALID_DATA, before any SQL is
				// applied.
				String fileName = zipfile.replace(".gz", mUncompressedFileSuffix);
				File file = new File(fileName);
				if(!file.exists() || file.length() < PlayerDBOperate.mnMinDBSize)
				{				
					ans = DB_UPDATE_FAIL_INVALID_DATA;
				}
				}
			}
		}
	
		return ans;
    }
    
    /**
     * Logs in, then downloads the radio, genre, location, province and city changes since their
     * stored times. It reads the status at the head of each file and returns the first error
     * found. A DB_SYNC_ERR_INVALID_COOKIE reply causes one re-login and one retry of the same
     * table.
     */
    private int SyncDB()
    {
		String para_s[] = new String[5];
		int    para_i[] = new int[5];
		StringBuilder para = new StringBuilder();
		//for condition
		int i;
		int res = 0;
		
		if(mbIsUpdating == false)
		{
			return DB_UPDATE_FAIL_OTHER;
		}
		
		para_s[0] = mTID_RADIO;
		para_s[1] = mTID_GENRE;
		para_s[2] = mTID_LOC;
		para_s[3] = mTID_PROV;
		para_s[4] = mTID_CITY;
		
		para_i[0] = DEC_RADIO;
		para_i[1] = DEC_GENRE;
		para_i[2] = DEC_LOCATION;
		para_i[3] = DEC_PROVINCE;
		para_i[4] = DEC_CITY;
		
		// Cleared so that a cookie loaded from the sync file can never stand in for a fresh login.
		mCOOKIE.delete(0, mCOOKIE.length());
		res = SSOLogin();
		
		if( res != DB_UPDATE_OK) 
		{
			return res;
		}
	    
	    if(mCOOKIE.length() == 0)
	    {
			return DB_SYNC_ERR_NO_COOKIE;
	    }
	    else
	    {
			boolean bReLogin = false;
			byte[] byteBuf = null;
			File fp;
			FileInputStream in;
		
			// The "|| bReLogin" keeps the loop alive for a retry after the last table. Example:
			// city at i = 4 replies E02, i becomes 5, the loop runs again, logs in, steps i back
			// to 4 and fetches city once more.
			for(i = 0 ; i < para_i.length || bReLogin ; i++)
			{
			    if(mbIsUpdating == false)
			    {
					res = DB_UPDATE_FAIL_OTHER;
					return res;
			    }
			    
				if(bReLogin == true)
				{			
					res = SSOLogin();
					if( res != DB_UPDATE_OK)
					{
					    return res;
					}
			
					if(mCOOKIE.length() == 0)
					{
					    return DB_SYNC_ERR_NO_COOKIE;
				    }
	
					// i has already been increased past the table that failed, so stepping back by
					// one retries that same table.
					if(i > 0)
					{
						i--;
					}
				}
			
				para.append("tid=");
				para.append(para_s[i]);
				para.append("&stime=");
				para.append(mLast_sync_date[i].toString());
				para.append("&VER=" + mnVersionCode);
				// Posts steps 1 to 5 (DB_UPDATING_SYNC_RADIO to DB_UPDATING_SYNC_CITY) for i = 0
				// to 4.
				postEventMessage(DB_UPDATING, DB_UPDATING_SYNC_RADIO + i, 0, null);
				res = GetXMLFile(mSYNC_URL, para, para_i[i]);
			    
			    if(res != DB_UPDATE_OK)
			    {
			    	return res;
			    }
			
				para.delete(0, para.length());
				String sFileName = getUncompressedFilePath(para_i[i]);
				byteBuf = new byte[1024];	
				fp = new File(sFileName);
				try
				{
					in = new FileInputStream(fp);
					if(in == null)
					{
						return DB_UPDATE_FAIL_OTHER;
					}
						
					// The status token must lie in the first 1023 bytes of the decompressed file;
					// if "OK^" is not there and no known NG token is, the file counts as invalid
					// data.
					int rByte = in.read(byteBuf, 0, 1023);			
						
					if(rByte <= 0)
					{
						res = DB_UPDATE_FAIL_OTHER;
					}						
					else
					{
						String str = new String(byteBuf, 0, rByte);
						
						if(str.indexOf("NG" + "^" + "E01") != -1)
						{
							res = DB_SYNC_ERR_NO_COOKIE;
						}
						else if(str.indexOf("NG" + "^" + "E02") != -1)
						{
							res = DB_SYNC_ERR_INVALID_COOKIE;
						}
						else if(str.indexOf("NG" + "^" + "E22") != -1)
						{
							res = DB_SYNC_ERR_INVALID_PID;
						}
						else if(str.indexOf("NG" + "^" + "E23") != -1)
						{
							res = DB_SYNC_ERR_INVALID_TID;
						}
						else if(str.indexOf("NG" + "^" + "E24") != -1)
						{
							res = DB_SYNC_ERR_INVALID_STIME_FORMAT;
						}
						else if(str.indexOf("NG" + "^" + "E60") != -1)
						{
							res = DB_SYNC_ERR_INVALID_VALUE;
						}
						else if(str.indexOf("NG" + "^" + "E62") != -1)
						{
							res = DB_SYNC_ERR_WRONG_VALUE;
						}
						else if(str.indexOf("OK" + "^") == -1)
						{
							res = DB_UPDATE_FAIL_INVALID_DATA;
						}
					}
							
					if(in != null)
						in.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					res = DB_UPDATE_FAIL_OTHER;
				}
			    
			    if(res != DB_UPDATE_OK)
			    {
					// A second failure while retrying returns at once whatever the code, so an
					// expired cookie is retried only once per table.
					if(res != DB_SYNC_ERR_INVALID_COOKIE || bReLogin == true)
					{
					    return res;
					}
					else
					{
						bReLogin = true;
					}
			    }
			    else
			    {
					bReLogin = false;
			    }		    
			}
			
			return DB_UPDATE_OK;
		}
    }
    
    /**
     * Fetches the ranking list only when bForceLoad is true, logging in first if no cookie is
     * held, and checks its status token. When not forced it returns DB_UPDATE_OK and downloads
     * nothing.
     */
    private int LoadTop(boolean bForceLoad)
    {
		int res = DB_UPDATE_OK;
		StringBuilder para = null;
		
		if(bForceLoad)
		{
			para = new StringBuilder();		
			if(mCOOKIE.length() == 0)
			{		
				res = SSOLogin();
				if( res != DB_UPDATE_OK)
			    {
					return res;
				}
			}
		    
			if(mCOOKIE.length() == 0)
			{
				res = DB_SYNC_TOPN_ERR_NO_COOKIE;
			}
			else
			{
				para.append("tid=");
				para.append("TOPN");
				para.append("&stime=");
				para.append(mLast_sync_date[5].toString());
				para.append("&VER=" + mnVersionCode);
				res = GetXMLFile(mTOPN_URL, para, DEC_TOPN);
			}
		
			//checking
			if(res == DB_UPDATE_OK)
			{
				String sFileName = getUncompressedFilePath(DEC_TOPN);
				byte[] byteBuf = new byte[1024];	
				File fp = new File(sFileName);		
				try
				{
					FileInputStream in = new FileInputStream(fp);
					if(in == null)
					{
						res = DB_UPDATE_FAIL_OTHER;
					}
					else
					{
						int rByte = in.read(byteBuf, 0, 1023);			
					
						if(rByte <= 0)
						{
							res = DB_UPDATE_FAIL_OTHER;
						}
						else
						{
							String str = new String(byteBuf, 0, rByte);
							if(str.indexOf("NG^E01") != -1)
							{
								res = DB_SYNC_TOPN_ERR_NO_COOKIE;
							}
							else if(str.indexOf("NG^E02") != -1)
							{
								res = DB_SYNC_TOPN_ERR_INVALID_COOKIE;
							}
							else if(str.indexOf("NG^E22") != -1)
							{
								res = DB_SYNC_TOPN_ERR_INVALID_PID;
							}
							else if(str.indexOf("NG^E62") != -1)
							{
								res = DB_SYNC_TOPN_ERR_WRONG_VALUE;
							}
							else if(str.indexOf("OK^") == -1)
							{
								res = DB_UPDATE_FAIL_OTHER;
							}
						}
						
						if(in != null)
							in.close();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					res = DB_UPDATE_FAIL_OTHER;
				}							
			}
		}
		
		return res;
    }
    
    /**
     * True when the ranking payload from this run exists and holds at least 1000 bytes; shorter
     * files are taken to carry no list. Under "_" when chunked.
     */
    private boolean IsNeedUpdateTopn()
    {
		String fname = mDBDir;
		
		if(mbIsChunked[5])
		{
		    fname += "_";			
		}
		
		fname += "topn";
		fname += mUncompressedFileSuffix;
		File fp = new File(fname);
		if(fp != null && fp.exists() && (int)fp.length() >= 1000)
			return true;
		else
			return false;
    }    
    
    /**
     * Prepares the working copy. It copies the live file to the update name when the live file
     * exists, opens the result and probes each of the five tables with a SELECT of its key column.
     * It drops and recreates all five when no copy existed, a full update is asked for, or any
     * probe fails, and closes the database either way.
     */
    private int createUpdateDatabase()
    {
    	File fp;
        File fp2;
        boolean bExist1;
    	boolean bExist2;
    	int nRes;
    	
        if(mnDBStorageLocation == 1)
        {
        	fp = mContext.getDatabasePath(PlayerDBOperate.mDATABASE_NAME);        	
        	fp2 = mContext.getDatabasePath(PlayerDBOperate.mUPDATE_DATABASE_NAME);
        }
        else
        {
        	fp = new File(PlayerDBOperate.mRootDir + PlayerDBOperate.mDATABASE_NAME);
        	fp2 = new File(PlayerDBOperate.mRootDir + PlayerDBOperate.mUPDATE_DATABASE_NAME);
        }
        
        if(fp == null)
        {
		    nRes = DB_UPDATE_FAIL_OTHER;
		    return nRes;
        }
        else
        {
        	bExist1 = fp.exists();
    		bExist2 = fp2.exists();
    		
    		if(bExist2 && mbFullUpdate)
    		{
				fp2.delete();
    		}
    				
			if(bExist1)
			{
				nRes = copyDatabase(fp.getAbsolutePath(), fp2.getAbsolutePath());
			    if(nRes != DB_UPDATE_OK)
				{					
				    return nRes;
			    }
		}
		
			// Read again after the copy, so true here means the working copy now holds the copied
			// data rather than an empty file.
			bExist2 = fp2.exists();
			
			if(!openDatabase(PlayerDBOperate.mUPDATE_DATABASE_NAME))
			{
			    nRes = DB_UPDATE_FAIL_OTHER;
			}
			else if(mDatabase == null)
			{
	       		nRes = DB_UPDATE_FAIL_OTHER;
			}
			else
			{
				boolean bRecreateTables = false;
				
				// Probes run in radio, genre, location, province, city order, and the first one
				// that fails ends the probing.
				if(bExist2)
				{
					Cursor cursor = null;
					String SqlStr = "SELECT " + mRAD_NAME + " FROM " + mTABLE_RADIO;
					
					try
					{
						cursor = mDatabase.rawQuery(SqlStr, null);
					}
					catch(SQLiteDiskIOException e)
					{
						e.printStackTrace();
					}
					catch(SQLiteException e)
					{
						e.printStackTrace();
					}
					catch (SQLException e)
					{
						e.printStackTrace();
					}
					
					if(cursor == null)
					{
						bRecreateTables = true;
					}
					else
					{
						cursor.close();
						SqlStr = "SELECT " + mGEN_ID + " FROM " + mTABLE_GENRE;
												
						try
						{
							cursor = mDatabase.rawQuery(SqlStr, null);
						}
						catch(SQLiteDiskIOException e)
						{
							e.printStackTrace();
						}
						catch(SQLiteException e)
						{
							e.printStackTrace();
						}
						catch (SQLException e)
						{
							e.printStackTrace();
						}
						
						if(cursor == null)
						{
							bRecreateTables = true;
						}
						else
						{
							cursor.close();
							SqlStr = "SELECT " + mLOC_ID + " FROM " + mTABLE_LOC;
												
							try
							{
								cursor = mDatabase.rawQuery(SqlStr, null);
							}
							catch(SQLiteDiskIOException e)
							{
								e.printStackTrace();
							}
							catch(SQLiteException e)
							{
								e.printStackTrace();
							}
							catch (SQLException e)
							{
								e.printStackTrace();
							}
							
							if(cursor == null)
							{
								bRecreateTables = true;
							}
							else
							{
								cursor.close();
								SqlStr = "SELECT " + mPROV_ID + " FROM " + mTABLE_PROV;
												
								try
								{
									cursor = mDatabase.rawQuery(SqlStr, null);
								}
								catch(SQLiteDiskIOException e)
								{
									e.printStackTrace();
								}
								catch(SQLiteException e)
								{
									e.printStackTrace();
								}
								catch (SQLException e)
								{
									e.printStackTrace();
								}
								
								if(cursor == null)
								{
									bRecreateTables = true;
								}
								else
								{
									cursor.close();
									SqlStr = "SELECT " + mCITY_ID + " FROM " + mTABLE_CITY;
												
									try
									{
										cursor = mDatabase.rawQuery(SqlStr, null);
									}
									catch(SQLiteDiskIOException e)
									{
										e.printStackTrace();
									}
									catch(SQLiteException e)
									{
										e.printStackTrace();
									}
									catch (SQLException e)
									{
										e.printStackTrace();
									}
									
									if(cursor == null)
									{
										bRecreateTables = true;
									}
									else
									{
										cursor.close();
									}
								}
							}
						}
					}
				}
				
				if(!bExist2 || mbFullUpdate || bRecreateTables)
				{
					String lanStr = "";
					String[] sLanGroup = Lan.msLanGroup;
					int index;								
					boolean bExecSQLException = false;
					
					// Joins the language names with ", ". For example {"a","b","c"} gives "a, b,
					// c". These become untyped columns in the genre, location, province and city
					// tables, and the list must hold at least one name because its last entry is
					// appended outside the loop.
					for(index = 0 ; index < sLanGroup.length - 1 ; index++)
					{
						lanStr += sLanGroup[index] + ", ";
					}
					
					lanStr += sLanGroup[index];
					
					// topno defaults to 0 so rows that updateTopn never lists still satisfy its
					// NOT NULL constraint.
					String sqlRadio = "CREATE TABLE " + mTABLE_RADIO + " (" +
					"rad_id INTEGER PRIMARY KEY NOT NULL, " +
					"sub_id INTEGER, " +
					"rad_name TEXT COLLATE NOCASE, " +
					"rad_ename, " +		
					"lan_code, " +
					"con_id INTEGER, " +
					"loc_id INTEGER, " +
					"prov_id, " +
					"city_id, " +
					"gen_list, " +
					"url_play, " +
					"url_web, " +
					"speech, " +
					"format INTEGER, " +
					"bit_rate INTEGER, " +					
					"quality INTEGER, " +
					"parse, " +
					mWEBCAST + " INTEGER, " +
					mTOPNO + " INTEGER NOT NULL DEFAULT '0'" +
					" );";
					
					String sqlGenre = "CREATE TABLE " + mTABLE_GENRE + " (" +
					mGEN_ID + " INTEGER PRIMARY KEY NOT NULL, " +
					mGROUP + " INTEGER, " + lanStr + " );";
					
					String sqlLoc = "CREATE TABLE " + mTABLE_LOC + " (" +
					mLOC_ID + " INTEGER PRIMARY KEY NOT NULL, " +
					mCON_ID + " INTEGER, " +
					mCODE2 + ", " +
					mCODE3 + ", " +
					mHTCXY + ", " + lanStr + ");";
					
					String sqlProv = "CREATE TABLE " + mTABLE_PROV + " (" +
					mPROV_ID + " PRIMARY KEY NOT NULL, " +
					mLOC_ID + " INTEGER, " + lanStr + ");";
					
					String sqlCity = "CREATE TABLE " + mTABLE_CITY + " (" +
					mCITY_ID + " PRIMARY KEY NOT NULL, " +
					mPROV_ID + ", " + lanStr + ");";
					
					try
					{
				    	mDatabase.execSQL("DROP TABLE IF EXISTS " + mTABLE_RADIO);
				    	mDatabase.execSQL(sqlRadio);
				    	// VACUUM runs right after the largest table is rebuilt, so the file space
				    	// it freed is reclaimed before the smaller tables are created.
				    	mDatabase.execSQL("VACUUM");
				    	
				    	mDatabase.execSQL("DROP TABLE IF EXISTS " + mTABLE_GENRE);
				    	mDatabase.execSQL(sqlGenre);
				    	
				    	mDatabase.execSQL("DROP TABLE IF EXISTS " + mTABLE_LOC);
				    	mDatabase.execSQL(sqlLoc);
				    	
				    	mDatabase.execSQL("DROP TABLE IF EXISTS " + mTABLE_PROV);
				    	mDatabase.execSQL(sqlProv);
				    	
				    	mDatabase.execSQL("DROP TABLE IF EXISTS " + mTABLE_CITY);
				    	mDatabase.execSQL(sqlCity);
				    }
				    catch(SQLiteDiskIOException e)
				    {
				    	bExecSQLException = true;
				    	e.printStackTrace();						    	
				    }
				    catch(SQLiteException e)
				    {
				    	bExecSQLException = true;
				    	e.printStackTrace();
				    }
				    catch (SQLException e)
				    {
				    	bExecSQLException = true;
				    	e.printStackTrace();
				    }
					
					if(bExecSQLException)
					{
						closeDatabase();
						
						// A schema failure asks checkStorageState for 1024 bytes of internal
						// space, which it raises to its 2 MiB floor; a space or card problem is
						// reported as such, and anything else as DB_UPDATE_FAIL_OTHER.
						nRes = checkStorageState(false, 0, true, 1024);
						if(nRes == DB_UPDATE_OK)
						{
							nRes = DB_UPDATE_FAIL_OTHER;
						}
							
						return nRes;
					}
				}
				
				closeDatabase();
				
				nRes = DB_UPDATE_OK;			
			}
        }
        
        return nRes;
    }
    
    /**
     * Opens or creates sDBName in the current storage location, after closing any open handle; it
     * returns false on SQLite errors and leaves mDatabase null in that case.
     */
    private boolean openDatabase(String sDBName)
    {
    	boolean bSuccess = true;
    	
    	closeDatabase();
    	
    	try
    	{
    		if(mnDBStorageLocation == 1)
            {
    			mDatabase = mContext.openOrCreateDatabase(sDBName, Context.MODE_PRIVATE, null);
            }
            else
            {
            	mDatabase = SQLiteDatabase.openOrCreateDatabase(PlayerDBOperate.mRootDir + sDBName, null);
            }
    	}
    	catch(SQLiteDiskIOException e){
		    e.printStackTrace();	
		    bSuccess = false;
		}
		catch(SQLiteException e){
		    e.printStackTrace();
		    bSuccess = false;
		}
		catch(SQLException e)
		{
		    e.printStackTrace();
		    bSuccess = false;
		}
		
		return bSuccess;
    }
    
    private void closeDatabase()
    {
		if(mDatabase != null)
		{
			mDatabase.close();
		    mDatabase = null;
		}
    }    
    
    private void deleteDatabase(String sAbsolutePath)
    {
    	File fl = new File(sAbsolutePath);
		if (fl.exists())
		{
			fl.delete();
    	}
    }    
    
    /**
     * Copies a database file in 1 KiB blocks while the update is running, and returns
     * DB_UPDATE_FAIL_OTHER if it was stopped partway. On an I/O error it checks space on the card
     * when the destination starts with "/sdcard/" (the match ignores case), and on internal
     * storage otherwise.
     */
    private int copyDatabase(String sOrgFileName, String sDstFileName)
    {
    	int res;
    	int rByte = 0;
    	long writeByte = 0;
    	boolean bExternalStorage = false;
    	String sDirName = null;
    	
    	byte[] byteBuf = new byte[1024];
		FileInputStream in = null;
		FileOutputStream out = null;
        File fp = new File(sOrgFileName);
        File fp2 = new File(sDstFileName);        
        
        try
        {
            in = new FileInputStream(fp);
            out = new FileOutputStream(fp2);
            if(in != null && out != null)
            {
				 while(mbIsUpdating)
                {
                	rByte = in.read(byteBuf, 0, 1024);
                	if(rByte == -1)
                	{
                		res = DB_UPDATE_OK;
                		break;
                	}
                	
                	out.write(byteBuf, 0, rByte);
                	
                	writeByte += rByte;
                	
                	// Yields the thread after each 100 KiB or so written.
                	if(writeByte > 102400)	//每寫100K檔案時，就Delay一次
                	{
                		writeByte = 0;
                		Thread.sleep(0);
                	}
                }
                
                res = (mbIsUpdating) ? DB_UPDATE_OK : DB_UPDATE_FAIL_OTHER;
            }
            else
            {
				res = DB_UPDATE_FAIL_OTHER;
            }
        } 
        catch (IndexOutOfBoundsException e)
        {
        	res = DB_UPDATE_FAIL_OTHER;
        }
        catch(IOException e)
        { 		    	
	    	// Example: "/sdcard/lormedor/_radio.db" starts with "/sdcard/", so a write error is
	    	// checked against the card.
	    	if(sDstFileName.length() > 8)
	    	{
	    		sDirName = sDstFileName.substring(0, 8);
	    	}	    	
	    	
	    	if(sDirName != null && sDirName.equalsIgnoreCase("/SDCARD/"))	// Scard上寫檔
	    	{
	    		bExternalStorage = true;
	    	}
	    		
	    	res = checkStorageState(bExternalStorage, rByte, !bExternalStorage, rByte);
			if(res == DB_UPDATE_OK)
			{
				res = DB_UPDATE_FAIL_OTHER;
			}
        }
        catch(NullPointerException e)
        {	
        	res = DB_UPDATE_FAIL_OTHER;        		
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	
        	res = DB_UPDATE_FAIL_OTHER;        		
        }
		
        try
        {
        	if(in != null)
        		in.close();
        	if(out != null)
        		out.close();
		} 
        catch (IOException e)
        {
        	e.printStackTrace();
        	
        	res = DB_UPDATE_FAIL_OTHER;
		}
			
		return res;
    }
    
    
    
    /**
     * Returns the next non-empty line without its '\n', reading 1024 characters at a time and
     * keeping the rest in mStr. Example: with mStr "ab\ncd" it returns "ab" and keeps "cd"; the
     * next call reads more, and at end of stream returns "cd" even without a newline. It returns
     * null when nothing is left.
     */
    private String readLineThrowISR(InputStreamReader isr) throws IOException
    {
    	String str = null;
    	int nBufLen;
    	int nIndex;
    	
    	if(mStr != null)
    	{
    		nIndex = mStr.indexOf('\n');
            if(nIndex > 0)
            {
            	str = mStr.substring(0, nIndex);
            	if(nIndex + 1 < mStr.length())
            	{
            		mStr = mStr.substring(nIndex + 1);
            	}
            	else
            	{
            		mStr = null;
            	}
            	return str;
            }
            else if(nIndex == 0)
            {
            	mStr = mStr.substring(nIndex + 1);
            	str = readLineThrowISR(isr);
            	return str;
            }
    	}
    	
    	char[] buf = new char[1024];    	
    	nBufLen = isr.read(buf);
    	if(nBufLen != -1)
    	{
    		if(nBufLen > 0)
    		{
    			if(mStr == null)
    			{
    				mStr = new String(buf, 0, nBufLen);
    			}
    			else
    			{
    				mStr += new String(buf, 0, nBufLen);
    			}
    		}
    		// After each block is appended the method calls itself again, so a line longer than
    		// 1024 characters is built up over several reads.
    		str = readLineThrowISR(isr);
    	}
    	else if(mStr != null && mStr.length() > 0)
    	{
    		// At the end of the stream the rest is the last line, even without a newline.
    		str = mStr;
    		mStr = null;
    	}
    	
    	return str;
    }
    
    /**
     * Applies one table's decompressed payload to the open working database. Lines up to and
     * including the one holding "sync_time=" are skipped, the text after that tag becomes the
     * table's new since-time, and every later line runs as one SQL statement. mDatabase must
     * already be open, which updateDatabase ensures.
     */
    private int updateDBWithSQL(int type)
    {		
		String fname = mDBDir;
		File fp;		
		FileInputStream fis = null;
		InputStreamReader isr = null;
		int res = DB_UPDATE_OK;
		String str;
		
		if(mbIsChunked[type - 1])
		{
		    fname += "_";		    
		}		

		switch(type)
		{
		case DEC_RADIO: fname += "radio"; break;
		case DEC_GENRE  : fname += "genre"; break;
		case DEC_LOCATION: fname += "location"; break;
		case DEC_PROVINCE: fname += "province"; break;
		case DEC_CITY: fname += "city"; break;
		}
		    
		fname += mUncompressedFileSuffix;
		fp = new File(fname);
		if(fp != null && fp.exists())
		{		    
		    int nFileLen = (int) fp.length();
		    // Files under 40 bytes are taken as carrying no changes and return DB_UPDATE_OK with
		    // nothing run.
		    if(nFileLen >= 40) // smaller files carry no data
		    {
		    	boolean bExecSQLFail = false;
		    	
				try 
				{
				    fis = new FileInputStream(fname);
				    isr = new InputStreamReader(fis, "UTF-8");
				}
				catch(SecurityException e)
				{
				    e.printStackTrace();
				    return DB_UPDATE_FAIL_OTHER;
				}
			    catch (UnsupportedEncodingException e)
				{
			    	e.printStackTrace();
				    return DB_UPDATE_FAIL_OTHER;
				}
			    catch (NullPointerException e)
			    {
			    	e.printStackTrace();
			    	return DB_UPDATE_FAIL_OTHER;
			    }
			    catch (IllegalArgumentException e)
			    {
			    	e.printStackTrace();
			    	return DB_UPDATE_FAIL_OTHER;
			    }
			    catch (OutOfMemoryError e)
			    {
			    	e.printStackTrace();
			    	return DB_UPDATE_FAIL_LOW_MEMORY;
			    }
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
			
					return (mnDBStorageLocation == 0 && !PlayerDBOperate.isExternalStorageMounted()) ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER;
				}
				String syncTimeStr = null;			
				String syncTimeTag = "sync_time=";
				int index;			
				boolean bSyncTimeFound = false;
				mnCount = 0;
				// Reset so no text left over from the previous table's file is read as part of
				// this one.
				mStr = null;
				str = null;
				
				// the statements start after the sync_time line
				while(mbIsUpdating)
				{
					try
					{
						str = readLineThrowISR(isr);
						if(str == null)
				    		break;
					}
					catch(IOException e)
					{
				    	e.printStackTrace();
					    
				    	res = (mnDBStorageLocation == 0 && !PlayerDBOperate.isExternalStorageMounted()) ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER;
				    	break;
					} 
					catch (OutOfMemoryError e)
					{
						e.printStackTrace();
						res = DB_UPDATE_FAIL_LOW_MEMORY;
						break;
					}
				    	
			    	index = str.indexOf(syncTimeTag);
				    
					if(index != -1)
					{
						syncTimeStr = str.substring(index + syncTimeTag.length());
						bSyncTimeFound = true;
						// Only the first sync_time line matters; the status line and anything else
						// before it are discarded.
						break;
					}
					
					try
					{
						Thread.sleep(0);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				
				while(mbIsUpdating == true && bSyncTimeFound == true)
				{
					try
					{
						str = readLineThrowISR(isr);
						if(str == null)
							break;
					}
					catch(IOException e)
					{
				    	e.printStackTrace();
					    
				    	res = (mnDBStorageLocation == 0 && !PlayerDBOperate.isExternalStorageMounted()) ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER;
				    	break;
					}
					catch (OutOfMemoryError e)
					{
						e.printStackTrace();
						res = DB_UPDATE_FAIL_LOW_MEMORY;
						break;
					}
					
			    	try
			    	{
			    		// Statements run one by one with no enclosing transaction, so when one
			    		// fails the earlier ones stay applied in the working copy and the rest are
			    		// skipped.
			    		mDatabase.execSQL(str);
			    	}
				    catch(SQLiteDiskIOException e)
			    	{
				    	bExecSQLFail = true;
				    	res = DB_UPDATE_FAIL_OTHER;				    		
			    		e.printStackTrace();		
			    		break;
			    	}
				    catch(SQLiteException e)
			    	{
				    	bExecSQLFail = true;
				    	res = DB_UPDATE_FAIL_OTHER;
			    		e.printStackTrace();
			    		break;
			    	}
				    catch (SQLException e)
			    	{
				    	bExecSQLFail = true;
				    	res = DB_UPDATE_FAIL_OTHER;
			    		e.printStackTrace();
			    		break;
			    	}
			    	
			    	try
			    	{
			    		Thread.sleep(0);
			    	}
			    	catch (InterruptedException e)
			    	{
			    		e.printStackTrace();
			    	}
				    
			    	mnCount++;
				}
				
				// A payload with no sync_time line is a failure even though no statement ran.
				if(bSyncTimeFound == false)
				{
					res = DB_UPDATE_FAIL_OTHER;					
				}
				else
				{
					if(bExecSQLFail)
					{							
						int nCheckState;
						
						// After a failed statement, free space is checked in the active location
						// with a 1024-byte request, which becomes the 2 MiB floor; only a space or
						// card problem replaces DB_UPDATE_FAIL_OTHER.
						if(mnDBStorageLocation == 1)
						{
							nCheckState = checkStorageState(false, 0, true, 1024);
						}
						else
						{
							nCheckState = checkStorageState(true, 1024, false, 0);
						}
						
						if(nCheckState != DB_UPDATE_OK)
						{
							res = nCheckState;
						}
					}
				}
					
				if(isr != null)
				{
					try
					{
						isr.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				if(fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				// The since-time moves forward only on success, so a failed table asks for the
				// same changes on the next run.
				if(res == DB_UPDATE_OK && syncTimeStr != null)
				{
					mLast_sync_date[type - 1].delete(0, mLast_sync_date[type - 1].length());
					mLast_sync_date[type - 1].append(syncTimeStr);
				}
				
				if(mnCount > 0)
					mbDBChanged = true;
	    	}
			else
			{
			    return DB_UPDATE_OK;
			}
		}
		
		return res;
	}
    
    /**
     * Reads the ranking payload's first line, takes it from the first digit and splits it on
     * commas into station ids. It then sets each listed station's topno to its position, all in
     * one transaction. Example: "x12,7,30" gives 12 = 0, 7 = 1 and 30 = 2; entries that do not
     * parse are skipped and take no position.
     */
    private int updateTopn()
    {
    	boolean bExecSQLFail = false;
		String fname = mDBDir;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		int nBufSize = 0;   
		int res = DB_UPDATE_OK;
		
		if(mbIsChunked[5])
		{
		    fname += "_";			
		}
		
		fname += "topn";
		fname += mUncompressedFileSuffix;
		File fp = new File(fname);
		if(fp != null && fp.exists())
		{
			
			int nFileLen = (int) fp.length();
			
			String[] sRadId = null;
			BufferedReader in = null;
			String str = null;
			
			try 
			{
				// The reader buffer is the file size plus 8 so the first line, the only one read,
				// is filled in one pass.
				nBufSize = nFileLen + 8;
				fis = new FileInputStream(fname);
				isr = new InputStreamReader(fis, "UTF-8");
				in = new BufferedReader(isr, nBufSize);
			}
			catch(SecurityException e)
			{
			    e.printStackTrace();
			    return DB_UPDATE_FAIL_OTHER;
			}
		    catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			    return DB_UPDATE_FAIL_OTHER;
			}
		    catch (NullPointerException e)
		    {
		    	e.printStackTrace();
		    	return DB_UPDATE_FAIL_OTHER;
		    }
		    catch (IllegalArgumentException e)
		    {
		    	e.printStackTrace();
		    	return DB_UPDATE_FAIL_OTHER;
		    }
		    catch (OutOfMemoryError e)
		    {
		    	e.printStackTrace();
		    	return DB_UPDATE_FAIL_LOW_MEMORY;
		    }
			catch (FileNotFoundException e)
			{			
				e.printStackTrace();
				return (mnDBStorageLocation == 0 && !PlayerDBOperate.isExternalStorageMounted()) ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER;
			}		
				
			if(mbIsUpdating == true)
			{			
				try 
				{
					str = in.readLine();
				} 
				catch (IOException e)
				{
					e.printStackTrace();
					res = (mnDBStorageLocation == 0 && !PlayerDBOperate.isExternalStorageMounted()) ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER;			
				}
				catch (OutOfMemoryError e)
				{
					e.printStackTrace();
					res = DB_UPDATE_FAIL_LOW_MEMORY;
				}
				
			}				
			
			if(in != null)
			{
				try
				{
				    in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			if(isr != null)
			{
				try
				{
				    isr.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			if(fis != null)
			{
				try
				{
				    fis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			if(res == DB_UPDATE_OK && str != null)
			{
				byte[] b = str.getBytes();
				int indexL;
				// the id list starts at the first digit
				for(indexL = 0 ; indexL < b.length ; ++indexL)
				{
					if(b[indexL] >= '0' && b[indexL] <= '9')
					{
					    str = str.substring(indexL);
					    sRadId = str.split(",");					
					    break;
					}				
				}
				
				// A list of fewer than 500 ids is rejected before the database is opened.
				if(sRadId == null || sRadId.length < 500)
					return DB_UPDATE_FAIL_OTHER;
				
				mnCount = 0;
			    
				if(!openDatabase(PlayerDBOperate.mUPDATE_DATABASE_NAME))
				{
				    return DB_UPDATE_FAIL_OTHER;
			    }
				
				if(mDatabase == null)
				{
				    return DB_UPDATE_FAIL_OTHER;
				}
				
				int radID;
				
		    	try
			    {
		    		// BEGIN and COMMIT wrap every update, so all rankings from this list are
		    		// written by one commit.
		    		mDatabase.execSQL("BEGIN");
		    		
					int index = 0;
					
					for(String s : sRadId)
					{
						try
						{
							radID = Integer.parseInt(s);
						}							
						catch(NumberFormatException e)
						{
							continue;
						}								
							
				    	mDatabase.execSQL("UPDATE " + mTABLE_RADIO + " SET " + mTOPNO + " = " + index + " WHERE " + mRAD_ID + " = " + radID);
						
				    	index ++;
				    	mnCount++;
				    	
				    	try
				    	{
				    		Thread.sleep(0);
				    	}
				    	catch (InterruptedException e)
				    	{
				    		e.printStackTrace();
				    	}
					}
					
					mDatabase.execSQL("COMMIT");
			    }
			    catch(SQLiteDiskIOException e)
			    {
			    	bExecSQLFail = true;
			    	e.printStackTrace();
			    	res = DB_UPDATE_FAIL_OTHER;
			    }
			    catch(SQLiteException e)
			    {
			    	bExecSQLFail = true;
			    	e.printStackTrace();
			    	res = DB_UPDATE_FAIL_OTHER;
			    }
			    catch (SQLException e)
			    {
			    	bExecSQLFail = true;
			    	res = DB_UPDATE_FAIL_OTHER;
			    	e.printStackTrace();
			    }
			    catch(NumberFormatException e)
			    {
			    	e.printStackTrace();
			    	res = DB_UPDATE_FAIL_OTHER;
			    }
	    		
		    	if(bExecSQLFail)
				{							
					int nCheckState;
					
					if(mnDBStorageLocation == 1)
					{
						nCheckState = checkStorageState(false, 0, true, 1024);
					}
					else
					{
						nCheckState = checkStorageState(true, 1024, false, 0);
					}
					
					if(nCheckState != DB_UPDATE_OK)
					{
						res = nCheckState;
					}
				}
		    	
		    	closeDatabase();
		    	
		    	if(res == DB_UPDATE_OK)
		    	{
		    		// The ranking stamp and since-time move forward only in memory; they reach the
		    		// sync file only if startUpdate calls SaveSyncDate, which needs a change
		    		// outside the ranking list.
		    		mnLastSyncTime_Topn = mNowInMilliSec;
		    		mLast_sync_date[5].delete(0, mLast_sync_date[5].length());
		    		mLast_sync_date[5].append(mSync_date_now);
		    	}				    	
				
				if(mnCount > 0)
					mbDBChanged = true;
			}
		}
		else
		{
		    return DB_UPDATE_OK;
		}
		
		return res;
    }
    
    //result: true is need to update, false is don't need to update
    private boolean isDBNeedUpdate(boolean bOnlyRadio)
    {
		String fname;
		File fp;
		boolean bNeedUpdate = false;
		int type;
		
		for(type = DEC_RADIO ; type < DEC_TOPN ; type++)
		{
		    fname = mDBDir;
		    
		    if(mbIsChunked[type - 1])
		    {
		    	fname += "_";			
		    }
		    
			switch(type)
		    {
		    case DEC_RADIO:
				fname += "radio";
				break;
			case DEC_GENRE:
				fname += "genre";
				break;
			case DEC_LOCATION:
				fname += "location";
				break;
			case DEC_PROVINCE:
				fname += "province";
				break;
			case DEC_CITY:
				fname += "city";
				break;
		    }
		    
		    fname += mUncompressedFileSuffix;
		    fp = new File(fname);
		    if(fp != null && fp.exists())
		    {
				if(fp.length() > 40) // smaller files carry no data
				{
				    bNeedUpdate = true;
				}
				else if(bOnlyRadio)
				{
					break;
				}
		    }
		}
		
		return bNeedUpdate;
    }
    
    /**
     * Opens the working copy and applies the five tables in order, posting steps 7 to 11 and
     * stopping at the first failure. It then stamps the database's user version with the radio
     * since-time, which is what isDBNeedUpdate later compares against the sync file.
     */
    private int updateDatabase()
    {
    	int i;
    	int nRes = DB_UPDATE_OK;
		
		if(openDatabase(PlayerDBOperate.mUPDATE_DATABASE_NAME) == false)
		{
			nRes = (mnDBStorageLocation == 0 && !PlayerDBOperate.isExternalStorageMounted()) ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER;
		}
		else
		{		    
		    int para_int[] = {DEC_RADIO, DEC_GENRE, DEC_LOCATION, DEC_PROVINCE, DEC_CITY};
		    
			for(i = 0 ; i < para_int.length ; i++)
			{
				postEventMessage(DB_UPDATING, DB_UPDATING_UPDATE_RADIO + i, 0, null);
				nRes = updateDBWithSQL(para_int[i]);
			    
			    if(nRes != DB_UPDATE_OK)
			    {
					break;
			    }
			}
			
			// the radio sync date (yyyymmdd) becomes the database version
			if(nRes == DB_UPDATE_OK && mLast_sync_date[0].length() >= 10)
			{
				// Example: a since-time beginning yyyy-mm-dd becomes yyyy*10000 + mm*100 + dd.
				// Text that does not split into three numbers leaves the version unchanged.
				String[] str = mLast_sync_date[0].substring(0, 10).split("-");
				if(str.length == 3)
				{
					try
					{
						int nVersioin = Integer.valueOf(str[0]) * 10000 + Integer.valueOf(str[1]) * 100 + Integer.valueOf(str[2]);
						mDatabase.setVersion(nVersioin);
					}
					catch(NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
			}
			
			closeDatabase();
			mnCount = 0;
		}
		
		return nRes;
    }
    
    /**
     * Swaps the working copy in. It waits in one-second steps while the lock is set (giving up if
     * the update is stopped), renames the live file to the .tmp name, then renames the working
     * copy to the live name. If that rename fails, the .tmp file is renamed back; when bSuccess is
     * true it is deleted.
     */
    private boolean updateDatabaseFromTempDatabase()
    {
            String sDBUpdateAbsolutePath;
            String sDBAbsolutePath;
    		boolean bSuccess = true;
    		
    		while(mbDatabaseLocked)
    		{
    			if(mbIsUpdating == false)
    				return false;
    			
    			try
    			{
    				Thread.sleep(1000);
    			}
    			catch(InterruptedException e)
    			{
    				e.printStackTrace();
    			}
    		}

    			
            if(mnDBStorageLocation == 1)
            {
            	sDBUpdateAbsolutePath = mContext.getDatabasePath(PlayerDBOperate.mUPDATE_DATABASE_NAME).getAbsolutePath();
            	sDBAbsolutePath = mContext.getDatabasePath(PlayerDBOperate.mDATABASE_NAME).getAbsolutePath();
            }
            else
            {
            	sDBUpdateAbsolutePath = PlayerDBOperate.mRootDir + PlayerDBOperate.mUPDATE_DATABASE_NAME;
            	sDBAbsolutePath = PlayerDBOperate.mRootDir + PlayerDBOperate.mDATABASE_NAME;
            }
            
            // Example: "_radio.db" becomes "_radio.tmp", in the same folder as the working copy.
            String sDBTempAbsolutePath = sDBUpdateAbsolutePath.replace(".db", ".tmp");            
            
        	File fDBUpdate = new File(sDBUpdateAbsolutePath);
            File fDB = new File(sDBAbsolutePath);            
            File fTemp = new File(sDBTempAbsolutePath);            
            
            // Held only for the rename steps; the check above and this set are separate steps.
            mbDatabaseLocked = true;
            
            if(fDB != null && fDB.exists())
            {                   	
            	fDB.renameTo(fTemp);
            }
            
            if(fDBUpdate != null && fDBUpdate.exists())
            {
            	boolean bRename = fDBUpdate.renameTo(fDB);
            	if(bRename)
            		bSuccess = true;
            	else
            		bSuccess = false;
            }
        
            if(fTemp.exists())
			{
            	if(bSuccess)
            		fTemp.delete();
            	else
            		fTemp.renameTo(fDB);
			}
            
            mbDatabaseLocked = false;            
            
            return bSuccess;
    }
    
    /**
     * Removes every download and decompression file that a run can leave behind: the .gz and .txt
     * files with and without the "_" prefix for all six types, plus the working copy and its
     * journal. When no run has set mDBDir yet, it first resolves the folder from the preference.
     */
    public void deleteTempFiles()
    {   	
    	String dirStr;
		
		if(mDBDir == null)
		{
			SharedPreferences packagePrefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
			mnDBStorageLocation = packagePrefs.getInt("set_storage_location", 0);
			if(mnDBStorageLocation == 1)
			    mDBDir = getInternalDBPath(mContext);
			else
				mDBDir = mRootDir;
		}
		
		dirStr = mDBDir;
		String sFileName = null;
		
		// Loops over type codes 1 to 6 by adding one to i, so every type name is covered.
		for(int i = 0 ; i < 6 ; i++)
		{
			switch(i + 1)
		    {
		        case DEC_RADIO: sFileName = "radio"; break;
			case DEC_GENRE: sFileName = "genre"; break;
			case DEC_LOCATION: sFileName = "location"; break;
			case DEC_PROVINCE: sFileName = "province"; break;
			case DEC_CITY: sFileName = "city"; break;
			case DEC_TOPN: sFileName = "topn"; break;
		    }
			
			File fp = new File(dirStr + sFileName + ".gz");
			if(fp.exists())
				fp.delete();

			File fp1 = new File(dirStr + "_" + sFileName + ".gz");
			if(fp1.exists())
				fp1.delete();

			File fp2 = new File(dirStr + "_" + sFileName + ".txt");
			if(fp2.exists())
				fp2.delete();

			File fp3 = new File(dirStr + sFileName + ".txt");
			if(fp3.exists())
				fp3.delete();
		}
		
		File fp = new File(dirStr + PlayerDBOperate.mUPDATE_DATABASE_NAME + "-journal");
		if(fp.exists())
			fp.delete();
		
		if(mnDBStorageLocation == 1)
		{
			sFileName = mContext.getDatabasePath(PlayerDBOperate.mUPDATE_DATABASE_NAME).getAbsolutePath();
		}
		else
		{
			sFileName = PlayerDBOperate.mRootDir + PlayerDBOperate.mUPDATE_DATABASE_NAME;
		}
		
    	File fDBUpdate = new File(sFileName);
    	if(fDBUpdate.exists())
    		try
    		{
    			fDBUpdate.delete();
    		}
	        catch(SecurityException e)
	        {
	        }
    }
    
    public static boolean isExternalStorageMounted()
    {
    	if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    	{
    		return false;
    	}
    	else
    	{
    		return true;
    	}
    }
    
    /**
     * Returns 1 when the area is usable, 0 when it has less than 12 MiB free, and -1 only when
     * external storage is requested but not mounted. Free space is checked only while
     * Player.mbCheckStorage is set.
     */
    public static int checkStorageState(boolean bCheckExternal)	// for input / output DB
    {
    	// bCheckExternal == true, for sdcard needs free space, 
    	// otherwise, for app data need free space
    	final int nMinFreeSpace = 12582912;	//12M    	
    	int result = 1;
    	
    	if(bCheckExternal)
    	{    		
    		if(!PlayerDBOperate.isExternalStorageMounted())
    		{
    			result = -1;
    		}
    		else if(Player.mbCheckStorage)
    		{
    			File sDir = Environment.getExternalStorageDirectory();
    			StatFs sf = new StatFs(sDir.getPath());
    			long availBlocks = sf.getAvailableBlocks();
    			long blockSize = sf.getBlockSize();
    			
    			// blockSize is a long, so the product is computed in 64 bits and large volumes do
    			// not overflow.
    			if((blockSize * availBlocks) < nMinFreeSpace)
    				result = 0;
    		}
    	}
    	else
    	{
    		if(Player.mbCheckStorage)
    		{
    			File sDir = Environment.getDataDirectory();
    			StatFs sf = new StatFs(sDir.getPath());        			
    			long availBlocks = sf.getAvailableBlocks();
    			long blockSize = sf.getBlockSize();
    			
    			if((blockSize * availBlocks) < nMinFreeSpace)
    				result = 0;
    		}
    	}
    	
    	return result;
    	
    	// result = 1 ==> sdcard OK
    	// result = 0 ==> sdcard don't have enough free space
    	// result = -1 ==> sdcard not mounted
    }
    
    /**
     * Copies fOld to fNew in 1 KiB blocks and returns a Player move code. A missing source gives
     * MOVE_DB_FAIL_NO_FILE and a write failure gives MOVE_DB_FAIL_NO_ENOUGH_SPACE. Neither file is
     * deleted here; the caller removes the source or the partial target.
     */
    public static int moveFile(Context ctx, File fOld, File fNew)
    {
    	int res = Player.MOVE_DB_OK;
    	int rByte;
    	long writeByte;

    	byte[] byteBuf = new byte[1024];
		FileInputStream in = null;
		FileOutputStream out = null;  
		
		try
        {
			try
			{
	            in = new FileInputStream(fOld);
	            if(in == null)
	            	return Player.MOVE_DB_FAIL_NO_FILE;
			}
			catch(FileNotFoundException e)
			{
				return Player.MOVE_DB_FAIL_NO_FILE;
			}
            
            out = new FileOutputStream(fNew);
            
			if(out == null)
            {            
        		try
				{
        			in.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
    	        
    	        return Player.MOVE_DB_FAIL_OTHER;
            }
			
			writeByte = 0;
			
        	while(true)
        	{
        		rByte = in.read(byteBuf, 0, 1024);
            	// A read of -1 means the whole source has been copied.
            	if(rByte == -1)	//收到 -1，表示成功抓到檔案了，就直接乘回
            	{
            		res = Player.MOVE_DB_OK;
            		break;
            	}
        	
            	try
            	{
            		out.write(byteBuf, 0, rByte);
            	}
            	catch(IndexOutOfBoundsException | IOException e)
            	{
            		res = Player.MOVE_DB_FAIL_NO_ENOUGH_SPACE;
            		break;
            	}
            	
            	writeByte += rByte;
            	if(writeByte > 102400)	//每寫100K檔案時，就Delay一下...
            	{
					writeByte = 0;
					Thread.sleep(0);
            	}            				            	
        	}						
        } 
		catch(FileNotFoundException e)
		{
    		res = Player.MOVE_DB_FAIL_OTHER;
		}
        catch (IndexOutOfBoundsException e)
        {
        	res = Player.MOVE_DB_FAIL_OTHER;
        }
		catch(IOException e)
        {	
    		res = Player.MOVE_DB_FAIL_OTHER;
        }
		catch(NullPointerException e)
        {	
    		res = Player.MOVE_DB_FAIL_OTHER;
        }
		catch(Exception e)
        {
        	e.printStackTrace();
        	
        	res = Player.MOVE_DB_FAIL_OTHER;
        }

		try
    	{
    		if(in != null)
    			in.close();    		
    		if(out != null)
    			out.close();    		
    	} 
		catch(IOException e)
    	{
    		e.printStackTrace();
    		res = Player.MOVE_DB_FAIL_OTHER;
    	}
        
        return res;
    }
    
    /**
     * Moves the database, then its companion file, between external (0) and internal (1) storage.
     * It needs mounted external storage even when moving inward. On success both sources are
     * deleted; on failure any targets already written are deleted, so the files stay in one place
     * only.
     */
    public static int moveStationList(Context ctx, int nOldLocation, int nNewLocation)
    {
        String sDir;
    	int nRes = Player.MOVE_DB_OK;
    	
    	if(nOldLocation == nNewLocation)	// 移動位置相同
    	{
    		nRes = Player.MOVE_DB_OK;
    	}
    	else if(nOldLocation == -1 || nNewLocation == -1)	// 不明的目標目錄
    	{
    		nRes = Player.MOVE_DB_FAIL_OTHER;
    	}
    	else if(!PlayerDBOperate.isExternalStorageMounted())
    	{
    		nRes = Player.MOVE_DB_FAIL_NO_SDCARD;
    	}
    	else
    	{
    		if(nNewLocation == 1)	// 目標位置為內部Storage
	        {
	            sDir = getInternalDBPath(ctx);
	        }
	        else					// 目標位置為外部Storage
	        {
	        	sDir = PlayerDBOperate.mRootDir;
	        }
    		
    		File dir = new File(sDir);
    		
    		// When the target folder had to be created and the source is external, the move ends
    		// with MOVE_DB_FAIL_NO_FILE before anything is copied.
    		if(!dir.exists())
    		{
    			boolean bMKDir = true;
    			
    			try
    			{
    				dir.mkdir();
    			}
    			catch(SecurityException e)
    			{
    				e.printStackTrace();
    				bMKDir = false;
    			}
		        catch(Exception e)
		        {
		        	bMKDir = false;
		        }
    			
    			if(nOldLocation == 0)
            	{
            		return Player.MOVE_DB_FAIL_NO_FILE;
            	}
    			
    			if(!bMKDir)
    			{
    				return Player.MOVE_DB_FAIL_OTHER;
    			}
    		}
    		
	        File fInternal;
	        File fExternal;
	        File fOld1;
	        File fNew1;
	        File fOld2 = null;
	        File fNew2 = null;
	        
	        fInternal = ctx.getDatabasePath(PlayerDBOperate.mDATABASE_NAME);
	        fExternal = new File(PlayerDBOperate.mRootDir + PlayerDBOperate.mDATABASE_NAME);
	        	        
	        fOld1 = (nOldLocation == 0) ? fExternal : fInternal;
	        fNew1 = (nOldLocation == 0) ? fInternal : fExternal;
	        	        
			// A source under 1 MiB, including one that does not exist and so has length 0, is
			// reported as MOVE_DB_FAIL_NO_FILE.
			if(fOld1 == null || fOld1.length() < PlayerDBOperate.mnMinDBSize)
			{
				nRes = Player.MOVE_DB_FAIL_NO_FILE;
	    	}
		    else
		    {	    		    	
		    	nRes = moveFile(ctx, fOld1, fNew1);
		    	
		        if(nRes == Player.MOVE_DB_OK && fInternal != null)
		        {
		        	// The internal database's parent folder is where the companion file lives on
		        	// the internal side.
		        	String sDirPath = fInternal.getParent();
		        	if(sDirPath != null)
		        	{
		    	        File fpIntMyMediaU = new File(sDirPath + "/" + PlayerDBOperate.mMY_MEDIAU_NAME);
		    	        File fpExtMyMediaU = new File(PlayerDBOperate.mRootDir + PlayerDBOperate.mMY_MEDIAU_NAME);
		    	        
		    		    fOld2 = (nOldLocation == 0) ? fpExtMyMediaU : fpIntMyMediaU;
		    		    fNew2 = (nOldLocation == 0) ? fpIntMyMediaU : fpExtMyMediaU;
		    		    		    	
		                nRes = moveFile(ctx, fOld2, fNew2);
		                
		                // A missing companion file counts as success, so the database move alone
		                // is enough.
		                if(nRes == Player.MOVE_DB_FAIL_NO_FILE)	// 沒有我的所有電台檔，視為移動成功吧...
			        	{
		                	nRes = Player.MOVE_DB_OK;
			        	}
		        	}
		        }
		        
		        try
		        {
			        if(nRes == Player.MOVE_DB_OK)
				    {
					    if(fOld1 != null && fOld1.exists())
					    {
					    	fOld1.delete();
					    }
				    
					    if(fOld2 != null && fOld2.exists())
					    {
					    	fOld2.delete();
					    }
				    }
		        	else	// 移動失敗就把移動的檔案給刪除
				    {
					    if(fNew1 != null && fNew1.exists())
					    {
						    fNew1.delete();
					    }
			    
					    if(fNew2 != null && fNew2.exists())
					    {
						    fNew2.delete();
					    }
				    }
		        }
		        catch(SecurityException e)
		        {
		        }
			}	
    	}
	    
	    return nRes;
    }
    
    /**
     * Returns a DB code for the requested areas. External storage must be mounted, and each
     * checked area must have at least the requested bytes free, never less than 2 MiB. Example: a
     * 1024-byte request needs 2 MiB and a 12 MiB request needs 12 MiB. An external shortfall
     * returns at once without checking internal storage.
     */
    private int checkStorageState(boolean bCheckExternal, int nMinFreeExternalSpace, boolean bCheckInternal, int nMinFreeInternalSpace)
    {
    	final int MIN_OCCUPY_SPACE = 2 * 1024 * 1024; //2MB
    	int nRes = DB_UPDATE_OK;
    	
    	if(bCheckExternal && !PlayerDBOperate.isExternalStorageMounted())	// Scard沒有插入
		{
			nRes = DB_UPDATE_FAIL_NO_SDCARD;
		}
		else
		{
			if(bCheckExternal)	// Scard有插入
			{
				File sDir = Environment.getExternalStorageDirectory();
				StatFs sf = new StatFs(sDir.getPath());
				long availBlocks = sf.getAvailableBlocks();
				long blockSize = sf.getBlockSize();
				
				nMinFreeExternalSpace = (nMinFreeExternalSpace < MIN_OCCUPY_SPACE) ? MIN_OCCUPY_SPACE : nMinFreeExternalSpace;
				
				if((blockSize * availBlocks) < nMinFreeExternalSpace)	// 空間不足
				{
					return DB_UPDATE_FAIL_NO_SPACE;
				}			
			}
			
			if(bCheckInternal)
			{
				File sDir = Environment.getDataDirectory();
				StatFs sf = new StatFs(sDir.getPath());        			
				long availBlocks = sf.getAvailableBlocks();
				long blockSize = sf.getBlockSize();
				
				nMinFreeInternalSpace = (nMinFreeInternalSpace < MIN_OCCUPY_SPACE) ? MIN_OCCUPY_SPACE : nMinFreeInternalSpace;
				
				if((blockSize * availBlocks) < nMinFreeInternalSpace)	// 空間不足
				{
					nRes = DB_UPDATE_FAIL_NO_SPACE;
				}			
			}
		}
    	
    	return nRes;
    }
    
    /**
	 * 開始更新
	 */
	public void update()
	{
		// The flag is raised before the thread starts so its loops run. If a thread object is
		// still set from an earlier run, only the flag is raised and no new thread starts. arg1 -1
		// tells the listener that an update has begun.
		if(!mbIsUpdating)
    	{
			mbIsUpdating = true;
			
    		if(mUpdateDBThread == null)
    		{
    			mUpdateDBThread = new UpdateDBThread();
    			mUpdateDBThread.start();
    		}
    		
    		postEventMessage(DB_UPDATING, -1, 0, null);
    	}
	}
    
    /*
     * 停止更新
     */
	public void stop()
	{
		// Clearing the flag makes each loop and step check end the work, mostly with
		// DB_UPDATE_FAIL_OTHER; a network read already blocked continues until it returns.
		if(mbIsUpdating)
		{
			mbIsUpdating = false;
		}
	}
    
	/**
	 * 取得更新狀態
	 */
	public int getStatus()
	{
		if(mbIsUpdating)
			return DB_UPDATING;
		else
			return DB_UPDATE_COMPLETE;
	}
	
	/**
	 * nStatus is DB_UPDATING or DB_UPDATE_COMPLETE. With DB_UPDATING, nSubStatus is a
	 * DB_UPDATING_* step or -1 at the start; with DB_UPDATE_COMPLETE it is the final result code.
	 */
	public interface OnDBUpdateListener
	{
		public void onDBUpdate(int nStatus, int nSubStatus);
	}
	
	private OnDBUpdateListener mOnDBUpdateListener;
	
	public void setOnDBUpdateListener(OnDBUpdateListener listener)
	{
		mOnDBUpdateListener = listener;
	}
	
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds this object, so the
	 * listener is called on that thread rather than on the update thread; that thread must have a
	 * Looper.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
        public void handleMessage(Message msg)
        {
	        switch(msg.what)
	        {
		        case DB_UPDATING:
		        case DB_UPDATE_COMPLETE:
		        {
		        	if(mOnDBUpdateListener != null)
		        	{
		        		mOnDBUpdateListener.onDBUpdate(msg.what, msg.arg1);
		        	}
		        }
		        break;
		        
		        default:
		        	super.handleMessage(msg);
	        }
        }
	};
	
	/**
	 * Called from the update thread; the Handler forwards only what and arg1, so arg2 and obj do
	 * not reach the listener.
	 */
	private void postEventMessage(int what, int arg1, int arg2, Object obj)
	{		
		if(mHandler != null)
		{
			Message m = mHandler.obtainMessage(what, arg1, arg2, obj);
			mHandler.sendMessage(m);
		}
	}
	
	private class UpdateDBThread extends Thread
	{		
		/**
		 * Runs one whole update and returns its result code. The steps are: check space, load the
		 * sync state, sync the five tables, fetch the ranking list when radio changed, build the
		 * working copy, apply the tables and the list, swap the copy in and save the sync file.
		 * Each step that can take long is followed by a check of mbIsUpdating.
		 */
		private int startUpdate()
		{
			int nRes = DB_UPDATE_OK;
			
	    	// The update is refused unless setLVLPassed(true) was called first.
	    	if(!mbLVLPassed)
	    	{
	    		return DB_UPDATE_FAIL_OTHER;
	    	}			
	    		    	
	    	SharedPreferences packagePrefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	    	// The location is read once per run, and mDBDir ends with a slash so that file names
	    	// can be appended to it.
	    	mnDBStorageLocation = packagePrefs.getInt("set_storage_location", 0);
	        if(mnDBStorageLocation == 1)
	            mDBDir = getInternalDBPath(mContext);
	        else
	            mDBDir = "/sdcard/lormedor/";
	    	
	    	// With checks on, the active storage must have 12 MiB free (10 MiB + 2 MiB); with
	    	// checks off, only a mounted card is needed for the external location.
	    	if(Player.mbCheckStorage)
			{
				if(mnDBStorageLocation == 1)
    			{
    				nRes = checkStorageState(false, 0, true, mnMinDBOccupySpace + mnRemainSpace);
    			}
    			else
    			{
    				nRes = checkStorageState(true, mnMinDBOccupySpace + mnRemainSpace, false, 0);
    			}
			}
    		else
    		{		
    			if(mnDBStorageLocation != 1 && !PlayerDBOperate.isExternalStorageMounted())
    			{
    				return DB_UPDATE_FAIL_NO_SDCARD;
    			}
    		}
	    		    	
	    	if(nRes != DB_UPDATE_OK)
	    		return nRes;
	    	
	    	// With no database present, the sync file is deleted, so getSyncDate gives 0 and
	    	// LoadSyncDate starts from the default since-times, which makes this a full download.
	    	if(!isDBExist(mContext))	//沒有資料庫時就，刪除顯示更新日期的檔案
	    	{
	    		String fname = getSyncFileName(mContext);
		        File fSync = new File(fname);
		        if(fSync != null && fSync.exists())
		        	fSync.delete();
	    	}
	    	 
	    	LoadSyncDate();
	    		    	
	    	nRes = SyncDB();	//checking database file
	    	if(nRes != DB_UPDATE_OK)
	    		return nRes;
	    	
	    	if(mbIsUpdating == false)
			{
				return DB_UPDATE_FAIL_OTHER;
			}
	    		    	
	    	// The ranking list is downloaded only when the radio payload carries changes.
	    	boolean bNeedUpdateRadio = isDBNeedUpdate(true);
	    	
	    	postEventMessage(DB_UPDATING, DB_UPDATING_LOAD_TOPN, 0, null);
	    	nRes = LoadTop(bNeedUpdateRadio);	//checking data
	    	if(nRes != DB_UPDATE_OK)
	    		return nRes;
	    	
	    	if(mbIsUpdating == false)
			{
				return DB_UPDATE_FAIL_OTHER;
			}
	    	    	
	    	boolean bNeedUpdateDB = isDBNeedUpdate(false);
	    	boolean bNeedUpdateTopn = IsNeedUpdateTopn();
	    	
	        // Nothing to apply means success without creating the working copy or touching the
	        // live file.
	        if(!bNeedUpdateDB && !bNeedUpdateTopn)
	    	    return DB_UPDATE_OK;
	        
	        nRes = createUpdateDatabase();
    		if(nRes != DB_UPDATE_OK)
    		{   		    
    		    return nRes;
    		}

    		if(mbIsUpdating == false)
			{
				return DB_UPDATE_FAIL_OTHER;
			}
    		
    		// Cleared here so that only statements run in this pass count towards the swap.
    		mbDBChanged = false;
    		boolean bDBExcludeTopnChanged = false;
        
    		if(bNeedUpdateDB)
    		{
    			   nRes = updateDatabase();
    		    if(nRes != DB_UPDATE_OK)
    		    {   		    
    			return nRes;
    		    }
    		
    		    if(mbIsUpdating == false)
    		    {
    				return DB_UPDATE_FAIL_OTHER;
    			}
    		
    			// Captured before updateTopn may also set mbDBChanged, so that it tells whether a
    			// table other than the ranking list changed.
    			bDBExcludeTopnChanged = mbDBChanged;
    	    }
    	
    	    if(bNeedUpdateTopn)
    	    {
    		    postEventMessage(DB_UPDATING, DB_UPDATING_UPDATE_TOPN, 0, null);
    		    nRes = updateTopn();
    		    if(nRes != DB_UPDATE_OK)
    		    {
    			    return nRes;
    		    }
    	    }
		
	    	if(mbIsUpdating == false)
		    {
    			return DB_UPDATE_FAIL_OTHER;
    		}
	    	
	    	// With no statement run, the live file is left alone and the working copy is removed
	    	// by deleteTempFiles in run().
	    	if(!mbDBChanged)	// 大全更新版本與資料庫版本都相同(沒更新過) || 資料庫無重大改變
			{
	    		return DB_UPDATE_OK;
			}
	    	
    		if(updateDatabaseFromTempDatabase() == false)
    		{
    			return DB_UPDATE_FAIL_OTHER;
    		}
    		
    		Context context = mContext;
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            // Both the SharedPreferences instance and the editor come from the same preference
            // file named after the package.
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();            
            boolean bHasEverGotDB = prefs.getBoolean("got database", false);
            boolean bPrefChange = false;
            
        	if(!bHasEverGotDB)
        	{
        		bHasEverGotDB = true;
            	
            	editor.putBoolean("got database", bHasEverGotDB);
        		bPrefChange = true;
        	}
        	
            if(bPrefChange)
        	{
            	editor.commit();
        	}
            
            // The sync file is written only when a table other than the ranking list changed, so
            // the stored since-times advance together with the live database.
            if(bDBExcludeTopnChanged)
            {
	    		SaveSyncDate();
            }
    		
	    	nRes = DB_UPDATE_OK;
			
			return nRes;
		}
		
		@Override
		public void run()
		{
			// 程式開始執行時 , 先刪除殘留又沒更新完成的檔案
        	deleteTempFiles();
        			
        	// Files left by an earlier, unfinished run are deleted first, so later existence and
        	// size checks only see files from this run.
        	int nRes = startUpdate();
        			
        	// The thread reference and flag are cleared before completion is posted, so a listener
        	// that calls update() in response starts a new thread.
        	mUpdateDBThread = null;
        	mbIsUpdating = false;
       		
        	postEventMessage(DB_UPDATE_COMPLETE, nRes, 0, 0);
                
            // 執行完更新後 , 刪除殘留又沒更新完成的檔案
            deleteTempFiles();
		}
	}
    
}
