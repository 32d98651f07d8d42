/*
 * Runs radio playback as a bound and started Android service and handles everything that reacts to
 * it. It drives PlayerOperate and keeps the current station: id, name, URL and the URL's parse and
 * encrypt flags. It pushes status out as permission-guarded broadcasts to the bound screens, and
 * also to home-screen widgets and a foreground notification. Commands arrive through the IService
 * binder, start intents and a broadcast receiver, and most become messages on mHandler, so
 * playback, timers and state changes run one at a time on the main thread. Delayed messages
 * implement the sleep timer, schedule play, auto reconnect, listen logging, licensing retries and
 * periodic station-database updates. Callbacks from the player, database updater, license checker
 * and phone state feed back into the same handler and fields.
 */
package lormedor.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import lormedor.player.common.DB;
import lormedor.player.common.PlayerNetwork;
import lormedor.player.schedulePlay.SchedulePlayReceiver;

public class PlayerControlMusicService extends Service {

	private Context mContext = null;
	
	/**
	 * Set in onBind and onRebind and cleared in onUnbind according to the binding intent's action;
	 * updateUI sends only while either screen is bound, and updateNowPlayInfo, updateSpStatus and
	 * updateNowPlayVolume need the main one.
	 */
	private boolean mbMainBinded = false;
	private boolean mbLaunchBinded = false;
	private MyPhoneStateListener mMyPhoneStateListener = null;
	/**
	 * False while a call is ringing or off hook; auto reconnect attempts are neither scheduled nor
	 * run until it is true again.
	 */
	private boolean mbCallIdle = true;
	private PlayerOperate mPlayerOperate = null;
	private PlayerMymediaU mPlayerMymediaU = null;
	/**
	 * Current station; 0 means none is selected, and listen history and listen logs are only
	 * written for a nonzero id. playNewStation, initWidget and deinitWidgetBeforeExitAP are where
	 * it changes.
	 */
	private int mnRadId = 0;
	private int mnSubId = 0;
	private String msRadName = null;    
	private boolean mbEncrypted = true; 	    //control can encrypt the url or not
	private boolean mbURLParse = false;	    	//control can parse the url or not
	/**
	 * URL handed to startPlayer on each PLAY_START; setPlayPath keeps it together with the two
	 * flags above.
	 */
	private String mPlayPath = null;
	/**
	 * Station id whose logo mBmpSmallStationLogo belongs to, 0 when cleared; updateWidget compares
	 * it with mnRadId to decide whether a reload is due.
	 */
	private int mnStationLogoRadId = 0;
	private PlayerFavorite mFavorite = null;
	private PlayerWidgetData mWidgetData = null;
	/**
	 * Logo URLs are this prefix followed by the station id and .png, or by default.png.
	 */
	private final String msLogoURLPrefix = "http://data2.stationlogos.example/logo/radio_small/"; 
	private Bitmap mBmpSmallStationLogo = null; 
	/**
	 * Private handler codes: the first triggers loadStationLogo, the second redraws the widget
	 * with whatever logo is stored.
	 */
	private final int MSG_LOAD_WIDGET_STATION_LOGO = 112;
	private final int MSG_UPDATE_WIDGET_STATION_LOGO = 113;
	
	/**
	 * A new logo is loaded 2 s after updateWidget asks, and playNextStation starts playback 1 s
	 * after a switch, so quick repeated switches collapse into one load and one start.
	 */
	private final int WIDGET_DELAY_LOAD_LOGO_TIME = 2000; 
	private final int WIDGET_DELAY_PLAY_TIME = 1000; 
	
	private PlayerListenHistory mListenHistory = null;
	private PlayerDBOperate mDBUpdate = null;
	private boolean mbWaitForPlayingToAutoUpdateDB = false;  //for execute db update after playing success
	private int nDBUpdateRes = 0; //for record db update result
	/**
	 * Auto update runs 5 minutes after start-up, a settings change or a failed update, and 24
	 * hours after a successful one.
	 */
	private final int DB_UPDATE_DELAY_FIVE_MIN = 1000 * 60 * 5;
	private final int DB_UPDATE_DELAY_ONE_DAY = 1000 * 60 * 60 * 24;
	/**
	 * Set while a MoveDBThread rewrites the station list, so a second move request reports failure
	 * instead of running at the same time.
	 */
	private boolean mbMovingDB = false;
	/**
	 * Set when an auto update found the license check not yet passed; a passing licensing result
	 * then posts message 11.
	 */
	private boolean mbWaitForLicensingToUpdateDB = false;
	
	/**
	 * The first license check runs 1 minute after onCreate; a result of 1 with detail 1 while the
	 * database needs no update re-checks every 15 minutes.
	 */
	private final int LICENSING_DELAY_ON_CREATE = 1000 * 60 * 1;
	private final int LICENSING_DELAY = 1000 * 60 * 15;
	private PlayerLicenseCheck mLicenseCheck = null;
	private int mnLicensingRes = 0;
	private int mnLicensingErrorCode = 0;
	
	/**
	 * The start time is taken at each PLAY_START and the end time when the delayed
	 * LISTEN_LOG_START fires, both in the encoded form from getListenLogTime.
	 */
	private String msListenLogStartTime = null;
	private String msListenLogEndTime = null;
	private int mnPlayFrom = Player.PLAY_FROM_RADIO;
	/**
	 * Becomes true once the player reports buffering and is sent with the listen log; each
	 * PLAY_START resets it.
	 */
	private boolean mbPlayResult = false;
    private final int LISTEN_LOG_DELAY_ONE_MIN = 1000 * 60 * 1; //delay 1 mins
	
	/**
	 * Last sleep timer phase sent to the now-playing screen, resent on NOWPLAY_UPDATE_REQ.
	 */
	private int mnSleepTimerPhrase = Player.SLEEP_TIMER_PHASE_END;
	private long mlSleepTime = 0;
	/**
	 * The three fractions add up to the whole sleep time: phase one lasts 60 %, phase two 30 % and
	 * phase three 10 %, each phase message scheduling the next.
	 */
	private final float mfSleepTime_Percent_One = (float) 0.60;
	private final float mfSleepTime_Percent_Two = (float) 0.30;
	private final float mfSleepTime_Percent_Three = (float) 0.10;
	
	/**
	 * User setting from the auto_reconnect preference; mbAutoReconnect is the active state, and
	 * schedule play can reconnect even when the setting is off.
	 */
	private boolean mbAutoReconnectSetting = true;
	private boolean mbAutoReconnect = false;
	/**
	 * While reconnecting, attempts are retried every 5 seconds and the whole reconnect window is
	 * closed after 3 minutes by AUTO_RECONNECT_TIMEOUT.
	 */
	private final int mnAutoReconnectInterval = 1000 * 5;
	private final int mnAutoReconnectTime = 1000 * 60 * 3;
	
	/**
	 * Bluetooth actions and extras are matched by their string values. The adapter's missing-state
	 * default is Integer.MIN_VALUE, so it never equals the turning-off state.
	 */
	private final String msBTActionStateChanged = "android.bluetooth.adapter.action.STATE_CHANGED";
	private final String msBTState = "android.bluetooth.adapter.extra.STATE";
	private final int mnBTStateTurningOff = 13;
	private final int mnBTStateError = Integer.MIN_VALUE; 
	private final String msBTActionA2DPStateChanged = "android.bluetooth.a2dp.action.SINK_STATE_CHANGED";
	private final String msBTA2DPState = "android.bluetooth.a2dp.extra.SINK_STATE";
	private final int mnBTA2DPStateDisconnected = 0;
	private final int mnBTA2DPStateConnecting = 1;
	private final int mnBTA2DPStateConnected = 2;	
	/**
	 * Last A2DP sink state seen, starting as disconnected; it decides whether the adapter turning
	 * off or a headset disconnect stops playback.
	 */
	private int mnBTA2DPState = mnBTA2DPStateDisconnected; 
	private final String msBTActionHeadsetStateChanged = "android.bluetooth.headset.action.STATE_CHANGED";
	private final String msBTHeadsetState = "android.bluetooth.headset.extra.STATE";
	private final int mnBTHeadsetStateError = -1;
	private final int mnBTHeadsetStateDisconncted = 0;
	
	/**
	 * mbSPExecuting marks a running schedule play, and mbAutoReconnectForSp keeps it reconnecting
	 * regardless of the user setting. mbSPAutoReconnectSystemAlarm means reconnecting has switched
	 * to the alarm sound, and mbSPPlaySystemAlarm means that sound is playing. cancelSchedulePlay
	 * clears all four.
	 */
	private boolean mbSPExecuting = false;
	private boolean mbAutoReconnectForSp = false;
	private boolean mbSPPlaySystemAlarm = false; 
	private boolean mbSPAutoReconnectSystemAlarm = false; 
	/**
	 * After 2 minutes of schedule play without a station playing, reconnect falls back to the
	 * alarm sound; the screen wake lock for a schedule play is requested for 5 minutes.
	 */
	private final int mnSPAutoReconnectStationTime = 1000 * 60 * 2;
	private final int mnSPScreenLightWakeLockTime = 1000 * 60 * 5;
	/**
	 * Lets status callbacks avoid reposting the preparing notification and lets cancelSchedulePlay
	 * refresh a notification that is up.
	 */
	private boolean mbNotifShowing = false;
	
	/**
	 * Database handles used only by the PLAY_SP_START lookup; closeDatabase closes the cursor and
	 * the database and clears both fields.
	 */
	private DB mDB = null;
	private SQLiteDatabase mDatabase = null;
	private Cursor mCursor = null;
	
	/**
	 * Binder handed to every client in onBind; each call is forwarded to the matching private
	 * method of the service.
	 */
	private IService.Stub mBinder = new IService.Stub()
	{
		private PlayerControlMusicService mService = PlayerControlMusicService.this;
		@Override
		public int getWidgetNo() throws RemoteException 
		{
			return mService.getWidgetNo();
		}
		@Override
		public String getRadName() throws RemoteException
		{
			return mService.getRadName();
		}
		@Override
		public Bitmap getSmallStationLogo() throws RemoteException 
		{
			return mService.getSmallStationLogo();
		}
		@Override
		public boolean playMusic() throws RemoteException 
		{ 
			return mService.playMusic();
		} 
		
		@Override
		public boolean playNext(boolean bLoop, boolean bFromCur) throws RemoteException
		{
			return mService.playNext(bLoop, bFromCur);
		}
		
		@Override
		public boolean stopMusic() throws RemoteException 
		{
			return mService.stopMusic();
		}
		
		@Override
		public boolean exitMusic() throws RemoteException
		{
			return mService.exitMusic();
		}
		
		@Override
		public int getPlayStatus() throws RemoteException 
		{
			return mService.getPlayStatus();
		}
		
		@Override
		public boolean isSP() throws RemoteException 
		{
			return mService.isSP();
		}
		@Override
		public boolean isConnecting() throws RemoteException 
		{
			return mService.isConnecting();
		}
		
		@Override
		public boolean isPlaying() throws RemoteException 
		{
			return mService.isPlaying();
		}
		
		@Override
		public String getPlayPath() throws RemoteException
		{
			return mService.getPlayPath();
		}
		
		@Override
		public boolean isDBUpdating() throws RemoteException
		{
			return mService.isDBUpdating();
		}
		
		@Override
		public boolean getLVLPassed() throws RemoteException
		{
			return mService.getLVLPassed();
		}
		
		@Override
		public boolean isMainBinded() throws RemoteException
		{
			return mService.isMainBinded();
		}
		
		@Override
		public int getLicensingRes() throws RemoteException
		{
			return mService.getLicensingRes();
		}
		
		@Override
		public int getLicensingErrorCode() throws RemoteException
		{
			return mService.getLicensingErrorCode();
		}
		
		@Override
		public int getLastVerifyResponse() throws RemoteException
		{
			return mService.getLastVerifyResponse();
		}
		
		@Override
		public void licensing() throws RemoteException
		{
			mService.licensing();
		}
		
		@Override
		public boolean findInFavorite(int nRadId, int nGenId, int nLocId, String sProvId, String sCityId)
				throws RemoteException
		{
			return mService.findInFavorite(nRadId, nGenId, nLocId, sProvId, sCityId);
		}
		
		@Override
		public boolean addStationToFavorite(int nRad_id, int nSub_id, String sRad_Name, long lTime, int nSequence)
				throws RemoteException
		{
			return mService.addStationToFavorite(nRad_id, nSub_id, sRad_Name, lTime, nSequence);
		}
		
		@Override
		public boolean addLocationToFavorite(int nLoc_id, String sProv_id, String sCity_id, long lTime, int nSequence)
				throws RemoteException
		{
			return mService.addLocationToFavorite(nLoc_id, sProv_id, sCity_id, lTime, nSequence);
		}
		
		@Override
		public boolean addGenreToFavorite(int Gen_id, long lTime, int nSequence) throws RemoteException
		{
			return mService.addGenreToFavorite(Gen_id, lTime, nSequence);
		}
		
		@Override
		public boolean deleteStationFromFavorite(int nRad_id, int nSub_id, String sRad_Name) throws RemoteException
		{
			return mService.deleteStationFromFavorite(nRad_id, nSub_id, sRad_Name);
		}
		
		@Override
		public boolean deleteLocationFromFavorite(int nLoc_id, String sProv_id, String sCity_id) throws RemoteException
		{
			return mService.deleteLocationFromFavorite(nLoc_id, sProv_id, sCity_id);
		}
		
		@Override
		public boolean deleteGenreFromFavorite(int nGen_id) throws RemoteException
		{
			return mService.deleteGenreFromFavorite(nGen_id);
		}
		
		@Override
		public boolean addToWidgetPresets(int nIndex, int nRadId, String sName, String sURL) throws RemoteException
		{
			return mService.addToWidgetPresets(nIndex, nRadId, sName, sURL);
		}
		
		@Override
		public void deinitWidgetBeforeExitAP(boolean bDeinitWidget) throws RemoteException
		{
			mService.deinitWidgetBeforeExitAP(bDeinitWidget);
		}
		
		@Override
		public boolean deleteAllMymediaUWidgetPresets() throws RemoteException
		{
			return mService.deleteAllMymediaUWidgetPresets();
		}
		
		@Override
		public boolean deleteFromWidgetPresets(int nRadId) throws RemoteException
		{
			return mService.deleteFromWidgetPresets(nRadId);
		}
		
		@Override
        public boolean deleteMultiFromWidgetPresets(String sRadIds) throws RemoteException
        {
            // Ids arrive as one comma-separated string; an entry that does not parse stays 0,
            // which deleteFromWidgetPresets(int[]) skips. For example "12,x,-3" becomes {12, 0,
            // -3}, while a null or empty string passes null and returns true.
            int [] nRadIds = null;
            String [] sRadIdArray = null;
            if(sRadIds != null && sRadIds.length() > 0)
                sRadIdArray = sRadIds.split(","); 
            if(sRadIdArray != null)
            {
                int nLen = sRadIdArray.length;
                if(nLen > 0)
                {
                    nRadIds = new int[nLen];
                    for(int i = 0; i < nLen; i++)
                    {
                        try
                        {
                            nRadIds[i] = Integer.valueOf(sRadIdArray[i]);
                        }
                        catch(NumberFormatException E)
                        {                            
                        }
                    }
                }
            }
            return mService.deleteFromWidgetPresets(nRadIds);
        }
		
		@Override
		public boolean moveWidgetPreset(int nIndexOne, int nIndexTwo) throws RemoteException
		{
			return mService.moveWidgetPreset(nIndexOne, nIndexTwo);
		}
		
		@Override
		public void onPrepareAPExit() throws RemoteException
		{
			mService.onPrepareAPExit();
		}
		
		@Override
		public void stopSelf() throws RemoteException 
		{
			// Asks the framework to stop the service, then posts EXIT_SERVICE, whose handler ends
			// the whole process once the queue reaches it.
			mService.stopSelf();	
			
			if(Build.VERSION.SDK.equals("1") || Build.VERSION.SDK.equals("2") || Build.VERSION.SDK.equals("3") || Build.VERSION.SDK.equals("4") ||
					   Build.VERSION.SDK.equals("5") || Build.VERSION.SDK.equals("6") || Build.VERSION.SDK.equals("7"))
			{	
				if (mHandler != null)
					mHandler.sendEmptyMessage(Player.EXIT_SERVICE);
			}
			else
			{
				if (mHandler != null)							
					mHandler.sendEmptyMessage(Player.EXIT_SERVICE);
			}
		}
    };
    
    /**
     * Parameter types for looking up startForeground(int, Notification) and
     * stopForeground(boolean) by reflection in onCreate; if either is missing, both stay null and
     * the foreground helpers do nothing.
     */
    private static final Class[] mStartForegroundSignature = new Class[] {
		int.class, Notification.class};
    private static final Class[] mStopForegroundSignature = new Class[] {
		boolean.class};
	
    /**
     * True on SDK levels 1 to 4, where the notification is posted and cancelled directly through
     * mNM instead of the reflected calls.
     */
    private boolean mbOldAPI = false;	    	
    private NotificationManager mNM = null;
    private Method mStartForeground = null;
    private Method mStopForeground = null;
    /**
     * The same argument arrays are refilled for every reflected call.
     */
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    
    /**
     * One Intent and one Bundle are reused for every broadcast; initBroadCastIntent strips their
     * previous content before each send.
     */
    private Intent mIntent = null;
    private Bundle mBundle = null;
    /**
     * Artist and song title go into the now-playing broadcast only when non-null.
     */
    private String msMeta_Artist = null;       
    private String msMeta_Songtitle   = null;
    private updateLogoTask mUpdateLogoTask = null;
    private CommandReceiver mCmdReceiver = null;
    
    static {
		// Loads the native library when the class is first initialised; if it cannot be loaded,
		// the process exits at once with status 0.
		try  
		{               
			System.loadLibrary("MPlayer");                    
		}
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
			System.exit(0);
		}
    }
    
    /**
     * The next PLAY_START hands all three stored values to PlayerOperate.startPlayer.
     */
    private void setPlayPath(String sURL, boolean bParse, boolean bEncrypted)
	{
		mPlayPath = sURL;
		mbEncrypted = bEncrypted;
		mbURLParse = bParse;
	}
	
	/**
	 * Called from the PLAY_START handler after listen history and widget data have been updated.
	 */
	private boolean playMusic() 
	{
		
		return mPlayerOperate.startPlayer(mPlayPath, mbURLParse, mbEncrypted);
	} 
	private boolean playNext(boolean bLoop, boolean bFromCur)
	{
		return mPlayerOperate.playNext(bLoop, bFromCur);
	}
	
	private boolean stopMusic() 
	{
		
		return mPlayerOperate.stopPlayer();
	}
	
	private boolean exitMusic()
	{
		return mPlayerOperate.exit(); 
	}
	
	private int getPlayStatus() 
	{
		return mPlayerOperate.getPlayStatus();
	}
	
	private boolean isSP()
	{
		return mbSPExecuting;
	}
	
	private boolean isConnecting() 
	{
		return mPlayerOperate.isConnecting();
	}
	
	private boolean isPlaying()
	{
		return mPlayerOperate.isPlaying();
	}

	private String getPlayPath() 
	{
		return mPlayPath;
	}
	
	private boolean isDBUpdating()
	{
		return mDBUpdate.isUpdating();
	}
	
	/**
	 * False while no license checker exists.
	 */
	private boolean getLVLPassed()
	{
		return (mLicenseCheck != null) ? mLicenseCheck.getLVLPassed() : false;
	}
	
	private boolean isMainBinded()
	{
		return mbMainBinded;
	}
	
	/**
	 * True only while a schedule play runs and the alarm sound, not a station, is playing; then
	 * the station name, logo and widget number are hidden and buffering reads 100.
	 */
	private boolean isSPPlaySystemAlarm()
	{
		return mbSPExecuting & mbSPPlaySystemAlarm;
	}
	
	private int getLicensingRes()
	{
		return mnLicensingRes;
	}
	
	private int getLicensingErrorCode()
	{
		return mnLicensingErrorCode;
	}
	
	private int getLastVerifyResponse()
	{
		// -1 when no license checker exists.
		return (mLicenseCheck != null) ? mLicenseCheck.getLastVerifyResponse() : -1;
	}
	
	/**
	 * Removes any pending delayed check (message 15) first, so a direct call and a scheduled one
	 * do not both run.
	 */
	private void licensing()
	{
		if (mLicenseCheck != null)
		{				
			mHandler.removeMessages(15);
			mLicenseCheck.licensing();
		}
	}
	
	/**
	 * Preset number of the current station, or 0 when the widget data holds another station or the
	 * alarm sound plays.
	 */
	private int getWidgetNo()
	{
		return (!isSPPlaySystemAlarm() && mWidgetData.getRadId() == mnRadId)? mWidgetData.getNo() : 0;
	}
	
	private String getRadName()
	{
		return (isSPPlaySystemAlarm()) ? getString(R.string.alarm_clock) : msRadName;
	}
	
	private Bitmap getSmallStationLogo()
	{
		return (isSPPlaySystemAlarm()) ? null : mBmpSmallStationLogo;
	}
	
	private int getBufferingPercent()
	{
		return ((isSPPlaySystemAlarm() && getPlayStatus() == Player.PLAYSTATE_PLAYING)? 100 : mPlayerOperate.getBufferingPercent());
	}
	
	/**
	 * Queues one DB_AUTO_UPDATE five minutes ahead when the autoupdate preference (default true)
	 * is on, no update runs, and neither DB_UPDATE nor DB_AUTO_UPDATE is queued, so repeated calls
	 * never stack messages. Returns whether it queued one.
	 */
	private boolean checkDBAutoUpdate()
	{
		boolean bResult = true;
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        boolean bAutoUpdate = prefs.getBoolean("autoupdate", true);
        if (bAutoUpdate && !mDBUpdate.isUpdating() && !mHandler.hasMessages(Player.DB_UPDATE) && !mHandler.hasMessages(Player.DB_AUTO_UPDATE))
        {
        	int nDelayTime = DB_UPDATE_DELAY_FIVE_MIN; //delay 5 mins
        	mHandler.sendEmptyMessageDelayed(Player.DB_AUTO_UPDATE, nDelayTime);
		}
		else
			bResult = false;
        
        return bResult;
	}
	
	/**
	 * Reloads the auto_reconnect preference (default true) into mbAutoReconnectSetting and returns
	 * it.
	 */
	private boolean checkAutoReconnect()
	{
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        mbAutoReconnectSetting = prefs.getBoolean("auto_reconnect", true);
        
        return mbAutoReconnectSetting;
	}
	
	private void checkSetting()
	{
		checkDBAutoUpdate();
	}
	
	/**
	 * The binding action tells which screen bound; any other action still gets the binder but sets
	 * no flag.
	 */
	@Override
	public IBinder onBind(Intent intent)  
	{
		if (intent.getAction().equalsIgnoreCase("lormedor.player.CUSTOM_MAIN_START_SERVICE"))
			mbMainBinded = true;
		else if (intent.getAction().equalsIgnoreCase("lormedor.player.CUSTOM_LAUNCH_START_SERVICE"))
			mbLaunchBinded = true;
		
		return mBinder;
	}
	
	/**
	 * Returning true makes the framework call onRebind instead of onBind when a client binds
	 * again, so the flags are set there too.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		if (intent.getAction().equalsIgnoreCase("lormedor.player.CUSTOM_MAIN_START_SERVICE"))
			mbMainBinded = false;
		else if (intent.getAction().equalsIgnoreCase("lormedor.player.CUSTOM_LAUNCH_START_SERVICE"))
			mbLaunchBinded = false;
		
		return true;
	}
	
	@Override
	public void onRebind(Intent intent)
	{
		if (intent.getAction().equalsIgnoreCase("lormedor.player.CUSTOM_MAIN_START_SERVICE"))
			mbMainBinded = true;
		else if (intent.getAction().equalsIgnoreCase("lormedor.player.CUSTOM_LAUNCH_START_SERVICE"))
			mbLaunchBinded = true;
	}
	
	/**
	 * Builds the helpers and wires their listeners before anything uses them; mListenHistory must
	 * exist before initWidget, because PlayerWidgetData is built with it. It ends by loading
	 * preferences, queuing the first license check and arming the schedule-play alarm through
	 * SchedulePlayReceiver.
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		mContext = this;
		
		mDB = new DB(this);
		
		int nVersionCode = 0;
		try
		{
			// The version code falls back to 0 when the package lookup fails; it goes to native
			// code, PlayerMymediaU and PlayerDBOperate.
			nVersionCode = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{          
		}
		
		try
		{
			PlayerJNI.setVersionCode(nVersionCode);
		}
		catch (UnsatisfiedLinkError e) {e.printStackTrace();}
		
		// Removes any leftover notification before the rest of the service state is set up.
		cancelNotification();
		
		mCmdReceiver = new CommandReceiver();  
        IntentFilter filter = new IntentFilter(); 
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(msBTActionStateChanged);
        filter.addAction(msBTActionA2DPStateChanged);
        filter.addAction(msBTActionHeadsetStateChanged);
        // Headset and Bluetooth system broadcasts are registered without a permission; the app's
        // own command action requires Player.msPermission_Broadcast from its sender.
        registerReceiver(mCmdReceiver,filter);
        registerReceiver(mCmdReceiver, new IntentFilter("lormedor.player.to_service"), Player.msPermission_Broadcast, null);
        
        if (mMyPhoneStateListener == null)
		{
        	mMyPhoneStateListener = new MyPhoneStateListener();  
        	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	        telephonyManager.listen(mMyPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE); 
		}
        
        if (mPlayerOperate == null)
        	mPlayerOperate = new PlayerOperate(); 
        
        if (mPlayerMymediaU == null)
        	mPlayerMymediaU = new PlayerMymediaU(mContext, nVersionCode); 
		
        MyOnMymediaUListener MymediaUListener = new MyOnMymediaUListener(); 
		mPlayerMymediaU.setOnMymediaUListener(MymediaUListener);
        MyOnErrorListener ErrorListener = new MyOnErrorListener(); 
        mPlayerOperate.setOnErrorListener(ErrorListener);
        MyOnStatusUpdateListener StatusUpdateListener = new MyOnStatusUpdateListener(); 
        mPlayerOperate.setOnStatusUpdateListener(StatusUpdateListener);
        MyBufferingUpdateListener BufferingUpdateListener = new MyBufferingUpdateListener(); 
        mPlayerOperate.setOnBufferingUpdateListener(BufferingUpdateListener);
        MyOnCompleteListener CompleteListener = new MyOnCompleteListener(); 
        mPlayerOperate.setOnCompletionListener(CompleteListener);
        mPlayerOperate.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        
        if (mDBUpdate == null)
        	mDBUpdate = new PlayerDBOperate(mContext);
        
        MyOnDBUpdateListener DBUpdateListener = new MyOnDBUpdateListener(); 
        mDBUpdate.setOnDBUpdateListener(DBUpdateListener);
        // Temporary files are deleted before any update can be queued.
        mDBUpdate.deleteTempFiles();
        
        if (mLicenseCheck == null)
        	mLicenseCheck = new PlayerLicenseCheck(mContext); 
        
        MyOnLicenseCheckListener LicenseCheckListener = new MyOnLicenseCheckListener(); 
        mLicenseCheck.setOnLicenseCheckListener(LicenseCheckListener);
                
		mDBUpdate.setVersionCode(nVersionCode);
		
		// The SDK level is read from the Build.VERSION.SDK string; any value other than 1 to 4
		// uses the reflected foreground API.
		if(Build.VERSION.SDK.equals("1") || Build.VERSION.SDK.equals("2") || Build.VERSION.SDK.equals("3") || Build.VERSION.SDK.equals("4"))
			mbOldAPI = true;
		else
			mbOldAPI = false;
		
		if (mbOldAPI) 
		{
            mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        } 
		else 
		{
            try 
            {
                // Reflection keeps the class loadable where these methods do not exist; on failure
                // both stay null and foreground changes are skipped.
                mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
                mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
            } 
            catch (NoSuchMethodException e)
            {
                mStopForeground = null;
                mStartForeground = null;
            }
        }
		
		mListenHistory = new PlayerListenHistory(mContext); 
		mFavorite = new PlayerFavorite(this);
		// Restores the station saved in the widget data and shows it as stopped, so the widget and
		// a later PLAY intent have a station before anything is played.
		initWidget(true);
		
		checkSetting();
		checkAutoReconnect();
		
		// The first license check is delayed one minute unless it already passed or is already
		// queued.
		if(!getLVLPassed() && !mHandler.hasMessages(15))
			mHandler.sendEmptyMessageDelayed(15, LICENSING_DELAY_ON_CREATE);
		
		if (!isSP())
			cancelNotification();
		
		// Hands this context to SchedulePlayReceiver.setAlarm on every service creation.
		SchedulePlayReceiver.setAlarm(this, true, true);
	}
	
	/**
	 * On old SDKs the notification is simply posted; otherwise the reflected startForeground call
	 * both shows it and marks the service foreground. Any reflection failure is ignored and leaves
	 * no notification.
	 */
	void startForegroundCompat(int id, Notification notification)
	{
		if(mbOldAPI)
		{
			mNM.notify(id, notification);
		}
		else
		{
			if(mStartForeground != null)
			{
				mStartForegroundArgs[0] = Integer.valueOf(id);
		        mStartForegroundArgs[1] = notification;
		        try 
		        {
		        	mStartForeground.invoke(this, mStartForegroundArgs);
		        }
		        catch (NullPointerException e) { } 
		        catch (IllegalArgumentException e) { } 
		        catch (InvocationTargetException e) { } 
		        catch (IllegalAccessException e) { }
		        
			}
		}
	}
	
	/**
	 * Counterpart of startForegroundCompat: cancels the notification on old SDKs, otherwise calls
	 * stopForeground(true), which also removes it.
	 */
	void stopForegroundCompat(int id) 
	{
		if(mbOldAPI)
		{
			mNM.cancel(id);
		}
		else
		{
			if(mStopForeground != null)
			{
				mStopForegroundArgs[0] = Boolean.TRUE;
		        try 
		        {
		        	mStopForeground.invoke(this, mStopForegroundArgs);
		        }	
		        catch (NullPointerException e) { } 
		        catch (IllegalArgumentException e) { } 
		        catch (InvocationTargetException e) { } 
		        catch (IllegalAccessException e) { }
			}
		}
	}
	
	/**
	 * Runs for each start intent; a null intent only triggers the status broadcasts below.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		String sAction = (intent != null) ? intent.getAction() : null;
		// A stopped player with no schedule play should show no notification.
		if (getPlayStatus() == Player.PLAYSTATE_STOPPED && !isSP())
			cancelNotification();
		
		// Both the play status and the database status go to the bound screens under the same
		// extra name.
		updateUI("lormedor.player.status", getPlayStatus());
		updateUI("lormedor.player.status", mDBUpdate.getStatus());
		if(sAction != null)
		{
			// Any media action ends a running schedule play and auto reconnect. Its notification
			// is removed only if nothing plays or the alarm sound plays; otherwise it is redrawn
			// as a plain play notification.
			if(sAction.equals("lormedor.player.INTENT_ACTION_PLAY") || sAction.equals("lormedor.player.INTENT_ACTION_STOP") ||
				sAction.equals("lormedor.player.INTENT_ACTION_PREV") || sAction.equals("lormedor.player.INTENT_ACTION_NEXT") ||
				sAction.equals("lormedor.player.INTENT_ACTION_SCHEDULE_PLAY"))
			{
				cancelSchedulePlay(!isPlaying()||isSPPlaySystemAlarm());
				setAutoReconnect(false);
			}
			
			if(sAction.equals("lormedor.player.INTENT_ACTION_PLAY"))
			{								
				int nStatus = getPlayStatus();
				// Starting happens only from an idle state: the stored path if there is one,
				// otherwise the next widget preset. In an active state the intent only redraws the
				// widget.
				if ((nStatus == Player.PLAYSTATE_STOPPED) || (nStatus == Player.PLAYSTATE_PAUSED) || (nStatus == Player.PLAYSTATE_START_FAIL))
				{
					if (mPlayPath != null)
					{
						if (mbMainBinded)
						{
							updateUI("lormedor.player.Widget_OnPlay", 1);
						}
						mHandler.sendEmptyMessage(Player.PLAY_START);
					}
					else
					{	
						mHandler.sendEmptyMessage(Player.PLAY_START_NEXT); 
					}
				}
				else
				{
					updateWidget(nStatus, getBufferingPercent());
				}
			}
			else if(sAction.equals("lormedor.player.INTENT_ACTION_STOP"))
			{
				int nStatus = getPlayStatus();
				// Stopping is needed only from an active state and also cancels the sleep timer;
				// an idle player just gets its widget redrawn.
				if ((nStatus == Player.PLAYSTATE_STOPPED) || (nStatus == Player.PLAYSTATE_PAUSED) || (nStatus == Player.PLAYSTATE_START_FAIL))
				{
					updateWidget(nStatus, getBufferingPercent());
				}
				else
				{
					cancelSleepTimer();
					mHandler.sendEmptyMessage(Player.PLAY_STOP);
				}
			}
			else if(sAction.equals("lormedor.player.INTENT_ACTION_PREV"))
			{
				mHandler.sendEmptyMessage(Player.PLAY_START_PREV);
			}
			else if(sAction.equals("lormedor.player.INTENT_ACTION_NEXT"))
			{
				mHandler.sendEmptyMessage(Player.PLAY_START_NEXT);
			}
			else if(sAction.equals("lormedor.player.INTENT_ACTION_SCHEDULE_PLAY"))
			{
				// The screen wake lock is released and requested again, so each schedule play
				// starts its own 5-minute hold.
				SchedulePlayReceiver.releaseScreenLightWakeLock();
				SchedulePlayReceiver.acquireScreenLightWakeLock(this, mnSPScreenLightWakeLockTime);
				mHandler.sendEmptyMessage(Player.PLAY_SP_START);
			}
		}
	}
	
	/**
	 * Runs the same teardown as message 1001, then the license checker's onDestroy.
	 */
	@Override
	public void onDestroy() 
	{  
		prepareAPExit();
		super.onDestroy();
		
		mLicenseCheck.onDestroy();
	}
	
	/**
	 * Tears down in an order that leaves no callbacks behind: foreground state, phone listener and
	 * receiver first, then the database update, queued messages, playback, reconnect, widget and
	 * schedule play. It can run twice, through message 1001 and then onDestroy. The receiver is
	 * unregistered once, because the field is cleared after success, and an
	 * IllegalArgumentException from unregistering is ignored.
	 */
	private void prepareAPExit()
	{
		stopForegroundCompat(R.string.play_background_notification);
		if (mMyPhoneStateListener != null)
			((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(mMyPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		mMyPhoneStateListener = null;
		if (mCmdReceiver != null)
		{
			try
			{
				unregisterReceiver(mCmdReceiver);
				mCmdReceiver = null;
			}
			catch (IllegalArgumentException e) { }
		}
		
		mDBUpdate.stop();
		// Queued starts and the pending listen log are dropped, so nothing restarts playback or
		// sends a log after the stop below.
		mHandler.removeMessages(Player.PLAY_START);
        mHandler.removeMessages(Player.LISTEN_LOG_START);
        
		stopMusic(); 
		setAutoReconnect(false);
		deinitWidgetBeforeExitAP(true);
		cancelSchedulePlay(true);
	}
	
	/**
	 * Posts message 1001 so prepareAPExit runs on the handler thread instead of inside the binder
	 * call.
	 */
	private void onPrepareAPExit()
	{
		mHandler.sendEmptyMessage(1001);				
	}
	
	/**
	 * First saves the current station to listen history. With bDeinitWidget, the station is kept
	 * when the latest history entry has the same name, and the widget is only redrawn as stopped
	 * if needed. Otherwise the current station, its logo and the widget data are cleared and the
	 * widget shows stopped.
	 */
	private void deinitWidgetBeforeExitAP(boolean bDeinitWidget)
   	{
		if (mnRadId != 0)
		{
			mListenHistory.writeListenHistory(mnRadId, msRadName, mPlayPath);
		}
		
   		if (bDeinitWidget)
   		{
	   		PlayerListenHistory.ListenHistory lh = mListenHistory.getListenHistory();
	   		if (lh != null && lh.msRadName != null && lh.msRadName.equals(msRadName))
	   		{
	   			if (getPlayStatus() != Player.PLAYSTATE_STOPPED)
	   				updateWidget(Player.PLAYSTATE_STOPPED, getBufferingPercent());
	   		}
	   		else
	   		{
	   			mnRadId = 0;
		    	msRadName = null;
		    	mPlayPath = null;
		    	if (mBmpSmallStationLogo != null)
		    		mBmpSmallStationLogo = null;
		    	mWidgetData.deinit();
		    	updateWidget(Player.PLAYSTATE_STOPPED, getBufferingPercent());
	   		}
   		}
   	}
	
	/**
	 * Enabling takes effect only when the user setting is on or schedule play is reconnecting;
	 * disabling always does, and pending attempts and timeouts are cleared first. Nothing is
	 * scheduled during a call. Example: enabling at time 0 queues the first attempt at 5 s and
	 * AUTO_RECONNECT_TIMEOUT at 180 s, which turns reconnecting off.
	 */
	private void setAutoReconnect(boolean bAutoReconnect)
	{
		if (mbAutoReconnectSetting || !bAutoReconnect || mbAutoReconnectForSp)
		{
			mbAutoReconnect = bAutoReconnect;
	        mHandler.removeMessages(Player.AUTO_RECONNECT_TIMEOUT);	        
	        
			mHandler.removeMessages(Player.AUTO_RECONNECT);			
			if (mbCallIdle && mbAutoReconnect)
			{
				mHandler.sendEmptyMessageDelayed(Player.AUTO_RECONNECT, mnAutoReconnectInterval);
				mHandler.sendEmptyMessageDelayed(Player.AUTO_RECONNECT_TIMEOUT, mnAutoReconnectTime);
			}
		}
	}

	/**
	 * Normally a tap opens PlayerLaunch. While a schedule play prepares or plays the alarm sound,
	 * a tap sends INTENT_ACTION_STOP to this service instead, with a schedule icon. The schedule
	 * marker shows for any schedule play; the second text line (tap to stop, or preparing) shows
	 * only in the stop-on-tap case.
	 */
	protected void showNotification(boolean bSPPreparing) 
	{
		CharSequence message = getRadName();
        int nNotifIconId = R.drawable.icon_play_notification;
        PendingIntent contentIntent = null;
        if (!bSPPreparing && !isSPPlaySystemAlarm())
        {
        	Intent intent = new Intent(this, PlayerLaunch.class);
        	contentIntent = PendingIntent.getActivity(this, 0, intent, 0); 
        }
        else
        {
        	Intent intent = new Intent(this, PlayerControlMusicService.class);
			intent.setAction("lormedor.player.INTENT_ACTION_STOP");
			contentIntent = PendingIntent.getService(this, 0, intent, 0); 
			nNotifIconId = R.drawable.widegt_img_schedule_play; 
        }
        String tickerText = "";
        Notification notif = new Notification(nNotifIconId, tickerText, System.currentTimeMillis());        

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
        int nVisibility = View.GONE;
        if (isSP())
        	nVisibility = View.VISIBLE;
        contentView.setViewVisibility(R.id.notif_sp_icon, nVisibility);  
        contentView.setTextViewText(R.id.notif_title, message);
        if (!bSPPreparing && !isSPPlaySystemAlarm())
        {
        	nVisibility = View.GONE;
        }
        else
        {
        	int nRes = R.string.tap_to_stop;
        	if (bSPPreparing)
        		nRes = R.string.preparing_tap_to_stop;
        	contentView.setTextViewText(R.id.notif_content, mContext.getString(nRes));  
        	nVisibility = View.VISIBLE;
        }
        contentView.setViewVisibility(R.id.notif_content, nVisibility);
        
        notif.contentView = contentView;
        notif.contentIntent = contentIntent;
        
        // The notification id is a string resource id, so stopForegroundCompat cancels the same
        // notification with it.
        startForegroundCompat(R.string.play_background_notification, notif);
        
        mbNotifShowing = true;
    }
            
    protected void cancelNotification() 
    {
    	stopForegroundCompat(R.string.play_background_notification);
        
        mbNotifShowing = false;
    }
    
    /**
     * Removes every extra any updater sets, so a reused intent never carries a stale value
     * alongside a new one; a new extra key used by an updater must be removed here too.
     */
    private void initBroadCastIntent()
    {
    	if(mIntent == null)
    	{
    		mIntent = new Intent();
    	}
    	else
    	{
	    	mIntent.removeExtra("lormedor.player.status");
	    	mIntent.removeExtra("lormedor.player.dboperate.result");
	    	mIntent.removeExtra("lormedor.player.launch.dboperate.updating_status");
	    	mIntent.removeExtra("lormedor.player.launch.dboperate.result");
	    	mIntent.removeExtra("lormedor.player.player.playinfo");
	    	mIntent.removeExtra("lormedor.player.nowplay.playinfo");
	    	mIntent.removeExtra("lormedor.player.sleeptimer_phrase");
	    	mIntent.removeExtra("lormedor.player.player.mymediau");
	    	mIntent.removeExtra("lormedor.player.Widget_OnPlay");
	    	mIntent.removeExtra("lormedor.player.launch.Lvl_OnComplete");
	    	mIntent.removeExtra("lormedor.player.launch.LvlLog_OnComplete");
	    	mIntent.removeExtra("lormedor.player.player.LvlLog_OnComplete");
	    	mIntent.removeExtra("lormedor.player.UpgradeHint");
	    	mIntent.removeExtra("lormedor.player.sp_status_changed");
	    	mIntent.removeExtra("lormedor.player.volume_changed");
	    	
    	}
    	
    	if(mBundle == null)
    	{
    		mBundle = new Bundle();
    	}
    	else
    	{
    		mBundle.clear();
    	}
    }
    
    /**
     * Sends a single int extra to the activity action, only while a screen is bound.
     */
    private void updateUI(String sExtraDataName, int status)
	{
		if(mbMainBinded || mbLaunchBinded)
		{
			initBroadCastIntent();
			mIntent.setAction("lormedor.player.to_activity");
			mIntent.putExtra(sExtraDataName, status); 
			sendBroadcast(mIntent, Player.msPermission_Broadcast);
		}
	}
	
	/**
	 * Publishes the now-playing state twice from the same intent: first to the activity action
	 * under player.playinfo, then to the now-playing action, where player.playinfo is still
	 * present too. Station ids are included only when a station is selected.
	 */
	private void updateNowPlayInfo(int status, int percent)
	{		
		if(mbMainBinded)
		{
			initBroadCastIntent();
			if (mnRadId != 0)
			{
				mBundle.putInt("rad_id", mnRadId);
				mBundle.putInt("sub_id", mnSubId);
			}
		    
			mBundle.putString("rad_name", msRadName);
			mBundle.putInt("status", status);
			mBundle.putInt("percent", percent);
			mBundle.putBoolean("sp_sysalarm", isSPPlaySystemAlarm()); 
			if(msMeta_Artist != null)
		    {
		    	mBundle.putString("artist", msMeta_Artist);
		    }
		    if(msMeta_Songtitle != null)
		    {
		    	mBundle.putString("songtitle", msMeta_Songtitle);
		    }
		    mIntent.putExtra("lormedor.player.player.playinfo", mBundle);
		    mIntent.setAction("lormedor.player.to_activity");
		    sendBroadcast(mIntent, Player.msPermission_Broadcast);
		    mIntent.putExtra("lormedor.player.nowplay.playinfo", mBundle);
		    mIntent.setAction("lormedor.player.to_nowplay");
		    sendBroadcast(mIntent, Player.msPermission_Broadcast);
		}
	}
	
	/**
	 * The phase is recorded even with no screen bound, so a later NOWPLAY_UPDATE_REQ can resend
	 * it.
	 */
	private void updateNowPlaySleepTimer(int status)
	{
		mnSleepTimerPhrase = status;
		if(mbMainBinded)
		{
			initBroadCastIntent();
		    mIntent.putExtra("lormedor.player.sleeptimer_phrase", status);
		    mIntent.setAction("lormedor.player.to_nowplay");
		    sendBroadcast(mIntent, Player.msPermission_Broadcast);
		}
	}
	
	private void updateNowPlayVolume()
	{
		if(mbMainBinded)
		{
			initBroadCastIntent();
		    mIntent.putExtra("lormedor.player.volume_changed", true);
		    mIntent.setAction("lormedor.player.to_nowplay");
		    sendBroadcast(mIntent, Player.msPermission_Broadcast);
		}
	}
	
	private void updateSpStatus()
	{
		if(mbMainBinded)
		{
			initBroadCastIntent();
		    mIntent.putExtra("lormedor.player.sp_status_changed", true);
		    mIntent.setAction("lormedor.player.to_activity");
		    sendBroadcast(mIntent, Player.msPermission_Broadcast);
		}
	}
	
	/**
	 * Unlike most updaters, this one sends even when no screen is bound.
	 */
	private void updateMymediaU(int status, int nRes, boolean bDeleted)
	{		
		initBroadCastIntent();
		mBundle.putInt("argone", status);
		mBundle.putInt("argtwo", nRes);
		mBundle.putBoolean("argthree", bDeleted);
		mIntent.putExtra("lormedor.player.player.mymediau", mBundle);
	    mIntent.setAction("lormedor.player.to_activity");
		sendBroadcast(mIntent, Player.msPermission_Broadcast);	
	}
	
	/**
	 * Lvl_OnComplete carries the two result codes, and the two LvlLog_OnComplete names carry the
	 * log text; a null name sends nothing.
	 */
	private void updateUIForLicensing(String sExtraDataName, int nArg1, int nArg2, String sLogText)
	{
		initBroadCastIntent();
		if (sExtraDataName != null)
		{
			if ("lormedor.player.launch.Lvl_OnComplete".equals(sExtraDataName))
			{
				mBundle.putInt("argone", nArg1);
				mBundle.putInt("argtwo", nArg2);
			}
			else if ("lormedor.player.launch.LvlLog_OnComplete".equals(sExtraDataName)	||
					 "lormedor.player.player.LvlLog_OnComplete".equals(sExtraDataName))
				mBundle.putString("argthree", sLogText);
			
			mIntent.putExtra(sExtraDataName, mBundle);
		    mIntent.setAction("lormedor.player.to_activity");
			sendBroadcast(mIntent, Player.msPermission_Broadcast);
		}
	}
	
	
	/**
	 * Redraws each widget kind that has instances placed. Only PlayerWidget takes a logo, so only
	 * it can queue a logo load: 2 s later, not when one is queued, and only when the logo's
	 * station differs from the current one and either id is positive. Example: logo id 0 and
	 * current 57 queues a load; 0 and 0 does not.
	 */
	private void updateWidget(int status, int percent)
	{
		boolean bUpdate = false;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
		if(appWidgetManager != null)
		{
			boolean bDisSPIcon = isSP();
			
			ComponentName componentName4x1 = new ComponentName(getPackageName(), PlayerWidget4x1.class.getName());
			int[] nWidgetIds = null;
			if(componentName4x1 != null)
			{
				nWidgetIds = appWidgetManager.getAppWidgetIds(componentName4x1);
				if(nWidgetIds != null && nWidgetIds.length > 0)
				{
					new PlayerWidget4x1().updateWidget(mContext, getWidgetNo(), getRadName(), status, percent, bDisSPIcon);
				}
			}
						
			ComponentName componentName = new ComponentName(getPackageName(), PlayerWidget.class.getName());
			if(componentName != null)
			{
				nWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
				if(nWidgetIds != null && nWidgetIds.length > 0)
				{
					bUpdate = true;
					new PlayerWidget().updateWidget(mContext, getWidgetNo(), getRadName(), status, percent, bDisSPIcon, getSmallStationLogo());
				}
			}
		}
		
		if (bUpdate)
		{
			if (mnStationLogoRadId != mnRadId && (mnStationLogoRadId > 0 || mnRadId > 0) && !mHandler.hasMessages(MSG_LOAD_WIDGET_STATION_LOGO))
		    {
				mHandler.sendEmptyMessageDelayed(MSG_LOAD_WIDGET_STATION_LOGO, WIDGET_DELAY_LOAD_LOGO_TIME);
		    }
		}
	}
	
	private void updateWidgetStationLogo(int nRadId)
	{
		boolean bDisSPIcon = isSP();
		new PlayerWidget().updateWidget(mContext, getWidgetNo(), getRadName(), getPlayStatus(), getBufferingPercent(), bDisSPIcon, getSmallStationLogo());
	}
	
	/**
	 * Synchronized on the service because updateLogoTask clears mUpdateLogoTask from its
	 * background thread under the same lock. A task already fetching the same URL is left alone,
	 * and any other task is told to stop and cancelled. A fetch starts only for a positive station
	 * id while the network is available; otherwise the stored logo is dropped and the widget is
	 * redrawn without one.
	 */
	private synchronized void loadStationLogo()
	{
		String sDefaultLogoURL = msLogoURLPrefix + "default.png";
		int nRadId = mnRadId;
		String sCurrLogoURL = msLogoURLPrefix + String.valueOf(nRadId) + ".png";
		if (nRadId <= 0)
		{
			sCurrLogoURL = sDefaultLogoURL;
			nRadId = 0;
		}
		
		// Once a fetch has ended, getLogoURL returns null because stopUpdate clears it, so such a
		// task is cancelled here rather than reused.
		if (mUpdateLogoTask != null)
		{
			String sLogoURL = mUpdateLogoTask.getLogoURL();
			if (sLogoURL != null)
			{
				if (sLogoURL.equalsIgnoreCase(sCurrLogoURL))
			    	return;
			    
				mUpdateLogoTask.forceStop();
				mUpdateLogoTask.cancel(true);
				mUpdateLogoTask = null;
			}
			else
			{
				mUpdateLogoTask.forceStop();
				mUpdateLogoTask.cancel(true);
				mUpdateLogoTask = null;
			}
		}
		// Set before the fetch, so updateWidget stops asking to reload the same station while it
		// runs.
		mnStationLogoRadId = mnRadId;
		if (!PlayerNetwork.isNetworkAvailable(mContext))
			mnStationLogoRadId = 0;
		if (mnStationLogoRadId <= 0)
		{
			if (mBmpSmallStationLogo != null)
				mBmpSmallStationLogo = null;
			mHandler.sendEmptyMessage(MSG_UPDATE_WIDGET_STATION_LOGO);
		}
		else
		{		
			mUpdateLogoTask = new updateLogoTask();
			mUpdateLogoTask.setLogoURL(sCurrLogoURL);
			mUpdateLogoTask.setRadId(nRadId);
			mUpdateLogoTask.execute();
		}
	}
	
	/**
	 * True only when the player is playing, buffering, paused, parsing or connecting, with a path
	 * equal to sNewPlayPath ignoring case; false for a null path or while the alarm sound plays.
	 */
	private boolean isSamePlayPathActive(String sNewPlayPath)
	{
		boolean bSamePlayPathActive = false;
		if (!isSPPlaySystemAlarm() && sNewPlayPath != null)
		{
			int nPlayStatus = getPlayStatus();
			String sPlayPath = mPlayerOperate.getPlayPath();
			if ((nPlayStatus == Player.PLAYSTATE_PLAYING ||  nPlayStatus == Player.PLAYSTATE_BUFFERING 
			     || nPlayStatus == Player.PLAYSTATE_PAUSED || nPlayStatus == Player.PLAYSTATE_URLPARSING
			     || nPlayStatus == Player.PLAYSTATE_CONNECTING) && sPlayPath != null)
			{
				if (sNewPlayPath.equalsIgnoreCase(sPlayPath))
					bSamePlayPathActive = true;
			}
		}
		return bSamePlayPathActive;
	}
	
	/**
	 * Example: station 7 plays URL u and a request for station 9 with the same URL arrives; only
	 * id, sub id and name change, and the stream continues. With a different URL the new station
	 * is stored and PLAY_START is posted. A null URL returns false and changes nothing.
	 */
	private boolean playNewStation(String sURL, int nRadId, int nSubId, String sRadName, boolean bEncrypted, boolean bParse, int nPlayFrom)
	{
		boolean bResult = true;
		if (isSamePlayPathActive(sURL))
		{
			if (mnRadId != nRadId)
			{
				mnRadId = nRadId;
				mnSubId = nSubId;
				msRadName = sRadName;
				
				if (mbMainBinded)
				{
					updateUI("lormedor.player.Widget_OnPlay", 1);
				}
				updateNowPlayInfo(getPlayStatus(), getBufferingPercent());
			}
		}
		else
		{
			// An alarm sound is stopped before a station replaces it.
			if (isSPPlaySystemAlarm())
				stopMusic();
			
			if (sURL != null)
			{
				if (mnRadId == nRadId && mnSubId == nSubId && mnRadId <= 0 && (msRadName == null || msRadName.equalsIgnoreCase(sRadName)))
    			{
    			}
				mnRadId = nRadId;
				mnSubId = nSubId;
				msRadName = sRadName;
				mnPlayFrom = nPlayFrom;
				setPlayPath(sURL, bParse, bEncrypted);
				mHandler.sendEmptyMessage(Player.PLAY_START);
				                                              
				if (mbMainBinded)
				{
					updateUI("lormedor.player.Widget_OnPlay", 1);
				}
			}
			else
			{
				bResult = false;
			}
		}
		
		return bResult;
	}
	
	/**
	 * Favorite queries and edits are passed straight to PlayerFavorite.
	 */
	private boolean findInFavorite(int nRadId, int nGenId, int nLocId, String sProvId, String sCityId)
	{
		return mFavorite.findInFavorite(nRadId, nGenId, nLocId, sProvId, sCityId);
	}
	
	private boolean addStationToFavorite(int nRad_id, int nSub_id, String sRad_Name, long lTime, int nSequence)
	{
		return mFavorite.addStationToFavorite(nRad_id, nSub_id, sRad_Name, lTime, nSequence);
	}
	
	private boolean addLocationToFavorite(int nLoc_id, String sProv_id, String sCity_id, long lTime, int nSequence)
	{
		return mFavorite.addLocationToFavorite(nLoc_id, sProv_id, sCity_id, lTime, nSequence);
	}
	
	private boolean addGenreToFavorite(int Gen_id, long lTime, int nSequence)
	{
		return mFavorite.addGenreToFavorite(Gen_id, lTime, nSequence);
	}
	
	private boolean deleteStationFromFavorite(int nRad_id, int nSub_id, String sRad_Name)
	{
		return mFavorite.deleteStationFromFavorite(nRad_id, nSub_id, sRad_Name);
	}
	
	private boolean deleteLocationFromFavorite(int nLoc_id, String sProv_id, String sCity_id)
	{
		return mFavorite.deleteLocationFromFavorite(nLoc_id, sProv_id, sCity_id);
	}
	
	private boolean deleteGenreFromFavorite(int nGen_id)
	{
		return mFavorite.deleteGenreFromFavorite(nGen_id);
	}
	
	/**
	 * Loads the persisted widget state once. When it names a station, that station becomes current
	 * with its path and flags as a radio play, and the widget can be redrawn as stopped. Returns
	 * false only if loading failed.
	 */
	private boolean initWidget(boolean bUpdateWidget)
	{
		boolean bResult = true;
		
		if (mWidgetData == null)
			mWidgetData = new PlayerWidgetData(mContext, mListenHistory);
		
		if (!mWidgetData.isInited())
		{
			boolean bRet = mWidgetData.initWidget();
			if (!bRet)
				bResult = false;
			else if (mWidgetData.getRadId() != 0)
			{
				if (mnRadId != mWidgetData.getRadId())
				{
					mnRadId = mWidgetData.getRadId();
				}
				mnSubId = mWidgetData.getSubId();
				msRadName = mWidgetData.getRadName();
				mbEncrypted = mWidgetData.isEncrypted();
				mbURLParse = mWidgetData.isURLParsed();
				mPlayPath = mWidgetData.getPlayPath();
				mnPlayFrom = Player.PLAY_FROM_RADIO;
				
				if (bUpdateWidget)
				{
					updateWidget(Player.PLAYSTATE_STOPPED, getBufferingPercent());
				}
			}
		}
		return bResult;
	}
	
	/**
	 * Reads the preset ids before adding, because the slot actually used may hold another station
	 * that the widget data must forget first. Example: ids {10, 0, 22} and station 30 lands at
	 * index 2, so onDelete(22, 2) runs before onAdd(30, 2). The widget is redrawn when the current
	 * preset number changed.
	 */
	private boolean addToWidgetPresets(int nIndex, int nRadId, String sName, String sURL)
	{
		int [] nRadIds = PlayerWidgetData.getWidgetPresetsRadId(mContext); 
    	int nAddIndex = PlayerWidgetData.addToWidgetPresets(mContext, nIndex, nRadId, sName, sURL);
    	boolean bAdded = (nAddIndex >= 0) ? true : false;
    	if (bAdded)
    	{
    		int nCurrWidgetNo = getWidgetNo();
    		if (nRadIds != null && nRadIds.length > 0 && nAddIndex >=0 && nAddIndex < nRadIds.length && nRadIds[nAddIndex] != 0 && nRadIds[nAddIndex] != nRadId)
	    		mWidgetData.onDelete(nRadIds[nAddIndex], nAddIndex);
	    	if(mWidgetData.onAdd(nRadId, nAddIndex) && mnRadId == mWidgetData.getRadId())
	    	{
				mnSubId = mWidgetData.getSubId();
				msRadName = mWidgetData.getRadName();
				mbEncrypted = mWidgetData.isEncrypted();
				mbURLParse = mWidgetData.isURLParsed();
				mPlayPath = mWidgetData.getPlayPath();
	    	}
	    	if (nCurrWidgetNo != getWidgetNo())
	    	{
	    		updateWidget(getPlayStatus(), getBufferingPercent());
	    	}
    	}
    	return bAdded;
	}
	
	/**
	 * The move is stored first; the widget data follows only on success, and the widget is redrawn
	 * only if the current station's number changed.
	 */
	private boolean moveWidgetPreset(int nIndexOne, int nIndexTwo)
	{
		boolean bRet = PlayerWidgetData.move(mContext, nIndexOne, nIndexTwo);
		if (bRet)
		{
			int nCurrWidgetNo = getWidgetNo();
			mWidgetData.onMove(nIndexOne, nIndexTwo);
			int nNewWidgetNo = getWidgetNo();
			
			if (nCurrWidgetNo != nNewWidgetNo)
			{
				
				updateWidget(getPlayStatus(), getBufferingPercent());
			}
		}
		return bRet;
	}
	
	/**
	 * Removes the preset from storage, then tells the widget data which index it had; the widget
	 * is redrawn only if the current station's preset number changed.
	 */
	private boolean deleteFromWidgetPresets(int nRadId)
	{
		int nDelIndex = PlayerWidgetData.deleteFromWidgetPresets(mContext, nRadId);
    	boolean bDeleted = (nDelIndex >= 0) ? true : false;
    	if (bDeleted)
    	{
    		int nCurrWidgetNo = getWidgetNo();
	    	mWidgetData.onDelete(nRadId, nDelIndex);
	    	if (nCurrWidgetNo != getWidgetNo())
	    	{
	    		updateWidget(getPlayStatus(), getBufferingPercent());
	    	}
    	}
    	return bDeleted;
	}
	
	/**
	 * The result is the AND of each deletion, so one failure makes it false while the rest still
	 * run; zero entries are skipped.
	 */
	private boolean deleteFromWidgetPresets(int[] nRadIds)
    {
        boolean bRet = true;
        if(nRadIds != null)
        {
            for(int i = 0; i < nRadIds.length; i++)
            {
                if(nRadIds[i] != 0)
                {
                    bRet &= deleteFromWidgetPresets(nRadIds[i]);
                }
            }
        }
        return bRet;
    }
	
	/**
	 * Deletes every preset whose id is negative; the result is false if any of those deletions
	 * failed.
	 */
	private boolean deleteAllMymediaUWidgetPresets()
	{
		boolean bRet = true;
		int [] nRadIds = PlayerWidgetData.getWidgetPresetsRadId(mContext);
		if (nRadIds != null)
		{
			for (int i = 0; i < nRadIds.length; i++)
			{
				if (nRadIds[i] < 0)
					bRet &= deleteFromWidgetPresets(nRadIds[i]);
			}
		}
		return bRet;
	}
	
	/**
	 * Switches to the neighbouring widget preset in the direction bNext gives and starts it after
	 * WIDGET_DELAY_PLAY_TIME. Its only caller is the handler's PREV/NEXT case, which passes
	 * bWidgetPresets true.
	 */
	private boolean playNextStation(boolean bNext, boolean bWidgetPresets, boolean bHardButton)
	{
		String sURL = null; 
		int nRadId = 0;
		int nSubId = 0; 
		String sRadName = null;
		boolean bEncrypted = true;
		boolean bParse = true;
		int nPlayFrom = Player.PLAY_FROM_RADIO;
		if (bWidgetPresets)
		{
			boolean bRet;
			if (bHardButton)
			{
				if (mWidgetData.isInited())
					bRet = mWidgetData.switchStation(bNext);
				else
					bRet = mWidgetData.switchStation(bNext);
			}
			else
				bRet = mWidgetData.switchStation(bNext);
			
			if (!bRet)
			{
				// With no neighbour preset, the current station is passed again so the delayed
				// start below restarts it.
				playNewStation(mPlayPath, mnRadId, mnSubId, msRadName, mbEncrypted, mbURLParse, mnPlayFrom);
				// playNewStation has just posted an immediate PLAY_START. Replacing it with a 1 s
				// delayed one means quick next or previous presses start only the last station,
				// and a queued logo load for an intermediate station is dropped.
				mHandler.removeMessages(Player.PLAY_START);	
				mHandler.removeMessages(MSG_LOAD_WIDGET_STATION_LOGO);
				updateWidget(getPlayStatus(), getBufferingPercent());
				mHandler.sendEmptyMessageDelayed(Player.PLAY_START, WIDGET_DELAY_PLAY_TIME);
				return false;
			}
			
			nRadId = mWidgetData.getRadId();
			nSubId = mWidgetData.getSubId();
			sRadName = mWidgetData.getRadName();
			bEncrypted = mWidgetData.isEncrypted();
			bParse = mWidgetData.isURLParsed();
			sURL = mWidgetData.getPlayPath();
			nPlayFrom = Player.PLAY_FROM_RADIO;
		}
		
		playNewStation(sURL, nRadId, nSubId, sRadName, bEncrypted, bParse, nPlayFrom);
		mHandler.removeMessages(Player.PLAY_START);
		mHandler.removeMessages(MSG_LOAD_WIDGET_STATION_LOGO);
		
		// A logo belonging to another station is cleared so the widget does not show it under the
		// new name.
		if (mnStationLogoRadId != mnRadId && mBmpSmallStationLogo != null)
			mBmpSmallStationLogo = null;
		
		updateWidget(getPlayStatus(), getBufferingPercent());
		
		mHandler.sendEmptyMessageDelayed(Player.PLAY_START, WIDGET_DELAY_PLAY_TIME);
		
		return true;
	}
	
/**
 * Registered twice in onCreate: once for headset and Bluetooth system broadcasts, once for the
 * app's to_service action. It runs on the main thread, so it calls service methods directly and
 * posts the work the handler must order.
 */
private class CommandReceiver extends BroadcastReceiver 
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			
			String sAction = intent.getAction();
			if(sAction != null)
			{
				if (sAction.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG))
	            {
	                // A missing state extra defaults to 4, not 0, so only an explicit unplug stops
	                // playback.
	                int state = intent.getIntExtra("state", 4);
	                if (state == 0)
	                {			                	
	                	if (getPlayStatus() != Player.PLAYSTATE_STOPPED)
		    			{  
		                	Toast.makeText(context, R.string.headset_unplugged_stop, Toast.LENGTH_SHORT).show();
		                	cancelSleepTimer();
		                	cancelSchedulePlay(true);
		                	setAutoReconnect(false);
		                	mHandler.sendEmptyMessage(Player.PLAY_STOP);
		   				}			                   
	                }
	                
	            }
				else if (sAction.equalsIgnoreCase(msBTActionStateChanged) || sAction.equalsIgnoreCase(msBTActionHeadsetStateChanged))
	            {
					// Playback stops when the adapter turns off while an A2DP sink is not
					// disconnected, or when a headset disconnects.
					boolean bStateOff = false;
					if (sAction.equalsIgnoreCase(msBTActionStateChanged))
					{
						int nState = intent.getIntExtra(msBTState, mnBTStateError);
		                if (nState == mnBTStateTurningOff && mnBTA2DPState != mnBTA2DPStateDisconnected)
		                	bStateOff = true;
					}
					else
					{
						int nState = intent.getIntExtra(msBTHeadsetState, mnBTHeadsetStateError);
		                if (nState == mnBTHeadsetStateDisconncted)
		                {
		                	bStateOff = true;
		                	// A headset disconnect while an A2DP sink is not disconnected also
		                	// pauses PCM output.
		                	if (mnBTA2DPState != mnBTA2DPStateDisconnected)
		                		mPlayerOperate.setPCMOutPause(true);
		                	
		                }
					}
					if (bStateOff)
	                {
						if (getPlayStatus() != Player.PLAYSTATE_STOPPED)
		    			{  
		                	Toast.makeText(context, R.string.bluetooth_disconnected, Toast.LENGTH_SHORT).show();
		                	cancelSleepTimer();
		                	cancelSchedulePlay(true);
		                	setAutoReconnect(false);
		                	mHandler.sendEmptyMessage(Player.PLAY_STOP);
		   				}			                    
	                }
	            }
	            else if (sAction.equalsIgnoreCase(msBTActionA2DPStateChanged))
	            {
	               // Output is paused while a sink connects; any other state resumes it, except a
	               // connected sink while already playing.
	               int nState = intent.getIntExtra(msBTA2DPState, mnBTA2DPStateDisconnected);
	               if (nState == mnBTA2DPStateConnecting)
	            	   mPlayerOperate.setPCMOutPause(true);
	               //a connected sink keeps the pause while already playing
	               else if (nState != mnBTA2DPStateConnected || (nState == mnBTA2DPStateConnected && mPlayerOperate.getPlayStatus() != Player.PLAYSTATE_PLAYING))
	            	   mPlayerOperate.setPCMOutPause(false);
	               
	               mnBTA2DPState = nState;
	            }
	            else if (sAction.equalsIgnoreCase("lormedor.player.to_service"))
	            {
	            	// A Widget_OnUpdate extra only requests a redraw and ends handling.
	            	int nWidgetType = intent.getIntExtra("lormedor.player.Widget_OnUpdate", -1);  
	            	if (nWidgetType != -1)
	            	{
	            		updateWidget(getPlayStatus(), getBufferingPercent());
	            		return;
	            	}
	            	Bundle bd = intent.getBundleExtra("lormedor.player.opparams");
					
					if(bd != null)
					{
						int cmd = bd.getInt("cmd");
	                    SharedPreferences packetPrefs;   
						switch(cmd)
						{
						case Player.PLAY_STOP:
							cancelSleepTimer();
							cancelSchedulePlay(true);
							setAutoReconnect(false);
							mHandler.sendEmptyMessage(cmd);	
							break;
						case Player.PLAY_START:
							String sURL = bd.getString("url_play");
							int nRadId = bd.getInt("rad_id", 0);
							int nSubId = bd.getInt("sub_id", 0);
							String sRadName = bd.getString("rad_name");
							boolean bEncrypted = bd.getBoolean("encrypt");
							boolean bParse = bd.getBoolean("parse");
							int nPlayFrom = bd.getInt("play_from", Player.PLAY_FROM_RADIO);
							// A schedule play's notification is cancelled unless this request is
							// for the path already active and playing.
							cancelSchedulePlay(!isSamePlayPathActive(sURL) || !isPlaying());
		                	setAutoReconnect(false);
							playNewStation(sURL, nRadId, nSubId, sRadName, bEncrypted, bParse, nPlayFrom);	
							break;
						case Player.DB_UPDATE:
						case Player.DB_STOP:
							// A repeated update request while one runs reports the current
							// progress step to the launch screen. Either command then replaces any
							// queued copy of itself, so duplicates collapse into one.
							if (cmd == Player.DB_UPDATE && mDBUpdate.isUpdating() && mbLaunchBinded)
							{
								if(nDBUpdateRes >= PlayerDBOperate.DB_UPDATING_LOGIN && nDBUpdateRes <= PlayerDBOperate.DB_UPDATING_UPDATE_TOPN)
									updateUI("lormedor.player.launch.dboperate.updating_status", nDBUpdateRes);
							}
			            	mHandler.removeMessages(cmd);
			            	mHandler.sendEmptyMessage(cmd);	
							break;
						// Re-reads the autoupdate preference. When it is on and no update runs,
						// the 5-minute countdown restarts; when off, the queued run and the
						// wait-for-playing flag are dropped.
						case Player.DB_AUTO_UPDATE_CHANGE:
							packetPrefs = mContext.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
							boolean bAutoUpdate = packetPrefs.getBoolean("autoupdate", true); 
							if (bAutoUpdate)
				            {
				            	if (mDBUpdate != null && !mDBUpdate.isUpdating())
				            	{
				            		mHandler.removeMessages(Player.DB_AUTO_UPDATE);
				            		int nDelayTime = DB_UPDATE_DELAY_FIVE_MIN; //delay 5 mins
				            		mHandler.sendEmptyMessageDelayed(Player.DB_AUTO_UPDATE, nDelayTime);
				            	}
				            		
		                	}
							else	
							{
								mbWaitForPlayingToAutoUpdateDB = false;
								mHandler.removeMessages(Player.DB_AUTO_UPDATE);
							}
							break;
						case Player.MY_MEDIAU_CHECK_START:
							// The account text travels in the message object.
							Message msg = mHandler.obtainMessage(cmd, 0, 0, bd.getString("mediau"));
	                		mHandler.sendMessage(msg);	
							break;
						case Player.MY_MEDIAU_GET_START:
						case Player.MY_MEDIAU_SYNC_START:
							mHandler.sendEmptyMessage(cmd);	
							break;
						case Player.MOVE_DB_START:
							// Move and buffering-time commands pass two int arguments through,
							// each defaulting to -1 when absent.
							msg = mHandler.obtainMessage(cmd, bd.getInt("argone", -1), bd.getInt("argtwo", -1));
	                		mHandler.sendMessage(msg);
							break;
						case Player.AUTO_RECONNECT_CHANGE:
							packetPrefs = mContext.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
							// Turning the setting off stops a running reconnect at once; turning
							// it on only affects later failures.
							mbAutoReconnectSetting = packetPrefs.getBoolean("auto_reconnect", true);
							if (!mbAutoReconnectSetting)
								setAutoReconnect(false);
							break;
						case Player.CHANGE_BUFFERING_TIME:
							msg = mHandler.obtainMessage(cmd, bd.getInt("argone", -1), bd.getInt("argtwo", -1));
	                		mHandler.sendMessage(msg);
							break;
						default:
							break;
						}
					}
					else
					{
						// Without an opparams bundle, the intent may carry a now-playing request
						// code, and failing that a sleep timer bundle.
						int nCmd = intent.getIntExtra("lormedor.player.nowplay.req", -1);
						if (nCmd != -1)
						{
							switch (nCmd)
							{
							case Player.NOWPLAY_UPDATE_REQ:
								updateNowPlayInfo(getPlayStatus(), getBufferingPercent());
								updateNowPlaySleepTimer(mnSleepTimerPhrase);
								break;
								default:
									if (nCmd == Player.PLAY_START)
									{
										int nPlayStatus = getPlayStatus();
										//already active, nothing to start
										if ((nPlayStatus == Player.PLAYSTATE_PLAYING) || (nPlayStatus == Player.PLAYSTATE_BUFFERING) || (nPlayStatus == Player.PLAYSTATE_PAUSED) 
							               		|| (nPlayStatus == Player.PLAYSTATE_URLPARSING) || (nPlayStatus == Player.PLAYSTATE_CONNECTING))
											;
										else
										{
											// An idle start is a plain radio start: schedule play
											// and reconnect end, then the handler starts the
											// stored path.
											mnPlayFrom = Player.PLAY_FROM_RADIO;
											cancelSchedulePlay(true);
											setAutoReconnect(false);
											mHandler.sendEmptyMessage(nCmd);
										}
									}
									else
									{
										if (nCmd == Player.PLAY_STOP)
										{
											cancelSleepTimer();
											cancelSchedulePlay(true);
											setAutoReconnect(false);
										}
										mHandler.sendEmptyMessage(nCmd);
									}
							}
						}
						else
						{
							bd = intent.getBundleExtra("lormedor.player.sleeptimer_phrase");
							if (bd != null)
							{
								int cmd = bd.getInt("cmd");
								switch(cmd)
								{
								case Player.SLEEP_TIMER_START:
									// Sleep time is in seconds, and -1 means no timer. Example:
									// 600 s gives 600000 ms, so phase two comes after 360000 ms,
									// phase three 180000 ms later and the end 60000 ms after that.
									// Starting a timer also drops a schedule play's stop timer.
									int nTime = bd.getInt("sleeptime", -1);
									mHandler.removeMessages(Player.SLEEP_TIMER_PHASE_ONE);
									mHandler.removeMessages(Player.SLEEP_TIMER_PHASE_TWO);
									mHandler.removeMessages(Player.SLEEP_TIMER_PHASE_THREE);
									mHandler.removeMessages(Player.SLEEP_TIMER_PHASE_END);
									cancelSchedulePlayStopTimer();
	        						if (nTime != -1)
	        						{
	        							mlSleepTime = nTime * 1000;
	        							mHandler.sendEmptyMessageDelayed(Player.SLEEP_TIMER_PHASE_TWO, (long)(mlSleepTime * mfSleepTime_Percent_One));
	        							updateNowPlaySleepTimer(Player.SLEEP_TIMER_PHASE_ONE);
	        						}
	        						else
	        						{
	        							updateNowPlaySleepTimer(Player.SLEEP_TIMER_PHASE_END);
	        						}
									break;
								case Player.SLEEP_TIMER_CANCEL:
									cancelSleepTimer();
									cancelSchedulePlayStopTimer();
									break;
								default:
									break;
								}
							}
						}
					}
	            }
			}
						
		}
    }
	
	/**
	 * Local current time in the form the listen log sends, built from Date's year-since-1900 and
	 * zero-based month.
	 */
	private String getListenLogTime()
	{
		final int nYearOffset = 1900;
		final int nMonthOffset = 1;
		Date date=new Date();   
	    
		String sTime = String.format("%04d/%02d/%02d %02d:%02d:%02d", (date.getYear()+nYearOffset), (date.getMonth()+nMonthOffset), 
				date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds()); 
		// Slashes, the space and colons are percent-encoded, giving YYYY%2fMM%2fDD%20hh%3amm%3ass.
		sTime = sTime.replaceAll("/", "%2f");
		sTime = sTime.replaceAll(" ", "%20");
		sTime = sTime.replaceAll(":", "%3a");
		
		return sTime;
	}
	
	/**
	 * Drops every queued phase and tells the now-playing screen the timer ended.
	 */
	private void cancelSleepTimer()
	{
		mHandler.removeMessages(Player.SLEEP_TIMER_PHASE_ONE);
    	mHandler.removeMessages(Player.SLEEP_TIMER_PHASE_TWO);
    	mHandler.removeMessages(Player.SLEEP_TIMER_PHASE_THREE);
    	mHandler.removeMessages(Player.SLEEP_TIMER_PHASE_END);
    	updateNowPlaySleepTimer(Player.SLEEP_TIMER_PHASE_END);
	}
	
	/**
	 * Posts message 17 with the error code, so licensingLog runs on the handler thread.
	 */
	private void startLVLLog(int nErrorCode)
	{
		if (mHandler != null)
		{
        	Message msg = mHandler.obtainMessage(17, nErrorCode, 0);
    		mHandler.sendMessage(msg);	
        }
	}
	
	/**
	 * Passes the current Wi-Fi connection info and the error code to PlayerJNI.licensingLog, then
	 * sends the returned text to the launch screen if bound, else to the main screen.
	 */
	private void licensingLog(int nErrorCode)
	{
		WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		
		String sRet = PlayerJNI.licensingLog(mContext, info, String.valueOf(nErrorCode));
		
		if (mbLaunchBinded || mbMainBinded)
		{
			String sExtraData = "lormedor.player.player.LvlLog_OnComplete";
			if (mbLaunchBinded)
				sExtraData = "lormedor.player.launch.LvlLog_OnComplete";
			updateUIForLicensing(sExtraData, 0, 0, sRet);
		}
	}
	
	private void cancelSchedulePlayStopTimer()
	{
		mHandler.removeMessages(Player.SP_STOP_TIMER);
	}
	
	/**
	 * Ends a schedule play: its stop timer and station-timeout messages are dropped and all four
	 * schedule-play flags are cleared. If one was running, the screen wake lock is released and
	 * the notification is removed, or, if kept and showing, redrawn as a plain play notification.
	 */
	private void cancelSchedulePlay(boolean bCancelNotification)
	{
		// The previous value is saved because the flags are cleared before deciding whether the
		// wake lock and notification need handling.
		boolean bSPExecuting = mbSPExecuting;
		cancelSchedulePlayStopTimer();
		mHandler.removeMessages(Player.SP_AUTO_RECONNECT_STATION_TIMEOUT);
		
		mbSPExecuting = false;
		
		mbAutoReconnectForSp = false;
		mbSPPlaySystemAlarm = false; 
		mbSPAutoReconnectSystemAlarm = false;
		if (bSPExecuting)
		{
			SchedulePlayReceiver.releaseScreenLightWakeLock();
			if (bCancelNotification)
				cancelNotification();
			else if (mbNotifShowing)
				showNotification(false);
		}
	}
	
	/**
	 * Always returns true; success is judged by mDatabase being non-null.
	 */
	private boolean openDatabase()
	{
		mDatabase = mDB.openDatabase();
		
		return true;
	}
	
	private void closeDatabase()
	{
		mDB.closeCursor(mCursor);
		mCursor = null;
		mDB.closeDatabase();
		mDatabase = null;
	}
		
	/**
	 * Created in a field initialiser with no Looper, so it binds to the thread that constructs the
	 * service, the main thread. Messages 15, 16, 17 and 1001 and the two logo codes are private
	 * codes; the others are Player constants.
	 */
	private Handler mHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{ 
			switch (msg.what) 
			{				
				case Player.PLAY_START: //start playing
					// Each start resets the play result and start time. The listen log fires one
					// minute later, replacing any earlier pending one, and only when a station is
					// selected.
					mbPlayResult = false;
					msListenLogStartTime = getListenLogTime();
					mHandler.removeMessages(Player.LISTEN_LOG_START);
					if (mnRadId != 0)
	        		{
						mHandler.sendEmptyMessageDelayed(Player.LISTEN_LOG_START, LISTEN_LOG_DELAY_ONE_MIN);
	        			mListenHistory.writeListenHistory(mnRadId, msRadName, mPlayPath);
	        		}
					// A station played outside the widget becomes the widget's station, with the
					// found preset index plus one as its number.
					if (mnRadId != 0 && mnRadId != mWidgetData.getRadId())
					{
						int nIndex = PlayerWidgetData.findInWidgetPresets(mContext, mnRadId);
			    		mWidgetData.setData(nIndex + 1, mnRadId, mnSubId, msRadName, mbEncrypted, mbURLParse, mPlayPath);
					}
					
					playMusic();
					break;	
				case Player.PLAY_STOP: //stop playing
					mHandler.removeMessages(Player.PLAY_START);
					mHandler.removeMessages(Player.LISTEN_LOG_START);
					stopMusic();	
					break;
				case Player.PLAY_START_PREV: //previous station
				case Player.PLAY_START_NEXT: //next station
					playNextStation((msg.what == Player.PLAY_START_NEXT), true, false);
					break;
            	case Player.PLAY_SP_START: //schedule play
            		{
	            		// Reads the station, volume percentage and duration from preferences,
	            		// defaulting to id 0, the not_set name, an empty URL, 0 % and no limit.
	            		SharedPreferences packetPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
	            		int nRadId = packetPrefs.getInt(mContext.getString(R.string.key_sp_id), 0);
	            		String sRadName = packetPrefs.getString(mContext.getString(R.string.key_sp_station), getString(R.string.not_set));
	            		String sURL = packetPrefs.getString(mContext.getString(R.string.key_sp_url), "");
	            		int nSPVolPercent = packetPrefs.getInt(mContext.getString(R.string.key_sp_volume), 0);
	            		int nDuration = packetPrefs.getInt(mContext.getString(R.string.key_sp_duration), 0);
	            		
	            		// Looks the stored id up in the radio table to refresh name and URL; this
	            		// is skipped for ids of 0 or less or while
	            		// PlayerDBOperate.mbDatabaseLocked is set, leaving the preference values.
	            		if (nRadId > 0 && !PlayerDBOperate.mbDatabaseLocked)
	            			openDatabase();
	            		if (mDatabase != null)
	            		{
	            			PlayerDBOperate.mbDatabaseLocked = true;
		            		String sTableName = "radio";		            		
		            		String SqlStr = "SELECT * FROM " + sTableName + " WHERE rad_id = " + nRadId; 
		            		
		            		try
		            		{
		            			mCursor = mDatabase.rawQuery(SqlStr,null);
		            		}
		            		catch (SQLiteException e)
		            		{
		            			e.printStackTrace();
		            			closeDatabase();
		            		}
		            		catch (SQLException e)
		            		{
		            			e.printStackTrace();
		            			closeDatabase();
		            		}
		            		
		            		if(mCursor == null)
		            			closeDatabase();
		            		int nCount = 0;
		            		if (mCursor != null)
		            		{
		            			try
		            			{
		            				nCount = mCursor.getCount();  
		            			}
		            			catch (SQLiteDiskIOException e) 
		            			{ 
		            			}
		            			catch (SQLiteDatabaseCorruptException e)
		            			{
		            			}
		            		}
		            		// Only the first matching row is read.
		            		if (nCount > 0)
		            		{
		            			mCursor.moveToFirst();
		            			nRadId = mCursor.getInt(mCursor.getColumnIndex("rad_id"));
		            			sRadName = mCursor.getString(mCursor.getColumnIndex("rad_name"));
								sURL = mCursor.getString(mCursor.getColumnIndex("url_play"));	
		            		}
		            		closeDatabase();
	            		}
	            		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	            		int nMaxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	            		int nCurrVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
	            		// Example: a maximum of 15 at 60 % gives 9; integer division truncates, so
	            		// 50 % gives 7.
	            		int nSPVol = nMaxVol * nSPVolPercent / 100;
	            		if (nSPVol != nCurrVol) 
	            		{
	            			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nSPVol, 0);
	            			updateNowPlayVolume();
	            		}
	            		updateSpStatus(); 
	            			            		
	            		// Only positive ids are played as encrypted URLs, and the sub id is always
	            		// 0.
	            		playNewStation(sURL, nRadId, 0, sRadName, (nRadId > 0), true, Player.PLAY_FROM_RADIO); 
	            		updateWidget(getPlayStatus(), getBufferingPercent());
	            		cancelSleepTimer(); 
	            		cancelSchedulePlayStopTimer();
	            		// These flags are set after the sleep timer is cancelled and before
	            		// setAutoReconnect(true), which takes effect even with the user setting
	            		// off because mbAutoReconnectForSp is already true.
	            		mbSPExecuting = true; 
	            		mbAutoReconnectForSp = true; 
	            		mbSPAutoReconnectSystemAlarm = false;
	            		setAutoReconnect(true);               		
	            		// The preparing notification is shown unless this path is already active
	            		// and playing.
	            		showNotification(!isSamePlayPathActive(sURL) || !isPlaying());
	            		// Duration is in minutes, 0 meaning no limit; 30 minutes gives 1800000 ms.
	            		if (nDuration != 0)
	            			mHandler.sendEmptyMessageDelayed(Player.SP_STOP_TIMER, nDuration * 60 * 1000);
	            		mHandler.sendEmptyMessageDelayed(Player.SP_AUTO_RECONNECT_STATION_TIMEOUT, mnSPAutoReconnectStationTime); 
            		}
            		break;
            	case Player.DB_UPDATE: //start db update
            		// A manual update first queues an immediate license check when the check has
            		// not passed.
            		if (!getLVLPassed())
            		{
            			mHandler.removeMessages(15);
            			mHandler.sendEmptyMessage(15);   
            		}
            		mbWaitForPlayingToAutoUpdateDB = false;
            		mHandler.removeMessages(Player.DB_AUTO_UPDATE);
            		mDBUpdate.update();
                    break;      
            	case Player.DB_AUTO_UPDATE: //db auto update, runs once playing
            		// The flag stays set when not playing, so the next PLAYSTATE_PLAYING callback
            		// posts this message again.
            		mbWaitForPlayingToAutoUpdateDB = true;
            		
            		SharedPreferences prefs = mContext.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		            boolean bAutoUpdate = prefs.getBoolean("autoupdate", true);
		            if(bAutoUpdate) 
		            {
		            	if (getPlayStatus() == Player.PLAYSTATE_PLAYING)
		            	{
			                if(!getLVLPassed())
			                {
			                	mHandler.removeMessages(15);
		            			mHandler.sendEmptyMessage(15); 
		            			mbWaitForLicensingToUpdateDB = true;
			                }
			                else
			                {
			                	mbWaitForLicensingToUpdateDB = false;
			                }
			                
			                mbWaitForPlayingToAutoUpdateDB = false;
		            		mHandler.removeMessages(Player.DB_AUTO_UPDATE);
		            		mDBUpdate.update();
		            	}
		            }
		            else
		            {
		            	mHandler.removeMessages(Player.DB_AUTO_UPDATE);
		            	mbWaitForPlayingToAutoUpdateDB = false;
		            }
					break;
            	case Player.DB_STOP: //stop db update
            		mDBUpdate.stop();
            		break;
				case 15: //licensing check
					licensing();
					break;    
				case 16: //licensing check result
	        		// arg1 0 counts as passed: the launch screen is told and a deferred auto
	        		// update continues through message 11. arg1 1 with arg2 1 while the database
	        		// needs no update just retries in 15 minutes; other results go to the
	        		// licensing log.
	        		mnLicensingRes = msg.arg1;
	        		mnLicensingErrorCode = msg.arg2;
	        		boolean bIsLVLPassed = (mLicenseCheck != null) && mLicenseCheck.getLVLPassed();
	        		mDBUpdate.setLVLPassed(bIsLVLPassed);
	        		if (msg.arg1 == 0)
	        		{
	        			if (mbLaunchBinded)
	        			{	        				
	        				String sExtraData = "lormedor.player.launch.Lvl_OnComplete";
	            			updateUIForLicensing(sExtraData, msg.arg1, msg.arg2, null);
	        			}
	        			if (mbWaitForLicensingToUpdateDB)
	        				mHandler.sendEmptyMessage(11);
	        		}
	        		else if (msg.arg1 == 1)
	        		{	        			
	        			if (msg.arg2 == 1 && !PlayerDBOperate.isDBNeedUpdate(mContext, true))
	        			{
	        				if(!mHandler.hasMessages(15))
	        					mHandler.sendEmptyMessageDelayed(15, LICENSING_DELAY);
	        				if (mbLaunchBinded)
		        			{	        				
		        				String sExtraData = "lormedor.player.launch.Lvl_OnComplete";
		            			updateUIForLicensing(sExtraData, msg.arg1, msg.arg2, null);
		        			}

	        				// Returning here skips super.handleMessage, whose base Handler version
	        				// does nothing.
	        				return;
	        			}	        				
						int nLastErrorCode = getLastVerifyResponse();
	        			// The last verify response is shifted one hex digit left before logging: 3
	        			// is logged as 48, and -1 from a missing checker as -16.
	        			nLastErrorCode *= 0x10;
	        			startLVLLog(nLastErrorCode);
	        		}
	        		else
	        		{
	        			startLVLLog(msg.arg2);	        			
	        		}
	        		break;
				case 17: //licensing log
					licensingLog(msg.arg1);
					break;
				case Player.LISTEN_LOG_START: //listen log
					// Sends start and end time, station, play source and whether buffering was
					// reached on its own thread.
					if (mnRadId != 0)
	        		{
						msListenLogEndTime = getListenLogTime();
						PlayerListenLogThread PlayerListenLog = new PlayerListenLogThread(mContext, msListenLogStartTime, msListenLogEndTime
						, mnRadId, mnPlayFrom, mbPlayResult);
						PlayerListenLog.start();
	        		}
					
					break;
				case Player.MY_MEDIAU_CHECK_START: //check mymediaU account
					String sMymediaU = null;
					if (msg.obj != null)
						sMymediaU = msg.obj.toString();
					mPlayerMymediaU.checkMyMediaUAccount(sMymediaU);
					break;
				case Player.MY_MEDIAU_GET_START: //get mymediaU
					mPlayerMymediaU.getMymediaU();
					break;
				case Player.MY_MEDIAU_SYNC_START: //sync mymediaU
					mPlayerMymediaU.syncMymediaU();
					break;
				case Player.MOVE_DB_START: //move station list
					// The move runs on its own thread, and its result comes back as a status
					// broadcast.
					new MoveDBThread(msg.arg1, msg.arg2).start();
					break;
				case Player.SLEEP_TIMER_PHASE_TWO: //sleep timer, second phase
					// Each phase queues the next one with its share of the sleep time and reports
					// itself to the now-playing screen.
					mHandler.sendEmptyMessageDelayed(Player.SLEEP_TIMER_PHASE_THREE, (long)(mlSleepTime * mfSleepTime_Percent_Two));
		            updateNowPlaySleepTimer(Player.SLEEP_TIMER_PHASE_TWO);
		            break;
				case Player.SLEEP_TIMER_PHASE_THREE: //sleep timer, third phase
					mHandler.sendEmptyMessageDelayed(Player.SLEEP_TIMER_PHASE_END, (long)(mlSleepTime * mfSleepTime_Percent_Three));
		            updateNowPlaySleepTimer(Player.SLEEP_TIMER_PHASE_THREE);
		            break;
				case Player.SLEEP_TIMER_PHASE_END: //sleep timer finished
					// Reconnect is switched off first, so an AUTO_RECONNECT message cannot restart
					// the stream after this stop.
					setAutoReconnect(false);
		            mHandler.sendEmptyMessage(Player.PLAY_STOP);
		            updateNowPlaySleepTimer(Player.SLEEP_TIMER_PHASE_END);
					break;
            	case Player.SP_STOP_TIMER: //schedule play duration elapsed
            		cancelSchedulePlay(true);
            		setAutoReconnect(false);
            		//update status after cancel reconnect and schedule play
            		if (getPlayStatus() == Player.PLAYSTATE_STOPPED || getPlayStatus() == Player.PLAYSTATE_START_FAIL)
            			updateWidget(getPlayStatus(), getBufferingPercent());
            		mHandler.sendEmptyMessage(Player.PLAY_STOP);
            		break;
            	case Player.SP_AUTO_RECONNECT_STATION_TIMEOUT: //schedule play reconnect falls back to system alarm
            		// From now on the next reconnect attempt plays the alarm sound instead of a
            		// station.
            		mbSPAutoReconnectSystemAlarm = true;
            		break;
            	case Player.AUTO_RECONNECT: //auto reconnect
					// Acts only while reconnecting is allowed, no call is active and the player is
					// stopped or failed; otherwise the message is dropped and nothing is
					// rescheduled.
					if ((mbAutoReconnectSetting && mbAutoReconnect) || mbAutoReconnectForSp)
					{
						if (mbCallIdle && (getPlayStatus() == Player.PLAYSTATE_STOPPED 
							|| getPlayStatus() == Player.PLAYSTATE_START_FAIL))
						{ 
							if (mbAutoReconnectForSp)
							{
								String sUrl = mPlayerOperate.getPlayPath();
								// A schedule play with no player path has nothing to reconnect to,
								// so it switches to the alarm sound at once.
								if (sUrl == null || sUrl.length() == 0)
								{
									mHandler.removeMessages(Player.SP_AUTO_RECONNECT_STATION_TIMEOUT);
									mbSPAutoReconnectSystemAlarm = true;
								}
							}
							
							if (mbAutoReconnectForSp && mbSPAutoReconnectSystemAlarm)
							{
								SharedPreferences packetPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			            		int nSPVolPercent = packetPrefs.getInt(mContext.getString(R.string.key_sp_volume), 0);
								AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			            		// The schedule-play percentage is applied to the alarm stream the
			            		// same way it is applied to the music stream at start.
			            		int nMaxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
			            		int nCurrVol = audioManager.getStreamVolume(AudioManager.STREAM_ALARM); 
			            		int nSPVol = nMaxVol * nSPVolPercent / 100;
			            		if (nSPVol != nCurrVol) 
			            			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, nSPVol, 0);            		
								mbSPPlaySystemAlarm = true;
								mPlayerOperate.playSystemMusic();
							}
							else if (PlayerNetwork.isNetworkAvailable(mContext))
			    			{
								// With a network, PlayerOperate.playNext tries again, and a
								// failure comes back as PLAYSTATE_START_FAIL, which queues the
								// next attempt; without one the attempt is retried in 5 s.
								playNext(true, true);
			    			}
							else
							{
								mHandler.sendEmptyMessageDelayed(Player.AUTO_RECONNECT, mnAutoReconnectInterval);
							}
						}
					}
					break;
            	case Player.AUTO_RECONNECT_TIMEOUT: //disable auto reconnect
            		setAutoReconnect(false);
            		break;
				case Player.CHANGE_BUFFERING_TIME: //set buffering time
					mPlayerOperate.setBufferingTime(msg.arg1, msg.arg2);
					break;
            	case MSG_LOAD_WIDGET_STATION_LOGO:
            		loadStationLogo();
            		break;
            	case MSG_UPDATE_WIDGET_STATION_LOGO:
            		updateWidgetStationLogo(msg.arg1);
            		break;
				case 1001: //prepare exit
					prepareAPExit();
					break;
            	case Player.EXIT_SERVICE: //exit process
            		// Ends the whole process, not just the service.
            		System.exit(0);
            		break;
				default:
					break;
            }
            
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Adjusts the notification from the notification code and updates reconnect, listen log and
	 * deferred database state for the new play state. It then publishes the state to the screens,
	 * widgets and now-playing view.
	 */
	private class MyOnStatusUpdateListener implements PlayerOperate.OnStatusUpdateListener
	{
		@Override
		public boolean onStatusUpdate(int playStaus, int notification)
		{
			boolean bResult = true;
			boolean bSPPreparingNotifMethodOne = true;
			// Code 1 shows the play notification. Code 2 removes it, except during a reconnecting
			// schedule play, where the preparing notification is shown if none is up.
			if(notification == 1)
			{
				showNotification(false);
			}
			else if(notification == 2)
			{
				if(bSPPreparingNotifMethodOne && isSP() && mbAutoReconnectForSp)
				{
					if (!mbNotifShowing)
						showNotification(true);
				}
				else
					cancelNotification();
			}
			
			switch(playStaus)
			{
			case Player.PLAYSTATE_STOPPED:
			case Player.PLAYSTATE_URLPARSING:
			case Player.PLAYSTATE_CONNECTING:
            case Player.PLAYSTATE_BUFFERING:
            case Player.PLAYSTATE_PLAYING:
            case Player.PLAYSTATE_START_FAIL:
				// The percentage is read once so the three outputs below agree.
				int nBufferingPercent = getBufferingPercent();
				if (playStaus == Player.PLAYSTATE_START_FAIL)
				{
					// A failed start sends the pending listen log at once, with the play result
					// still false, instead of waiting out the minute.
					if (mHandler.hasMessages(Player.LISTEN_LOG_START))
					{
						mHandler.removeMessages(Player.LISTEN_LOG_START);
	        			mHandler.sendEmptyMessage(Player.LISTEN_LOG_START);
					}
					if (((mbAutoReconnectSetting && mbAutoReconnect) || mbAutoReconnectForSp) && mbCallIdle)
					{
						mHandler.removeMessages(Player.AUTO_RECONNECT);
						// Right after switching to the alarm fallback, and before the alarm plays,
						// the next attempt runs immediately; otherwise it waits 5 s.
						if (mbAutoReconnectForSp && !mbSPPlaySystemAlarm && mbSPAutoReconnectSystemAlarm)
							mHandler.sendEmptyMessage(Player.AUTO_RECONNECT);
						else
							mHandler.sendEmptyMessageDelayed(Player.AUTO_RECONNECT, mnAutoReconnectInterval);
					}
					
					mbSPPlaySystemAlarm = false;
				}
				else if (playStaus == Player.PLAYSTATE_STOPPED)
				{
					// The pending listen log is dropped only when the player reports no auto
					// replay and is still stopped.
					if (!mPlayerOperate.getAutoReplayFlag() && getPlayStatus() == Player.PLAYSTATE_STOPPED)
						mHandler.removeMessages(Player.LISTEN_LOG_START);
					mbSPPlaySystemAlarm = false;
				}
            	else if (playStaus == Player.PLAYSTATE_BUFFERING)
            	{            		
            		// Reaching buffering counts as a successful play for the listen log and ends
            		// all reconnecting.
            		mbPlayResult = true;
            		mbAutoReconnectForSp = false;
            		setAutoReconnect(false);
            	}
            	else if (playStaus == Player.PLAYSTATE_PLAYING)
            	{
            		// A deferred auto update starts once playback is running.
            		if (mbWaitForPlayingToAutoUpdateDB && !mDBUpdate.isUpdating())
            			mHandler.sendEmptyMessage(Player.DB_AUTO_UPDATE);
            		mbAutoReconnectForSp = false;
            		setAutoReconnect(false);
            	}
            	else if (playStaus == Player.PLAYSTATE_CONNECTING && !bSPPreparingNotifMethodOne 
            			&& isSP() && mbAutoReconnectForSp && !mbNotifShowing)
            		showNotification(true);
            		
            	// Only the states in this case list reach the screens and widgets; any other state
            	// returns false with no broadcast.
            	updateUI("lormedor.player.status", playStaus); 
				updateWidget(playStaus, nBufferingPercent); 
				updateNowPlayInfo(playStaus, nBufferingPercent);

            	break;
			default:
            	bResult = false;
            	break;
			}
			
			return bResult;
		}
		
	}
	
	/**
	 * Progress updates reuse the current status with the new percentage.
	 */
	private class MyBufferingUpdateListener implements PlayerOperate.OnBufferingUpdateListener 
	{

	    @Override
	    public void onBufferingUpdate(int percent) 
	    {
	    	updateWidget(getPlayStatus(), percent);
	    	updateNowPlayInfo(getPlayStatus(), percent);
	    }
    }
	
	/**
	 * Each finished MymediaU check, get or sync is relayed to the activity; other statuses are
	 * ignored.
	 */
	private class MyOnMymediaUListener implements PlayerMymediaU.OnMymediaUListener
	{
		@Override
		public void onMymediaUUpdate(int status, int nRes, boolean bDeleted)
		{
			switch(status)
			{
				case Player.MY_MEDIAU_CHECK_END:	
					updateMymediaU(status, nRes, bDeleted);
					break;
				case Player.MY_MEDIAU_GET_END:	
					updateMymediaU(status, nRes, bDeleted);
					break;
				case Player.MY_MEDIAU_SYNC_END:	
					updateMymediaU(status, nRes, bDeleted);
					break;
			}			
		}
	}
	
	private class MyOnErrorListener implements PlayerOperate.OnErrorListener 
    {
	    @Override
	    public boolean onError(int what, int extra) 
	    {
	    	return false;
	    }
    }
	
	/**
	 * Cause 1 moves on to the next URL when the user setting is on, or when the URL was parsed
	 * into more than one final URL and nArg2 is not -2. Both causes then arm auto reconnect.
	 */
	private class MyOnCompleteListener implements PlayerOperate.OnCompletionListener
	{
		@Override
		public void onCompletion(int nCause, int nArg2) 
		{
			switch(nCause)
			{
			case 1:
				if ((mbAutoReconnectSetting || (nArg2 != -2 && mbURLParse && PlayerJNI.getFinalURLCount() > 1)))
    			{
					boolean bLoop = true;
					playNext(bLoop, false);
    			}
					
				setAutoReconnect(true);
				break;
			case 2:
				setAutoReconnect(true); 
				break;
			}
				
		}
	}
	
	/**
	 * Relays update progress and results to the screens, and on completion queues the next auto
	 * update.
	 */
	private class MyOnDBUpdateListener implements PlayerDBOperate.OnDBUpdateListener
    {	  
	    @Override
	    public void onDBUpdate(int status, int nRes)
	    {
	    	nDBUpdateRes = nRes;
	    	if(status == PlayerDBOperate.DB_UPDATING)
	        {
	    		if(mbLaunchBinded)
	    		{
	    			// Only progress codes from DB_UPDATING_LOGIN to DB_UPDATING_UPDATE_TOPN go to
	    			// the launch screen.
	    			if(nRes >= PlayerDBOperate.DB_UPDATING_LOGIN && nRes <= PlayerDBOperate.DB_UPDATING_UPDATE_TOPN)
	    				updateUI("lormedor.player.launch.dboperate.updating_status", nRes);
	    		}
	    			
	        }
	    	else if(status == PlayerDBOperate.DB_UPDATE_COMPLETE)
	        {
	    		// A successful update schedules the next run one day later.
	    		long lMilSec = DB_UPDATE_DELAY_ONE_DAY;
	        	SharedPreferences prefs = mContext.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
	    		switch (nRes)
	    		{
	    			case PlayerDBOperate.DB_UPDATE_OK:
	    				break;
	    			default:
	    				//for update fail, auto re-try after 5 mins
	    				lMilSec = DB_UPDATE_DELAY_FIVE_MIN;
	    				break;
	    		}
	    		
	    		boolean bAutoUpdate = prefs.getBoolean("autoupdate", true);
	    		mHandler.removeMessages(Player.DB_AUTO_UPDATE);
	    		if (bAutoUpdate)  
	            {
	            	mHandler.sendEmptyMessageDelayed(Player.DB_AUTO_UPDATE, lMilSec); 
	    		}     		
	    		else
	    			mbWaitForPlayingToAutoUpdateDB = false;
	            
	            if(mbLaunchBinded)
	            	updateUI("lormedor.player.launch.dboperate.result", nRes);
	        }
	        
	    	if(mbMainBinded)
	        {
	    		updateUI("lormedor.player.status", status);
	        }
	    }	    
    }
	
	/**
	 * Forwards each license result to the handler with the what code the checker supplies, so
	 * messages 16 and 17 are handled on the handler thread.
	 */
	private class MyOnLicenseCheckListener implements PlayerLicenseCheck.OnLicenseCheckListener
	{
		@Override
		public void onLicenseCheckComplete(int nMsg, int nArg1, int nArg2) 
		{
			Message msg = mHandler.obtainMessage(nMsg, nArg1, nArg2);
    		mHandler.sendMessage(msg);			 
		}
	}
	
	/**
	 * Mutes on a ringing or active call and restores volume when idle; an alarm sound ends the
	 * schedule play outright on a call.
	 */
	private class MyPhoneStateListener extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			// Any state other than idle counts as a call.
			mbCallIdle = false;
			if (state == TelephonyManager.CALL_STATE_IDLE)
			{
				mbCallIdle = true;
				mPlayerOperate.restoreVolume();
				// When the call ends with reconnecting active and the player stopped or failed,
				// playback restarts: a station if the network is up, else the alarm sound for a
				// schedule play. setAutoReconnect then re-arms the attempt and timeout that were
				// held back during the call.
				if (((mbAutoReconnectSetting && mbAutoReconnect) || mbAutoReconnectForSp)
						&& (getPlayStatus() == Player.PLAYSTATE_STOPPED || getPlayStatus() == Player.PLAYSTATE_START_FAIL))
				{
					if (PlayerNetwork.isNetworkAvailable(mContext))
						mHandler.sendEmptyMessage(Player.PLAY_START);
					else if (mbAutoReconnectForSp)
						mPlayerOperate.playSystemMusic();
					setAutoReconnect(true);
				}
			}
			else if (state == TelephonyManager.CALL_STATE_RINGING)
			{
				mPlayerOperate.setMute();
				if (mbSPPlaySystemAlarm)
				{
					cancelSchedulePlay(true);
					mHandler.sendEmptyMessage(Player.PLAY_STOP);
				}
			}
			else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
			{
				mPlayerOperate.setMute();
				if (mbSPPlaySystemAlarm)
				{
					cancelSchedulePlay(true);
					mHandler.sendEmptyMessage(Player.PLAY_STOP);
				}
			}
			
			// The reconnect timeout is cancelled during a call, so the 3-minute window does not
			// expire while the line is busy.
			if (mbAutoReconnectSetting && !mbCallIdle)
				mHandler.removeMessages(Player.AUTO_RECONNECT_TIMEOUT);
		}
	}
	    
    /**
     * Moves station list entries from location mnOrgLoc to mnDstLoc through
     * PlayerDBOperate.moveStationList.
     */
    private class MoveDBThread extends Thread
    {
    	int mnOrgLoc = 0;
    	int mnDstLoc = 0;
    	
    	MoveDBThread(int nOrgLoc, int nDstLoc)
    	{
    		mnOrgLoc = nOrgLoc;
    		mnDstLoc = nDstLoc;
    	}
    	
    	@Override
    	public void run()
    	{
    		// A move already running, or a database marked locked, reports MOVE_DB_FAIL_OTHER
    		// instead of moving; otherwise both flags are held for the duration of the move.
    		if (!mbMovingDB && !PlayerDBOperate.mbDatabaseLocked)
    		{
    			mbMovingDB = true;
    			PlayerDBOperate.mbDatabaseLocked = true;
    			int nRes = PlayerDBOperate.moveStationList(mContext, mnOrgLoc, mnDstLoc);
    			PlayerDBOperate.mbDatabaseLocked = false;
    			mbMovingDB = false;
    			postResult(nRes);
    		}
    		else
    		{
    			postResult(Player.MOVE_DB_FAIL_OTHER);
    		}
    	}
    	
    	// The result goes out from the main thread, which owns the broadcast intent.
    	private void postResult(final int nRes)
    	{
    		mHandler.post(new Runnable() { public void run() { updateUI("lormedor.player.status", nRes); } });
    	}
    }
    
    /**
     * Fetches the current station's small logo in the background and hands it to the widget
     * through MSG_UPDATE_WIDGET_STATION_LOGO. loadStationLogo keeps one instance in
     * mUpdateLogoTask and replaces it, using forceStop and cancel to make it drop its result.
     */
    private class updateLogoTask extends AsyncTask<Void, Integer, Boolean> 
    {
        /**
         * Set by forceStop or onCancelled; the fetch checks it between steps and recycles any
         * bitmap decoded after it was set.
         */
        private boolean mbForceStop = false;
        /**
         * Sent as arg1 of the final update message.
         */
        private int mnRadId = -1;
        private String mLogoURL = null;
        private HttpURLConnection mConn = null;
        private InputStream mIs = null;
		
		/** background thread, MUST not use view. */
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			updateLogo();
			return true;
		}

		 @Override
		 protected void onPostExecute(Boolean result) 
		 {
            if(!result)
            {
            }
        }
		
		@Override
		protected void onCancelled()
		{
			// onCancelled runs on the main thread; closing the stream and connection here releases
			// whatever the fetch left open.
			mbForceStop = true;
			stopUpdate();
		}
		
		/**
		 * Checks the stop flag before connecting, before opening the stream and before decoding.
		 * Every failure, including running out of memory, yields null.
		 */
		private Bitmap returnBitMap()
		{ 
			Bitmap bitmap = null; 
			
			URL myFileUrl = null; 
			try 
			{ 
				myFileUrl = new URL(mLogoURL); 
			} 
			catch (MalformedURLException e) 
			{ 
				e.printStackTrace(); 
				return null;
			} 
			
			try 
			{ 
				mConn = (HttpURLConnection) myFileUrl.openConnection();
				if (mConn != null && !mbForceStop)
				{
					// A 2 s connect timeout keeps a slow server from holding the fetch long.
					mConn.setConnectTimeout(2000); 
					mConn.setDoInput(true); 
				    mConn.connect();
				}
			    	
				if (mConn != null && !mbForceStop)
					mIs = mConn.getInputStream(); 
				
				if (mIs != null && !mbForceStop)    	
				    bitmap = BitmapFactory.decodeStream(mIs);    
			} 
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
				bitmap = null;
			}
			catch (IOException e) 
			{ 
				e.printStackTrace(); 
				bitmap = null;
			} 
			catch (Exception e) 
			{ 
				e.printStackTrace(); 
				bitmap = null;
			} 
			catch (IncompatibleClassChangeError e)
			{
				e.printStackTrace(); 
				bitmap = null;
			}
			
		    // The stream and connection are closed on every path, which also clears mLogoURL.
		    stopUpdate();
		    if(mbForceStop && bitmap != null)
		    {
		    	bitmap.recycle();
		    	bitmap = null;
		    }
			return bitmap; 
		} 
		
		private void stopUpdate()
		{
			mLogoURL = null;
			if (mIs != null)
			{
				try
				{
					mIs.close();
					mIs = null;
				} 
				catch (IOException e) { e.printStackTrace(); }
				catch (Exception e) { e.printStackTrace(); }
			}
			
			if (mConn != null)
			{
				try
				{
					mConn.disconnect();
					mConn = null;
				} 
				catch (Exception e) { e.printStackTrace(); }
			}
		}
		
		public void forceStop()
		{
			mbForceStop = true;
		}
		
		public void setRadId(int nRadId)
		{
			mnRadId = nRadId;
		}
		
		public void setLogoURL(String sLogoURL)
		{
			mLogoURL = sLogoURL;
		}
		public String getLogoURL()
		{
			return mLogoURL;
		}
		/**
		 * Runs on the background thread: clears the shown logo, fetches the new one and publishes
		 * it.
		 */
		private void updateLogo()
		{
			if (mBmpSmallStationLogo != null)
    			mBmpSmallStationLogo = null;
			// The widget is redrawn without a logo half a second later, unless the fetch finishes
			// first and replaces this message.
			Message msg = mHandler.obtainMessage(MSG_UPDATE_WIDGET_STATION_LOGO, 0, 0);
			mHandler.sendMessageDelayed(msg, 500);
			
			Bitmap bmp = returnBitMap();
			String sDefaultLogoURL = msLogoURLPrefix + "default.png";
			if (bmp == null && mLogoURL != null && !mLogoURL.equalsIgnoreCase(sDefaultLogoURL))
			{
				setLogoURL(sDefaultLogoURL);
				setRadId(0);
				mLogoURL = sDefaultLogoURL;   
			}
			
			// A stopped task leaves mUpdateLogoTask to whatever replaced it; only a task that ran
			// to the end clears the field and publishes its bitmap, which may be null.
			if (!mbForceStop)
			{
				synchronized (PlayerControlMusicService.this)
				{
					mUpdateLogoTask = null;
				}
				mBmpSmallStationLogo = bmp;
				mHandler.removeMessages(MSG_UPDATE_WIDGET_STATION_LOGO);
				msg = mHandler.obtainMessage(MSG_UPDATE_WIDGET_STATION_LOGO, mnRadId, 0);
				mHandler.sendMessage(msg);
			}
		}
    }
}
