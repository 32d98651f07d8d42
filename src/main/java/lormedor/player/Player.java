/*
 * Hosts the app's main screen and links it to a background service. A tab host runs four
 * activities inside this one: list, favorite, now playing and preferences. Commands go to the
 * service as broadcasts that carry a Bundle under msExtraData_OpParams. Direct queries and
 * favorite or preset edits go through the bound IService binder. Replies come back as broadcasts
 * to UpdateReceiver, which turns them into mHandler messages that update tabs, dialogs and the
 * child screens registered through setChild. Exit runs as a sequence of handler messages that
 * waits for the service to go idle before ending the process.
 */
package lormedor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

/**
 * Player is the entry of MediaU. It uses tab host to manage all other UI.
 * Commands sent to service are also through it.
 */
public class Player extends Activity implements TabHost.OnTabChangeListener {
    /**
     * Loads the native player library.
     */
    static {
        // Runs once when the class is first loaded, before any activity instance exists. If the
        // native library cannot be linked, the stack trace is printed and System.exit(0) ends the
        // whole process, so no later native call is reached.
        try {
            System.loadLibrary("MPlayer");
        } catch (UnsatisfiedLinkError ule) {
            ule.printStackTrace();
            System.exit(0);
        }
    }

    /**
     * Command from this AP.<br>
     * {@link #mBundle}<br>
     * {@link #mIntent}<br>
     * {@link #msAction_ToService}<br>
     */
    /*
     * Control
     */
    public static final int PLAY_START = 1;
    /**
     * Command codes travel in the outgoing Bundle under msKey_Cmd. sendCmd forwards only
     * PLAY_START, PLAY_PAUSE, PLAY_RESUME, PLAY_STOP, PLAY_EXIT, DB_UPDATE, DB_STOP,
     * DB_AUTO_UPDATE_CHANGE, MY_MEDIAU_GET_START and MY_MEDIAU_SYNC_START. It drops every other
     * code defined in this class.
     */
    public static final int PLAY_PAUSE = 2;
    public static final int PLAY_RESUME = 3;
    public static final int PLAY_STOP = 4;
    public static final int PLAY_EXIT = 5;
    public static final int PLAY_START_PREV = 6;
    public static final int PLAY_START_NEXT = 7;
    public static final int PLAY_SP_START = 8;
    public static final int NOWPLAY_UPDATE_REQ = 9;
    /*
     * DB
     */
    public static final int DB_UPDATE = 10;
    public static final int DB_AUTO_UPDATE = 11;
    public static final int DB_STOP = 12;
    public static final int DB_AUTO_UPDATE_CHANGE = 13;
    /*
     * Others
     */
    public static final int AUTO_RECONNECT = 50;
    public static final int AUTO_RECONNECT_TIMEOUT = 51;
    public static final int AUTO_RECONNECT_CHANGE = 52;
    public static final int CHANGE_BUFFERING_TIME = 55;

    /**
     * Command from Service (Send back to Player.)<br>
     * {@link #msExtraData_Status}<br>
     */
    /*
     * Control 
     */
    public static final int PLAYSTATE_STOPPED = 0;
    /**
     * These codes are read back from service broadcasts, and their values overlap the command
     * codes above: PLAYSTATE_URLPARSING and PLAY_START are both 1. A value's meaning therefore
     * depends on the channel it arrives on, not on the number alone.
     */
    public static final int PLAYSTATE_URLPARSING = 1;
    public static final int PLAYSTATE_CONNECTING = 2;
    public static final int PLAYSTATE_BUFFERING = 3;
    public static final int PLAYSTATE_PLAYING = 4;
    public static final int PLAYSTATE_PAUSED = 5;
    public static final int PLAYSTATE_START_FAIL = 6;
    /*
     * DB
     */
    public static final int MOVE_DB_OK = 10;
    public static final int MOVE_DB_FAIL_NO_SDCARD = 11;
    public static final int MOVE_DB_FAIL_NO_FILE = 12;
    public static final int MOVE_DB_FAIL_NO_ENOUGH_SPACE = 13;
    public static final int MOVE_DB_FAIL_OTHER = 14;
    public static final int LVL_START = 15;
    public static final int LVL_COMPLETE = 16;
    public static final int LVL_LOG_START = 17;
    public static final int LVL_LOG_COMPLETE = 18;
    public static final int LISTEN_LOG_START = 22;
    public static final int MY_MEDIAU_CHECK_START = 23;
    /**
     * Posted from onServiceConnected when the relaunch condition holds. The handler then starts
     * PlayerLaunch and finishes this activity.
     */
    public static final int SWITCH_RELAUNCH = 30;
    public static final int MOVE_DB_START = 40;
    /*
     * Sleep timer 
     */
    public static final int SLEEP_TIMER_START = 41;
    public static final int SLEEP_TIMER_CANCEL = 42;
    public static final int SLEEP_TIMER_PHASE_ONE = 43;
    public static final int SLEEP_TIMER_PHASE_TWO = 44;
    public static final int SLEEP_TIMER_PHASE_THREE = 45;
    public static final int SLEEP_TIMER_PHASE_END = 46;
    public static final int SP_STOP_TIMER = 47;
    public static final int SP_AUTO_RECONNECT_STATION_TIMEOUT = 48;
    /*
     * Others 
     */
    public static final int GET_LOCANDGENRE_START = 65;
    public static final int LAUNCH_INIT_START = 60;
    public static final int LAUNCH_INIT_CONTINUE = 61;
    public static final int OLD_VERSION_NEED_UPGRADE = 70;
    /*
     * Exit and service state
     */
    public static final int EXIT_START = 1000;
    /**
     * EXIT_START, EXIT_IN_PROGRESS and EXIT_CONTINUE are handler messages that step through the
     * busy exit path begun in exitAP. Each of the first two reposts on a short delay until its
     * condition is met.
     */
    public static final int EXIT_IN_PROGRESS = 1001;
    public static final int EXIT_CONTINUE = 1002;
    /**
     * These two are posted only from inside this class: SERVICE_DISCONNECTED by the
     * ServiceConnection, SERVICE_UNNORMAL by checkServiceUnnoraml.
     */
    public static final int SERVICE_DISCONNECTED = 1005;
    public static final int SERVICE_UNNORMAL = 1010;
    public static final int EXIT_SERVICE = 1011;
    /**
     * My mediaU
     */
    public static final int MY_MEDIAU_CHECK_END = 24;
    /**
     * These reach mHandler as the what of messages that UpdateReceiver builds from the service's
     * My mediaU bundle, with a GET_MEDIA_U_* result in arg1.
     */
    public static final int MY_MEDIAU_GET_START = 25;
    public static final int MY_MEDIAU_GET_END = 26;
    public static final int MY_MEDIAU_SYNC_START = 27;
    public static final int MY_MEDIAU_SYNC_END = 28;

    /**
     * Result codes of My mediaU requests.
     */
    public static final int GET_MEDIA_U_OK = 0;
    /**
     * Carried in arg1 of the My mediaU handler messages. showPrompt maps each error to a message
     * string; GET_MEDIA_U_ERR_OTHER and any unlisted code fall back to the generic failure text.
     */
    public static final int GET_MEDIA_U_ERR_ACCOUNT_EMPTY = 1;
    public static final int GET_MEDIA_U_ERR_ACCOUNT_OR_PWD_INVLIAD = 2;
    public static final int GET_MEDIA_U_ERR_PWD_WRONG = 3;
    public static final int GET_MEDIA_U_ERR_INVALID_VALUE = 4;
    public static final int GET_MEDIA_U_ERR_NO_SDCARD = 5;
    public static final int GET_MEDIA_U_ERR_INVALID_FILE = 6;
    public static final int GET_MEDIA_U_ERR_OTHER = 7;

    public static boolean mbCheckStorage = false;
    public static boolean mbAdmobSDKAvailableForAll = true;
    /**
     * Text of the licensing error dialog. The LVL_LOG_COMPLETE handler case sets it before showing
     * that dialog, and onCreateDialog reads it when the dialog is first built.
     */
    private String msLicensingErrorMsg = null;

    public static final String msPackageName = "lormedor.player";
    
    // Held by this app alone: its broadcasts between the screens and the service carry it
    public static final String msPermission_Broadcast = msPackageName + ".permission.BROADCAST";

    // Main --> Service
    public static final String msAction_ToService = msPackageName + ".to_service";
    
    // List or Activities --> Main
    public static final String msAction_ToList = msPackageName + ".to_list";
    /**
     * The only action UpdateReceiver is registered for. Every reply meant for this screen must use
     * it and be sent with msPermission_Broadcast.
     */
    public static final String msAction_ToActivity = msPackageName + ".to_activity";
    
    // Button -> Main
    public static final String msAction_ToNowPlay = msPackageName + ".to_nowplay";
    
    // List -> Main
    public static final String msAction_ToFavoriteList = msPackageName + ".to_favoritelist";
    
    // Widget -> Main
    public static final String msAction_Play = msPackageName + ".INTENT_ACTION_PLAY";
    public static final String msAction_Stop = msPackageName + ".INTENT_ACTION_STOP";
    public static final String msAction_Next = msPackageName + ".INTENT_ACTION_NEXT";
    public static final String msAction_Prev = msPackageName + ".INTENT_ACTION_PREV";
    // Receiver -> Service
    /*
     * schedule
     */
    public static final String msAction_Schedule_Play = msPackageName + ".INTENT_ACTION_SCHEDULE_PLAY";
    public static final String msAction_Schedule_Set_Alarm = msPackageName + ".INTENT_ACTION_SCHEDULE_PLAY_SET_ALARM";
    /*
     * service start
     */
    public static final String msAction_Custom_Launch_Start_Service = msPackageName + ".CUSTOM_LAUNCH_START_SERVICE";
    public static final String msAction_Custom_Main_Start_Service = msPackageName + ".CUSTOM_MAIN_START_SERVICE";

    // for player play->main activity
    public static final String msExtraData_Status = msPackageName + ".status";

    // Launch(--Activity) -> Main
    public static final String msExtraData_DBUpdate_Launch_Result = msPackageName + ".launch.dboperate.result";
    public static final String msExtraData_DBUpdate_Launch_Updating_Status = msPackageName + ".launch.dboperate.updating_status";
    public static final String msExtraData_Launch_LvlLog_OnComplete = msPackageName + ".launch.LvlLog_OnComplete";
    public static final String msExtraData_Launch_Lvl_OnComplete = msPackageName + ".launch.Lvl_OnComplete";

    // Main(--Activity) -> Main
    public static final String msExtraData_Main_LvlLog_OnComplete = msPackageName + ".player.LvlLog_OnComplete";

    // special
    public static final String msExtraData_Widget_OnUpdate = msPackageName + ".Widget_OnUpdate";
    public static final String msExtraData_NowPlay_PlayInfo = msPackageName + ".nowplay.playinfo";
    public static final String msExtraData_Player_PlayInfo = msPackageName + ".player.playinfo";
    /**
     * Station fields that UpdateReceiver reads to start playback: rad_id, sub_id, rad_name,
     * encrypt, parse, url_play and play_from.
     */
    public static final String msExtraData_PlayList = msPackageName + ".playlist"; // Bundle.
    public static final String msExtraData_Widget_OnPlay = msPackageName + ".Widget_OnPlay";
    public static final String msExtraData_DBUpdate_Result = msPackageName + ".dboperate.result";
    public static final String msExtraData_Player_MymediaU = msPackageName + ".player.mymediau";
    public static final String msExtraData_Index = msPackageName + ".index";
    /**
     * Key under which sendCmd attaches its Bundle. The Intent is reused, so sendCmd removes and
     * re-adds this extra on every send.
     */
    public static final String msExtraData_OpParams = msPackageName + ".opparams"; // Bundle.
    public static final String msExtraData_Volume_Changed = msPackageName + ".volume_changed"; 
    public static final String msExtraData_NowPlay_Update_Favorite = msPackageName + ".playernowplay.update_favorite";
    public static final String msExtraData_PlayList_Update_Favorite = msPackageName + ".playerlist.update_favorite";
    public static final String msExtraData_SleepTimer = msPackageName + ".sleeptimer_phrase";
    public static final String msExtraData_SleepTimer_Phrase = msPackageName + ".sleeptimer_phrase";
    public static final String msExtraData_SP_Status_Changed = msPackageName + ".sp_status_changed";
    public static final String msExtraData_UpgradeHint = msPackageName + ".UpgradeHint";

    // For Bundle
    public static final String msKey_Status = "status";
    public static final String msKey_Cmd = "cmd";
    public static final String msKey_ArgOne = "argone";
    public static final String msKey_ArgTwo = "argtwo";
    public static final String msKey_ArgThree = "argthree";
    public static final String msKey_License = "license";
    public static final String msKey_SP_SysAlarm = "sp_sysalarm";
    public static final String msKey_SongTitle = "songtitle";
    public static final String msKey_Artist = "artist";
    public static final String msKey_PlayFrom = "play_from";
    public static final String msKey_Index = "index";
    public static final String msKey_SleepTime = "sleeptime";
    public static final String msKey_Percent = "percent";

    /**
     * Source of the station being played, packed as play_from by sendCmd. PLAY_FROM_RADIO is also
     * the fallback when a playlist bundle lacks that key.
     */
    public static final int PLAY_FROM_RADIO = 0;
    public static final int PLAY_FROM_TOP = 1;

    /**
     * Menu item ids. onPrepareOptionsMenu adds them per tab and onOptionsItemSelected dispatches
     * on them.
     */
    private final int OPTION_MENU_EXIT = 0;
    private final int OPTION_MENU_SYNC_MY_MEDIAU = 1;
    private final int OPTION_MENU_MANAGE_WIDGET_PRESETS = 2;
    private final int OPTION_MENU_RECOMMEND_STATION = 5;
    private final int OPTION_MENU_SORT_AND_FILTER = 6;

    /**
     * UpdateReceiver overwrites the station fields below from each playlist bundle, and sendCmd
     * packs them for PLAY_START. The station sent is therefore always the last one received.
     */
    private int mnRadId = 0;
    private int mnSubId = 0;
    private String msRadName = null;
    private boolean mbEncrypted = false;
    private boolean mbParse = true;
    private int mnPlayFrom = PLAY_FROM_RADIO;

    private Context mContext = null;

    private Intent mPlayerControlMusicServiceIntent = null;

    /**
     * Key of the nested Bundle that holds the tab activities' saved state. onSaveInstanceState
     * writes it and onCreate reads it back.
     */
    private final static String STATES_KEY = "android:states";

    /**
     * Set once onCreate has run. finish tears down the waiting dialog and the handler only when it
     * is true.
     */
    private boolean mbActivityInited = false;

    private String mOrgURL = "/sdcard/1.wma";
    private TabHost mTabHost = null;

    /**
     * Tab index that returnFromNowPlaying switches back to. onTabChanged updates it on every tab
     * change except a change to the now-playing tab.
     */
    private int mnReturnFromNowPlayingIndex = 0;

    /**
     * Runs the tab activities inside this one in single mode. Each lifecycle callback below
     * forwards to it so the embedded screens follow this activity's state.
     */
    protected LocalActivityManager mLocalActivityManager = new LocalActivityManager(this, true);

    /**
     * Tab screens registered by setChild, indexed by tab. The code casts slots 0 and 1 to
     * PlayerList, slot 2 to PlayerNowPlay and slot 3 to PlayerPreference. onDestroy sets the array
     * to null, so most readers check it before indexing.
     */
    private Activity[] mChildActivitys = new Activity[5];

    /**
     * Location and genre lists handed to callers by reference through the getters. initLocAndGen
     * creates or empties them and then sets the flag.
     */
    private boolean mbLocAndGenInited = false;
    private ArrayList<Map<String, Object>> mArrayLocList = null;
    private ArrayList<Map<String, Object>> mArrayGenreList = null;

    /**
     * Binder and proxy for the bound service. Both are set in onServiceConnected and cleared on
     * disconnect. Service calls here check the proxy first and fall back to idle or false values
     * when it is missing.
     */
    private IBinder mBinder = null;
    private IService mIService = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so both calls come
        // before createView sets the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        // Restores the embedded tab activities from the nested bundle saved by
        // onSaveInstanceState; the value is null on a fresh start.
        Bundle states = savedInstanceState != null ? savedInstanceState.getBundle(STATES_KEY) : null;
        mLocalActivityManager.dispatchCreate(states);
        mContext = this;

        mbActivityInited = true;

        // The receiver is registered with msPermission_Broadcast, so only broadcasters holding
        // that permission reach it. finish unregisters it and nulls the field, and this guard
        // keeps it from being registered twice.
        if (mUpdateReceiver == null) {
            mUpdateReceiver = new UpdateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(msAction_ToActivity);
            registerReceiver(mUpdateReceiver, intentFilter, msPermission_Broadcast, null);
        }
        // Binding is asynchronous, so the service is not usable until onServiceConnected runs.
        // Until that callback either shows the tabs or relaunches, the tab host built next stays
        // invisible.
        connectService();
        createView(null);
        mTabHost.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onTabChanged(String tagString) {
        // Sets the bg color of the tab widget according to the active tab
        {
            if (tagString.equals(getString(R.string.tab_tag_setting))) {
                mTabHost.getTabWidget().setBackgroundColor(getResources().getColor(R.color.black));
            } else {
                mTabHost.getTabWidget().setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
        // Remember the tab to return to from now playing.
        if (tagString.equals(getString(R.string.tab_tag_list))) {
            // Choosing the now-playing tab leaves the stored index unchanged, so
            // returnFromNowPlaying goes back to whichever other tab was last active.
            mnReturnFromNowPlayingIndex = 0;
        } else if (tagString.equals(getString(R.string.tab_tag_favorite))) {
            mnReturnFromNowPlayingIndex = 1;
        } else if (tagString.equals(getString(R.string.tab_tag_nowplay))) {

        } else if (tagString.equals(getString(R.string.tab_tag_setting))) {
            mnReturnFromNowPlayingIndex = 3;
        } else {
            // An unknown tag stores 4. With four tabs returnFromNowPlaying treats 4 as out of
            // range and resets it to 0, the list tab.
            mnReturnFromNowPlayingIndex = 4;
        }
    }

    private void createView(Configuration newConfig) {
        // The order in which tabs are added fixes the indexes used everywhere else: 0 list, 1
        // favorite, 2 now playing, 3 settings.
        setContentView(R.layout.main);
        mTabHost = (TabHost)findViewById(R.id.tabhost);
        mTabHost.setup(mLocalActivityManager);

        Intent intentList = new Intent(this, PlayerList.class);
        // The favorite tab reuses this same Bundle. The list intent keeps its own list type
        // because putExtras copies the bundle's entries into the intent at the time of the call.
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.key_bundle_listtype), getString(R.string.tab_tag_list));
        intentList.putExtras(bundle);
        TabHost.TabSpec tspec1 = mTabHost.newTabSpec(getString(R.string.tab_tag_list)).setIndicator("")
                .setContent(intentList);
        mTabHost.addTab(tspec1);

        Intent intentFav = new Intent(this, PlayerList.class);
        bundle.putString(getString(R.string.key_bundle_listtype), getString(R.string.tab_tag_favorite));
        intentFav.putExtras(bundle);
        mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.tab_tag_favorite)).setIndicator("")
                .setContent(intentFav));

        mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.tab_tag_nowplay)).setIndicator("")
                .setContent(new Intent(this, PlayerNowPlay.class)));
        mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.tab_tag_setting)).setIndicator("")
                .setContent(new Intent(this, PlayerPreference.class)));
        mTabHost.getTabWidget().setBackgroundColor(getResources().getColor(R.color.white));

        // Register listeners for newly created tab
        mTabHost.setOnTabChangedListener(this);
        // Now playing starts disabled and unfocusable so it cannot be selected before playback.
        // sendCmd, onStartPlayByWidget and onServiceConnected enable it later.
        mTabHost.setCurrentTab(0);
        mTabHost.getTabWidget().getChildAt(2).setFocusable(false);
        mTabHost.getTabWidget().getChildAt(2).setEnabled(false);
        // Every tab indicator has empty text, so these backgrounds are the only visual that tells
        // the tabs apart.
        mTabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.custom_tab_list);
        mTabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.custom_tab_bookmark);
        mTabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.custom_tab_nowplaying);
        mTabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.custom_tab_setting);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The now-playing screen is told about the change first. If it is finishing as a result,
        // this activity skips its own layout work.
        if (mChildActivitys != null && mChildActivitys[2] != null) {
            ((PlayerNowPlay)mChildActivitys[2]).onConfigurationChanged(newConfig);
            if (((PlayerNowPlay)mChildActivitys[2]).isFinishing()) {
                return;
            }
        }
        if (isFinishing()) {
            return;
        }

        TabWidget tw = mTabHost.getTabWidget();
        if (tw == null) {
            return;
        }

        // The backgrounds are rebuilt from the XML resources rather than reused, so each tab picks
        // up the drawable for the new configuration. The order of this array must match the tab
        // order.
        int nIndex = 0;
        int nTabIdArray[] = {
                R.drawable.custom_tab_list,
                R.drawable.custom_tab_bookmark,
                R.drawable.custom_tab_nowplaying,
                R.drawable.custom_tab_setting
        };
        for (int nTabId : nTabIdArray) {
            View v = tw.getChildAt(nIndex);
            if (v != null) {
                try {
                    // The parser is closed once the drawable is built. An OutOfMemoryError here
                    // exits the whole app, while any other failure leaves that tab with its old
                    // background and moves on to the next.
                    XmlResourceParser xpp = getResources().getXml(nTabId);
                    Drawable drawable = Drawable.createFromXml(getResources(), xpp);
                    xpp.close();
                    v.setBackgroundDrawable(drawable);
                } catch (OutOfMemoryError oome) {
                    oome.printStackTrace();
                    exitAP();
                    return;
                } catch (Exception e1) {
                }
            }
            nIndex++;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bFinish = false;
        // Only the first press of Back is handled here; held-key repeats and other keys go to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            boolean bPlaying = false;
            boolean bConnecting = false;
            boolean bSPCreating = false;
            // Service state defaults to idle when there is no service or a remote call fails,
            // which leads to a full exit.
            if (mIService != null) {
                try {
                    bPlaying = mIService.isPlaying();
                    bConnecting = mIService.isConnecting();
                    bSPCreating = mIService.isSP();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // When the service is idle, the service and the process are shut down. When it is
            // busy, only this screen closes, so playback or connecting goes on in the background.
            if (!bPlaying && !bConnecting && !bSPCreating) {
                exitAP();
            } else {
                finish();
            }
            
            bFinish = true;
        } else {
            bFinish = super.onKeyDown(keyCode, event);
        }
        return bFinish;
    }

    @Override
    public void finish() {
        // Drops the waiting dialog and nulls mHandler. From then on checkServiceUnnoraml and
        // onLVLLogComplete, which check it for null, stop posting messages.
        if (mbActivityInited) {
            if (mProgressDialogWaiting != null) {
                removeDialog(DIALOG_PROGRESS_WAITING);
                mProgressDialogWaiting = null;
            }
            mHandler = null;
        }

        // Unbinding or unregistering something that is not bound or registered throws
        // IllegalArgumentException. Ignoring it lets finish run more than once without failing.
        try {
            unbindService(mServiceConnection);
        } catch (IllegalArgumentException ig) {

        }

        if (mUpdateReceiver != null) {
            try {
                unregisterReceiver(mUpdateReceiver);
                mUpdateReceiver = null;
            } catch (IllegalArgumentException ig) {
            }
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The lists are emptied before release, so any caller still holding them from
        // getLocListArray or getGenListArray sees them empty.
        if (mArrayLocList != null) {
            mArrayLocList.clear();
            mArrayLocList = null;
        }
        if (mArrayGenreList != null) {
            mArrayGenreList.clear();
            mArrayGenreList = null;
        }

        // Child activities are destroyed before the references below are dropped; isFinishing is
        // passed on to the manager's teardown.
        if (mLocalActivityManager != null) {
            mLocalActivityManager.dispatchDestroy(isFinishing());
            mLocalActivityManager = null;
        }

        mContext = null;

        msRadName = null;

        mPlayerControlMusicServiceIntent = null;

        mOrgURL = null;
        mTabHost = null;

        // Nulling the child array makes setChild do nothing from now on. The next step clears the
        // application-wide reference set in onServiceConnected, so the application stops pointing
        // at this destroyed activity.
        mChildActivitys = null;
        
        ((MyApp)getApplication()).setMainActivity(null);
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume, pause, stop and save are each forwarded to the embedded tab activities after
        // this activity's own callback has run.
        mLocalActivityManager.dispatchResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A state bundle is stored only when it is non-null; onCreate treats a missing key as no
        // saved state.
        Bundle bundle = mLocalActivityManager.saveInstanceState();
        if (bundle != null) {
            outState.putBundle(STATES_KEY, bundle);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocalActivityManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLocalActivityManager.dispatchStop();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean res = true;
        // The menu is rebuilt every time it opens, because its items depend on the current tab and
        // the service's play state. Nothing is shown while the activity is finishing.
        if (isFinishing()) {
            return false;
        }

        menu.clear();
        MenuItem mi = null;
        // The list tab offers the recommend and sort items only after the list screen has
        // registered through setChild.
        if (mTabHost != null && mTabHost.getCurrentTab() == 0 && mChildActivitys != null) {
            Activity cl = mChildActivitys[mTabHost.getCurrentTab()];
            if (cl != null) {
                mi = menu.add(0, OPTION_MENU_RECOMMEND_STATION, 0, R.string.recommend_station);
                if (mi != null)
                    mi.setIcon(android.R.drawable.ic_menu_add);

                // sort and filter
                mi = menu.add(0, OPTION_MENU_SORT_AND_FILTER, 0, R.string.sort_and_filter);
                if (mi != null)
                    mi.setIcon(android.R.drawable.ic_menu_sort_by_size);
            }

        } else if (mTabHost != null && mTabHost.getCurrentTab() == 1 && mChildActivitys != null) {
            Activity cl = mChildActivitys[mTabHost.getCurrentTab()];
            if (cl != null) {
                // Which favorite-tab items appear depends on the sub-list the PlayerList is
                // showing: presets add manage, My mediaU adds sync.
                if (((PlayerList)cl).isInPresetsList()) {
                    mi = menu.add(0, OPTION_MENU_MANAGE_WIDGET_PRESETS, 0, R.string.manage);
                    if (mi != null)
                        mi.setIcon(android.R.drawable.ic_menu_manage);
                }
                if (((PlayerList)cl).isInMymediaUList()) {
                    // sync My mediaU
                    mi = menu.add(0, OPTION_MENU_SYNC_MY_MEDIAU, 0, R.string.sync_my_mediau);
                    if (mi != null)
                        mi.setIcon(R.drawable.ic_menu_refresh);
                }
            }
        }
        // If the first service query throws, the exit item is never added and the menu holds only
        // the tab items. Without a service the item reads plain exit.
        try {
            if (mIService != null && (mIService.isPlaying()
                    || mIService.isConnecting())) {
                mi = menu.add(0, OPTION_MENU_EXIT, 0, R.string.stop_and_exit);
            } else {
                mi = menu.add(0, OPTION_MENU_EXIT, 0, R.string.exit);
            }
            if (mi != null)
                mi.setIcon(R.drawable.ic_lock_power_off);
            
            // change title
            if (mIService != null && (mIService.isPlaying()
                    || mIService.isConnecting())) {
                // Retitles the last item, which is the exit item just added above.
                menu.getItem(menu.size() - 1).setTitle(R.string.stop_and_exit);
            } else {
                menu.getItem(menu.size() - 1).setTitle(R.string.exit);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return res;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true is enough for the menu to open; its items are added in
        // onPrepareOptionsMenu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean Result = true;
        switch (item.getItemId()) {
            case OPTION_MENU_EXIT:
                exitAP();
                break;
            // Both list actions check the tab and the registered child again instead of relying on
            // the state from when the menu was built.
            case OPTION_MENU_MANAGE_WIDGET_PRESETS:
                if (mTabHost != null && mTabHost.getCurrentTab() == 1
                        && mChildActivitys != null) {
                    Activity playerList = mChildActivitys[mTabHost.getCurrentTab()];
                    if (playerList != null) {
                        ((PlayerList)playerList).showManageWidgetPresetDialog();
                    }
                }
                break;
            case OPTION_MENU_SYNC_MY_MEDIAU:
                // syncMymediaU makes its own favorite-tab check and sends the command only from
                // there.
                syncMymediaU();
                break;
            case OPTION_MENU_RECOMMEND_STATION:
                // recommend station
                if (mTabHost != null && mTabHost.getCurrentTab() == 0
                        && mChildActivitys != null) {
                    Activity playerList = mChildActivitys[mTabHost.getCurrentTab()];
                    if (playerList != null) {
                        ((PlayerList)playerList).showRecommendDialog();
                    }
                }

                break;
            case OPTION_MENU_SORT_AND_FILTER:
                // sort and filter
                if (mTabHost != null && mTabHost.getCurrentTab() == 0
                        && mChildActivitys != null) {
                    // When the webcast data needs an update, sorting does not open. The hint is
                    // shown instead, and DB_UPDATE goes through the handler to sendCmd.
                    if (PlayerDBOperate.isDBNeedUpdateForWebcast(mContext)) {
                        // update db first
                        showUpdateDBHintDlg();
                        mHandler.sendEmptyMessage(DB_UPDATE);
                    } else {
                        Activity playerList = mChildActivitys[mTabHost.getCurrentTab()];
                        if (playerList != null) {
                            ((PlayerList)playerList).showSortAndFilterDlg();
                        }
                    }
                }
                break;
            default:
                Result = false;
                break;
        }
        return Result;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public void exitAP() {
        // Query failures and a dead or missing binder all count as idle and take the immediate
        // exit path.
        boolean bPlaying = false;
        boolean bConnecting = false;
        boolean bDBUpdating = false;
        if (mIService != null
                && mBinder != null
                && mBinder.isBinderAlive()) {
            try {
                bPlaying = mIService.isPlaying();
                bConnecting = mIService.isConnecting();
                bDBUpdating = mIService.isDBUpdating();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // When the service is busy, a waiting dialog that cannot be cancelled is shown, and the
        // handler asks the service to prepare once the dialog is visible. When it is idle, the app
        // prepares and exits at once, also deinitialising the widget.
        if (bPlaying || bConnecting || bDBUpdating) {
            // shutdown dialog
            showDialogEx(DIALOG_PROGRESS_WAITING);
            mHandler.sendEmptyMessage(EXIT_START);
        } else {
            exitAPStart();
            exitAPContinue(true);
        }
    }

    public void exitAPStart() {
        // Does nothing without a live binder. Otherwise it asks the service to prepare for
        // shutdown, which the busy path then waits on by polling.
        if (mIService == null
                || mBinder == null
                || !mBinder.isBinderAlive()) {
            return;
        }
        
        try {
            mIService.onPrepareAPExit();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The idle path passes true so the widget is deinitialised; the handler's EXIT_CONTINUE passes
     * false. In every branch the method stops the service when the binder is alive and then ends
     * the process with System.exit(0).
     */
    public void exitAPContinue(boolean bDeinitWidget) {
        if (bDeinitWidget
                && mIService != null
                && mBinder != null  
                && mBinder.isBinderAlive()) {
            try {
                mIService.deinitWidgetBeforeExitAP(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (Build.VERSION.SDK.equals("1") ||
                Build.VERSION.SDK.equals("2") ||
                Build.VERSION.SDK.equals("3") ||
                Build.VERSION.SDK.equals("4") ||
                Build.VERSION.SDK.equals("5") ||
                Build.VERSION.SDK.equals("6") ||
                Build.VERSION.SDK.equals("7") ) {
            if (mIService != null
                    && mBinder != null
                    && mBinder.isBinderAlive()) {
                try {
                    mIService.stopSelf();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            System.exit(0);
            return;
        }

        if (mIService != null
                && mBinder != null
                && mBinder.isBinderAlive()) {
            try {
                mIService.stopSelf();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        System.exit(0);
    }

    private void onStartPlayByWidget() {
        // modify playing state to "playing".
        mTabHost.getTabWidget().getChildAt(2).setFocusable(true);
        mTabHost.getTabWidget().getChildAt(2).setEnabled(true);
        mTabHost.setCurrentTab(2);
    }

    /**
     * Returns true only when the code is one that gets forwarded and sendBroadcastToService
     * accepted it. An activity that is finishing sends nothing and gets false.
     */
    private boolean sendCmd(int nCmd) {
        boolean bRes = false;

        if (isFinishing()) {
            return bRes;
        }

        // The Intent and Bundle are kept in fields and reused, so the old extra and bundle entries
        // are cleared before each command is packed.
        if (mIntent == null) {
            mIntent = new Intent();
        } else {
            mIntent.removeExtra(msExtraData_OpParams);
        }
        mIntent.setAction(msAction_ToService);
        if (mBundle == null) {
            mBundle = new Bundle();
        } else {
            mBundle.clear();
        }

        boolean bSend = true;
        // Only PLAY_START adds station fields; the other forwarded commands carry just msKey_Cmd.
        // An unlisted code such as PLAY_START_NEXT sets bSend false and is never broadcast.
        switch (nCmd) {
            case PLAY_EXIT:
                break;
            case PLAY_START:
                mBundle.putInt("rad_id", mnRadId);
                mBundle.putInt("sub_id", mnSubId);
                mBundle.putString("rad_name", msRadName);
                mBundle.putString("url_play", mOrgURL);
                mBundle.putBoolean("parse", mbParse);
                mBundle.putBoolean("encrypt", mbEncrypted);
                mBundle.putInt("play_from", mnPlayFrom);
                break;
            case PLAY_PAUSE:
            case PLAY_RESUME:
            case PLAY_STOP:
                break;
            case DB_UPDATE:
            case DB_STOP:
            case DB_AUTO_UPDATE_CHANGE:
                break;
            case MY_MEDIAU_GET_START:
                break;
            case MY_MEDIAU_SYNC_START:
                break;
            default:
                bSend = false;
                break;
        }
        if (bSend) {
            mBundle.putInt(msKey_Cmd, nCmd);
            mIntent.putExtra(msExtraData_OpParams, mBundle);
            // The tab switch happens before the broadcast and does not depend on whether it is
            // delivered.
            if (nCmd == PLAY_START) {
                // modify playing state to "playing".
                mTabHost.getTabWidget().getChildAt(2).setFocusable(true);
                mTabHost.getTabWidget().getChildAt(2).setEnabled(true);
                mTabHost.setCurrentTab(2);
            }
            // False here means either the service was not connected and a reconnect was started,
            // or its binder failed the ping.
            bRes = sendBroadcastToService(mIntent);
        }

        return bRes;
    }

    // ============================================================
    // Shutdown and Notify User
    // ============================================================
    public final int DIALOG_PROGRESS_WAITING = 0;
    /**
     * Dialog ids double as indexes into the arrays in showDialogEx and dismissDialogEx, so ids 0
     * to 5 must stay in the same order as those array entries.
     */
    public final int DIALOG_PROGRESS_MOVING_DB = 1;
    private final int MY_MEDIAU_DIALOG_CONFIRM = 2;
    private final int DIALOG_LICENSING_DONT_ALLOW = 3;
    private final int DIALOG_LICENSING_ERROR = 4;
    private final int ALERT_DIALOG_SERVICE_UNNORMAL = 5;
    /**
     * These fields are assigned in onCreateDialog. Managed dialogs are built once per id and then
     * reused, so each field stays null until its dialog is first shown.
     */
    private ProgressDialog mProgressDialogWaiting = null;
    private ProgressDialog mProgressDialogMovingDB = null;
    private AlertDialog mMyMediaUConfirmDialog = null;
    private AlertDialog mDialogLicensingDontAllow = null;
    private AlertDialog mDialogLicensingError = null;
    private AlertDialog mAlertDilgServiceUnnormal = null;
    private AlertDialog mUpdateDBHintDlg = null;
    private AlertDialog mUpgradeHintDlg = null;

    /**
     * Looks up the current dialog by id; for example, id 2 selects mMyMediaUConfirmDialog.
     * showDialog is skipped when that dialog is already on screen.
     */
    public void showDialogEx(int nDialogId) {
        // The array is built on each call, so it holds the fields' current values, including
        // dialogs created since the last call.
        Dialog[] dlg = { mProgressDialogWaiting, mProgressDialogMovingDB,
                mMyMediaUConfirmDialog, mDialogLicensingDontAllow, mDialogLicensingError, mAlertDilgServiceUnnormal };
        switch (nDialogId) {
            case DIALOG_PROGRESS_WAITING:
            case DIALOG_PROGRESS_MOVING_DB:
            case MY_MEDIAU_DIALOG_CONFIRM:
            case DIALOG_LICENSING_DONT_ALLOW:
            case DIALOG_LICENSING_ERROR:
            case ALERT_DIALOG_SERVICE_UNNORMAL:
                if (dlg[nDialogId] != null
                        && dlg[nDialogId].isShowing()) {
                    break;
                }
                showDialog(nDialogId);
                break;
            default:
                // ignore
                break;
        }
    }

    /**
     * Dismisses only a dialog that exists and is showing. Calling it for a dialog that was never
     * shown has no effect.
     */
    public void dismissDialogEx(int nDialogId) {
        Dialog[] dlg = { mProgressDialogWaiting, mProgressDialogMovingDB,
                mMyMediaUConfirmDialog, mDialogLicensingDontAllow, mDialogLicensingError, mAlertDilgServiceUnnormal };
        switch (nDialogId) {
            case DIALOG_PROGRESS_WAITING:
            case DIALOG_PROGRESS_MOVING_DB:
            case MY_MEDIAU_DIALOG_CONFIRM:
            case DIALOG_LICENSING_DONT_ALLOW:
            case DIALOG_LICENSING_ERROR:
            case ALERT_DIALOG_SERVICE_UNNORMAL:
                if (dlg[nDialogId] != null
                        && dlg[nDialogId].isShowing()) {
                    dismissDialog(nDialogId);
                }
                break;
            default:
                // ignore
                break;
        }
    }

    /**
     * Picks a message for the result code; for example, GET_MEDIA_U_ERR_PWD_WRONG selects
     * get_my_mediau_pwd_wrong. An empty account after a check shows a toast, while after a sync or
     * get it opens the confirm dialog instead.
     */
    public void showPrompt(int nType, int nCode) {
        // The generic failure text covers GET_MEDIA_U_ERR_OTHER and any code not listed below.
        int nResId = R.string.get_my_mediau_fail;
        switch (nCode) {
            case GET_MEDIA_U_ERR_ACCOUNT_EMPTY:
                nResId = R.string.get_my_mediau_account_or_pwd_invalid;
                break;
            case GET_MEDIA_U_ERR_ACCOUNT_OR_PWD_INVLIAD:
                nResId = R.string.get_my_mediau_account_or_pwd_invalid;
                break;
            case GET_MEDIA_U_ERR_PWD_WRONG:
                nResId = R.string.get_my_mediau_pwd_wrong;
                break;
            case GET_MEDIA_U_ERR_INVALID_VALUE:
                nResId = R.string.get_my_mediau_account_invalid;
                break;
            case GET_MEDIA_U_ERR_NO_SDCARD:
                nResId = R.string.no_sdcard;
                break;
            case GET_MEDIA_U_ERR_INVALID_FILE:
                nResId = R.string.get_my_mediau_file_invalid;
                break;
        }
        if (nType == MY_MEDIAU_CHECK_END
                || nCode != GET_MEDIA_U_ERR_ACCOUNT_EMPTY) {
            Toast.makeText(Player.this, nResId, Toast.LENGTH_SHORT).show();
        } else {
            showDialogEx(MY_MEDIAU_DIALOG_CONFIRM);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Both progress dialogs are indeterminate and cannot be cancelled, so they stay until
            // dismissDialogEx or finish removes them.
            case DIALOG_PROGRESS_WAITING: {
                mProgressDialogWaiting = new ProgressDialog(Player.this);
                mProgressDialogWaiting.setMessage(getString(R.string.please_wait));
                mProgressDialogWaiting.setIndeterminate(true);
                mProgressDialogWaiting.setCancelable(false);
                dialog = mProgressDialogWaiting;
            }
                break;
            case DIALOG_PROGRESS_MOVING_DB: {
                mProgressDialogMovingDB = new ProgressDialog(Player.this);
                mProgressDialogMovingDB.setMessage(getString(R.string.please_wait_moving_db));
                mProgressDialogMovingDB.setIndeterminate(true);
                mProgressDialogMovingDB.setCancelable(false);
                dialog = mProgressDialogMovingDB;
            }
                break;
            case MY_MEDIAU_DIALOG_CONFIRM:
                // OK only closes the dialog; the account has to be entered elsewhere.
                mMyMediaUConfirmDialog = new AlertDialog.Builder(Player.this)
                        .setTitle(R.string.my_media_u)
                        .setMessage(R.string.get_my_mediau_account_empty)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .create();
                dialog = mMyMediaUConfirmDialog;
                break;
            case DIALOG_LICENSING_DONT_ALLOW: {
                int nBodyResId = R.string.unlicensed_dialog_body;
                // The value stays -1 when there is no service or the query fails, which keeps the
                // default unlicensed body.
                int nLastVerifyResponseCode = -1;
                if (mIService != null) {
                    try {
                        nLastVerifyResponseCode = mIService.getLastVerifyResponse();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                if (nLastVerifyResponseCode == 4
                        || nLastVerifyResponseCode == 0x101) { // server unavailable
                    nBodyResId = R.string.server_unavailable;
                }
                // This dialog cannot be cancelled, so the only way out is the exit button, which
                // runs the full exitAP path.
                mDialogLicensingDontAllow = new AlertDialog.Builder(Player.this)
                        .setTitle(R.string.unlicensed_dialog_title)
                        .setMessage(nBodyResId)
                        .setCancelable(false)
                        .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                exitAP();
                                // exit app
                            }
                        })
                        .create();
                dialog = mDialogLicensingDontAllow;
            }
                break;
            case DIALOG_LICENSING_ERROR: {
                // msLicensingErrorMsg must be set before the first showDialog for this id. Later
                // changes reach the existing dialog through the LVL_LOG_COMPLETE handler case.
                mDialogLicensingError = new AlertDialog.Builder(Player.this)
                        .setTitle(R.string.unlicensed_dialog_title)
                        .setMessage(msLicensingErrorMsg)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                exitAP();
                                // exit app
                            }
                        })
                        .create();
                dialog = mDialogLicensingError;
            }
                break;
            case ALERT_DIALOG_SERVICE_UNNORMAL: {
                // Shown through showDialogEx from the SERVICE_UNNORMAL handler case after a binder
                // fails its ping.
                mAlertDilgServiceUnnormal = new AlertDialog.Builder(Player.this)
                        .setTitle(R.string.service_unnormal)
                        .setMessage(R.string.service_unnormal_msg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .create();
                dialog = mAlertDilgServiceUnnormal;
            }
                break;
        }
        return dialog;
    }

    /**
     * Built lazily once and reused. It is shown directly rather than through the managed dialog
     * ids, so showDialogEx does not track it.
     */
    private void showUpdateDBHintDlg() {
        if (mUpdateDBHintDlg == null) {
            mUpdateDBHintDlg = new AlertDialog.Builder(Player.this)
                    .setTitle(R.string.db_need_update_title)
                    .setMessage(R.string.db_need_update_content)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .create();
        }
        mUpdateDBHintDlg.show();
    }

    /**
     * Built once and reused like the database hint. The OK button has no listener, so pressing it
     * only closes the dialog.
     */
    private void showUpgradeHint() {
        if (mUpgradeHintDlg == null) {
            mUpgradeHintDlg = new AlertDialog.Builder(Player.this)
                    .setMessage(R.string.old_version_need_upgrade)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        mUpgradeHintDlg.show();
    }

    // ============================================================
    // Service Interaction
    // ============================================================

    private void connectService() {
        // Starting as well as binding keeps the service running after finish unbinds. setPackage
        // limits the intent to this app's own package.
        if (mPlayerControlMusicServiceIntent == null) {
            mPlayerControlMusicServiceIntent = new Intent(msAction_Custom_Main_Start_Service).setPackage(getPackageName());
        }
        startService(mPlayerControlMusicServiceIntent);
        bindService(mPlayerControlMusicServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns false without sending when the service is not connected or its binder is dead,
     * starting a reconnect whose outcome arrives later in onServiceConnected. It also returns
     * false when the binder fails its ping. Otherwise the broadcast goes out with
     * msPermission_Broadcast.
     */
    public boolean sendBroadcastToService(Intent intent) {
        boolean bRes = true;
        
        if (mIService == null
                || mBinder == null
                || !mBinder.isBinderAlive()) {
            connectService();
            bRes = false;
        } else if (checkServiceUnnoraml()) {
            bRes = false;
        } else {
            sendBroadcast(intent, msPermission_Broadcast);
        }
        
        return bRes;
    }

    // return true for abnormal.
    private boolean checkServiceUnnoraml() {
        // A missing or dead binder is not reported as abnormal here. Callers handle that case
        // through their own null checks or a reconnect.
        boolean bRes = false;
        if (mIService != null
                && mBinder != null
                && mBinder.isBinderAlive()) {
            // a live binder that fails the ping means the service is abnormal
            if (!mBinder.pingBinder()) {
                bRes = true;
                if (mHandler != null) {
                    // show the dialog on the UI thread
                    mHandler.sendEmptyMessage(SERVICE_UNNORMAL);
                }
            }
        }

        return bRes;
    }

    public void returnFromNowPlaying() {
        // Shows the tab bar and switches back to the remembered tab, resetting an out-of-range
        // index to the list tab.
        TabWidget tabWidget = mTabHost.getTabWidget();
        tabWidget.setVisibility(View.VISIBLE);
        if (mnReturnFromNowPlayingIndex < 0 || mnReturnFromNowPlayingIndex >= mTabHost.getTabWidget().getChildCount()) {
            mnReturnFromNowPlayingIndex = 0;
        }
        mTabHost.setCurrentTab(mnReturnFromNowPlayingIndex);
    }

    /**
     * Tab screens call this to register themselves; nIndex must lie within 0 to 4. After onDestroy
     * the call is ignored.
     */
    public void setChild(Activity activity, int nIndex) {
        if (mChildActivitys != null)
            mChildActivitys[nIndex] = activity;
    }

    /**
     * The service's string is not used. Only the notice is posted, so the licensing result is read
     * and shown on the handler.
     */
    private void onLVLLogComplete(String sRet) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(Player.LVL_LOG_COMPLETE);
        }
    }

    public boolean isLocAndGenInited() {
        return mbLocAndGenInited;
    }

    public void initLocAndGen() {
        // Existing lists are emptied in place, so references already handed out by the getters
        // stay valid but lose their contents.
        if (mArrayLocList == null) {
            mArrayLocList = new ArrayList<Map<String, Object>>();
        } else {
            mArrayLocList.clear();
        }
        if (mArrayGenreList == null) {
            mArrayGenreList = new ArrayList<Map<String, Object>>();
        } else {
            mArrayGenreList.clear();
        }
        mbLocAndGenInited = true;
    }

    public ArrayList<Map<String, Object>> getLocListArray() {
        return mArrayLocList;
    }

    public ArrayList<Map<String, Object>> getGenListArray() {
        return mArrayGenreList;
    }

    public void syncMymediaU() {
        // Sync runs only from the favorite tab. The waiting dialog appears only when the command
        // was sent, and MY_MEDIAU_SYNC_END later dismisses it.
        if (mTabHost != null && mTabHost.getCurrentTab() == 1) {
            if (sendCmd(MY_MEDIAU_SYNC_START)) {
                showDialogEx(DIALOG_PROGRESS_WAITING);
            }
        }
    }
    
    /**
     * This pattern is shared by the favorite and preset proxies below. An abnormal binder or a
     * missing service yields false, and a RemoteException is printed and also yields false.
     * Otherwise the service's own answer is returned.
     */
    public boolean findInFavorite(int nRadId, int nGenId, int nLocId, String sProvId, String sCityId) {
        boolean bRet = false;
        if (checkServiceUnnoraml()) {
            return bRet;
        }
        
        if (mIService != null) {
            try {
                bRet = mIService.findInFavorite(nRadId, nGenId, nLocId, sProvId, sCityId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
            
        return bRet;
    }
    
    /**
     * Time and sequence are passed through unchanged; how they order the favorites is up to the
     * service.
     */
    public boolean addStationToFavorite(int nRad_id, int nSub_id, String sRad_Name, long lTime, int nSequence) {
        boolean bRet = false;
        if (checkServiceUnnoraml()) {
            return bRet;
        }
        
        if (mIService != null) {
            try {
                bRet = mIService.addStationToFavorite(nRad_id, nSub_id, sRad_Name, lTime, nSequence);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
            
        return bRet;
    }

    /**
     * Location favorites are keyed by the numeric id together with the province and city strings,
     * passed as given.
     */
    public boolean addLocationToFavorite(int nLoc_id, String sProv_id, String sCity_id, long lTime, int nSequence) {
        boolean bRet = false;
        if (checkServiceUnnoraml()) {
            return bRet;
        }
        
        if (mIService != null) {
            try {
                bRet = mIService.addLocationToFavorite(nLoc_id, sProv_id, sCity_id, lTime, nSequence);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
            
        return bRet;
    }

    public boolean addGenreToFavorite(int Gen_id, long lTime, int nSequence) {
        boolean bRet = false;
        if (checkServiceUnnoraml()) {
            return bRet;
        }
        
        if (mIService != null) {
            try {
                bRet = mIService.addGenreToFavorite(Gen_id, lTime, nSequence);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
            
        return bRet;
    }

    /**
     * Removal is keyed by the same three station values used when adding.
     */
    public boolean deleteStationFromFavorite(int nRad_id, int nSub_id, String sRad_Name) {
        boolean bRet = false;
        if (checkServiceUnnoraml()) {
            return bRet;
        }
        
        if (mIService != null) {
            try {
                bRet = mIService.deleteStationFromFavorite(nRad_id, nSub_id, sRad_Name);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
            
        return bRet;
    }

    public boolean deleteLocationFromFavorite(int nLoc_id, String sProv_id, String sCity_id) {
        boolean bRet = false;
        if (checkServiceUnnoraml()) {
            return bRet;
        }
        
        if (mIService != null) {
            try {
                bRet = mIService.deleteLocationFromFavorite(nLoc_id, sProv_id, sCity_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
            
        return bRet;
    }

    public boolean deleteGenreFromFavorite(int nGen_id) {
        boolean bRet = false;
        if (checkServiceUnnoraml()) {
            return bRet;
        }
        
        if (mIService != null) {
            try {
                bRet = mIService.deleteGenreFromFavorite(nGen_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
            
        return bRet;
    }

    /**
     * Index, id, name and URL go to the service as one request; a false result means it was not
     * added or the service could not be reached.
     */
    public boolean addToWidgetPresets(int nIndex, int nRadId, String sName, String sURL) {
        boolean bRet = false;
        if (checkServiceUnnoraml()) {
            return bRet;
        }
        
        if (mIService != null) {
            try {
                bRet = mIService.addToWidgetPresets(nIndex, nRadId, sName, sURL);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
            
        return bRet;
    }

    /**
     * Both indexes are passed through unchanged; their range and meaning are set by the service.
     */
    public boolean moveWidgetPreset(int nIndexOne, int nIndexTwo) {
        boolean bRet = false;
        if (checkServiceUnnoraml()) {
            return bRet;
        }
        
        if (mIService != null) {
            try {
                bRet = mIService.moveWidgetPreset(nIndexOne, nIndexTwo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
            
        return bRet;
    }

    public boolean deleteFromWidgetPresets(int nRadId) {
        boolean bRet = false;
        if (checkServiceUnnoraml()) {
            return bRet;
        }
        
        if (mIService != null) {
            try {
                bRet = mIService.deleteFromWidgetPresets(nRadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
            
        return bRet;
    }

    /**
     * Joins the ids with commas; for example, {3, 7, 9} becomes "3,7,9" and {5} becomes "5". A
     * null array sends nothing and returns false, while an empty array passes a null string to the
     * service.
     */
    public boolean deleteFromWidgetPresets(int[] nWidgetPresets) {
        boolean bRet = false;
        if (checkServiceUnnoraml()) {
            return bRet;
        }
        
        if (mIService != null) {
            if (nWidgetPresets != null) {
                // comma separated list of the preset ids
                String sID = null;
                for (int i = 0; i < nWidgetPresets.length; i++) {
                    if (i == 0) {
                        sID = "" + nWidgetPresets[i];
                    } else {
                        sID += "," + nWidgetPresets[i];
                    }
                }
                try {
                    bRet = mIService.deleteMultiFromWidgetPresets(sID);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
            
        return bRet;
    }

    /**
     * Return true for deleted ok.
     */
    public boolean deleteAllMymediaUWidgetPresets() {
        boolean bRet = false;
        
        if (checkServiceUnnoraml()) {
            return bRet;
        }
        
        if (mIService != null) {
            try {
                bRet = mIService.deleteAllMymediaUWidgetPresets();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
            
        return bRet;
    }
    
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection that completes after finish has started is ignored.
            if (isFinishing()) {
                return;
            }
            
            // mBinder is stored even when null, so the binder checks elsewhere agree with the
            // proxy.
            mBinder = service;
            if (service != null) {
                mIService = IService.Stub.asInterface(service);
            }

            // A binder that fails its ping stops setup here. The tab host then stays invisible and
            // the handler shows the service-abnormal alert.
            if (checkServiceUnnoraml()) {
                return;
            }

            try {
                if (mIService != null) {
                    ((MyApp)getApplication()).setMainActivity(Player.this);
                }
                // relaunch when licensing hasn't passed and the database needs an update
                if (mIService == null
                        || mIService.getLVLPassed()
                        || !PlayerDBOperate.isDBNeedUpdate(mContext, true)) {
                    
                    // If getLVLPassed is false and isDBNeedUpdate is true, the else branch posts
                    // SWITCH_RELAUNCH; if either of them is not, the tabs are shown here. Once
                    // visible, the list screen is asked for locations and genres after it
                    // registers.
                    mTabHost.setVisibility(View.VISIBLE);

                    mHandler.sendEmptyMessage(GET_LOCANDGENRE_START);
                    
                    // A non-null play path enables now playing, and the view switches to it only
                    // while the service is playing or connecting.
                    if (mIService != null && mIService.getPlayPath() != null) {
                        // modify playing state to "playing" and can
                        // only switch to Now playing when it has focus.
                        mTabHost.getTabWidget().getChildAt(2).setFocusable(true);
                        mTabHost.getTabWidget().getChildAt(2).setEnabled(true);
                        if (mIService.isPlaying()
                                || mIService.isConnecting()) {
                            mTabHost.setCurrentTab(2);
                        }
                    } else {
                        mTabHost.getTabWidget().getChildAt(2).setFocusable(false);
                        mTabHost.getTabWidget().getChildAt(2).setEnabled(false);
                    }
                } else {
                    mHandler.sendEmptyMessage(Player.SWITCH_RELAUNCH);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both makes the next sendBroadcastToService call reconnect, and the
            // now-playing screen is told through the handler.
            mBinder = null;
            mIService = null;
            mHandler.sendEmptyMessage(SERVICE_DISCONNECTED);
        }
    };

    Intent mIntent = null;
    Bundle mBundle = null;
    private UpdateReceiver mUpdateReceiver = null;

    /**
     * Created with the activity, so every case below runs on the thread that created the activity.
     * That covers both messages posted by the receiver and the handler's own reposts.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAY_START:
                case PLAY_PAUSE:
                case PLAY_STOP:
                case PLAY_RESUME:
                case PLAY_EXIT:
                    // Playback commands that come from the receiver are forwarded to the service
                    // as broadcasts.
                    sendCmd(msg.what);
                    break;
                case SERVICE_DISCONNECTED:
                    // The now-playing screen is told only if it has registered; nothing else
                    // changes here.
                    if (mChildActivitys != null
                            && mChildActivitys[2] != null) {
                        ((PlayerNowPlay)mChildActivitys[2]).onServiceDisconnected();
                    }
                    break;
                case EXIT_START: {
                    // Waits in 200 ms steps until the waiting dialog is actually showing. Then it
                    // asks the service to prepare and starts polling.
                    if (mProgressDialogWaiting != null
                            && mProgressDialogWaiting.isShowing()) {
                        this.sendEmptyMessageDelayed(EXIT_IN_PROGRESS, 200);
                        exitAPStart();
                    } else {
                        this.sendEmptyMessageDelayed(EXIT_START, 200);
                    }
                }
                    break;
                case EXIT_IN_PROGRESS:
                    // poll until the service is idle
                    boolean bExit = true;
                    // Polls every 200 ms while the service still reports playing, connecting or a
                    // database update. A lost binder or a failing query counts as done. Once idle,
                    // EXIT_CONTINUE follows 100 ms later and ends the process without
                    // deinitialising the widget.
                    if (mIService != null
                            && mBinder != null
                            && mBinder.isBinderAlive()) {
                        try {
                            if (mIService.isPlaying()
                                    || mIService.isConnecting()
                                    || mIService.isDBUpdating()) {
                                bExit = false;
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!bExit) {
                        this.sendEmptyMessageDelayed(EXIT_IN_PROGRESS, 200);
                    } else {
                        this.sendEmptyMessageDelayed(EXIT_CONTINUE, 100);
                    }
                    break;
                case EXIT_CONTINUE:
                    exitAPContinue(false);
                    break;
                // /////////////////////////////////////////////////////////
                // DB
                // /////////////////////////////////////////////////////////
                case GET_LOCANDGENRE_START:
                    if (isFinishing()) {
                        break;
                    }
                    // Reposts every 100 ms until the list screen has registered through setChild,
                    // then hands the load over to it.
                    if (mChildActivitys[0] != null) {
                        ((PlayerList)mChildActivitys[0]).OnGetLocAndGenreStart();
                    } else {
                        this.sendEmptyMessageDelayed(Player.GET_LOCANDGENRE_START, 100);
                    }
                    break;
                case DB_UPDATE:
                case DB_STOP:
                case DB_AUTO_UPDATE_CHANGE:
                {
                    sendCmd(msg.what);
                }
                    break;
                case MY_MEDIAU_SYNC_END:
                case MY_MEDIAU_GET_END:
                    // dismiss after sync or refresh is done
                    if (mChildActivitys != null) {
                        Activity child = mChildActivitys[1];
                        Player.this.dismissDialogEx(DIALOG_PROGRESS_WAITING);
                        // On success, the view switches to the favorite tab only when that tab's
                        // screen does not exist yet, which creates it; a failure shows a prompt.
                        // The favorite screen, if registered, always gets the result.
                        if (msg.arg1 == GET_MEDIA_U_OK) {
                            if (child == null && mTabHost != null) {
                                mTabHost.setCurrentTab(1);
                            }
                        } else {
                            showPrompt(msg.what, msg.arg1);
                        }

                        if (child != null) {
                            ((PlayerList)child).onMyMymediaUAck(msg.what, msg.arg1);
                        }
                    }
                    break;
                case MY_MEDIAU_CHECK_END:
                    if (mChildActivitys != null) {
                        // The preference screen reports whether the empty account means a logout,
                        // which decides between the log_out toast and the usual prompt.
                        boolean bLogout = false;
                        Activity child = mChildActivitys[3];
                        if (child != null) {
                            bLogout = ((PlayerPreference)child).onCheckMyMymediaUComplete(msg.arg1);
                        }
                        Player.this.dismissDialogEx(DIALOG_PROGRESS_WAITING);
                        Activity child1 = mChildActivitys[1];
                        if (msg.arg1 == GET_MEDIA_U_OK) {
                            // switch to bookmark list and get My mediaU
                            if (mTabHost != null) {
                                mTabHost.setCurrentTab(1);
                            }

                            // Presets from the previous account are cleared only after the get
                            // command was sent.
                            if (sendCmd(Player.MY_MEDIAU_GET_START)) {
                                showDialogEx(DIALOG_PROGRESS_WAITING);
                                // clear My mediaU widget presets
                                deleteAllMymediaUWidgetPresets();
                            }
                        } else {

                            // An empty account also clears the My mediaU presets, since no account
                            // is left to own them.
                            if (msg.arg1 == GET_MEDIA_U_ERR_ACCOUNT_EMPTY) {
                                // clear My mediaU widget presets
                                deleteAllMymediaUWidgetPresets();
                                if (bLogout) {
                                    Toast.makeText(Player.this, R.string.log_out, Toast.LENGTH_SHORT).show();
                                } else {
                                    showPrompt(msg.what, msg.arg1);
                                }
                            } else {
                                showPrompt(msg.what, msg.arg1);
                            }

                            if (child1 != null) {
                                ((PlayerList)child1).onMyMymediaUAck(msg.what, msg.arg1);
                            }
                        }
                    }
                    break;
                case Player.SWITCH_RELAUNCH: {
                    // Starts PlayerLaunch, ignoring any failure to start it, and finishes this
                    // activity either way.
                    Intent initIntent = new Intent();
                    initIntent.setClass(Player.this, PlayerLaunch.class);
                    try {
                        startActivity(initIntent);
                    } catch (Exception e) {

                    }
                    finish();
                }
                    break;
                case LVL_LOG_COMPLETE:
                    int nLicensingRes = -1;
                    int nLicensingErrorCode = -1;
                    if (mIService != null) {
                        try {
                            nLicensingRes = mIService.getLicensingRes();
                            nLicensingErrorCode = mIService.getLicensingErrorCode();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // A result of 1 shows the fixed licensing dialog; anything else shows the
                    // error dialog with the code appended. For example, code 3 gives the error
                    // text followed by "(L3)". The existing dialog's message is updated because
                    // onCreateDialog runs only once per id.
                    if (nLicensingRes == 1) {
                        showDialog(DIALOG_LICENSING_DONT_ALLOW);
                    } else {
                        msLicensingErrorMsg = getString(R.string.lincensing_error_dialog_body) + "(L" + nLicensingErrorCode + ")";
                        if (mDialogLicensingError != null) {
                            mDialogLicensingError.setMessage(msLicensingErrorMsg);
                        }
                        showDialog(DIALOG_LICENSING_ERROR);
                    }
                    break;
                case SERVICE_UNNORMAL:
                    // Goes through showDialogEx, so an alert that is already visible is not shown
                    // again.
                    showDialogEx(ALERT_DIALOG_SERVICE_UNNORMAL);
                    break;
                case OLD_VERSION_NEED_UPGRADE:
                    showUpgradeHint();
                    break;
            }
            super.handleMessage(msg);
        }

    };

    // ==================================================================
    // Inner Class
    // ==================================================================

    public class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after finish are dropped, and the action is matched without
            // regard to case.
            if (isFinishing()) {
                return;
            }

            String sAction = intent.getAction();
            if (sAction == null) {
                return;
            }

            if (sAction.equalsIgnoreCase(msAction_ToActivity)) {
                // Extras are checked in a fixed order and only the first one present is handled:
                // widget play flag, playlist bundle, My mediaU bundle, LVL log bundle, then the
                // upgrade hint. A widget flag of -1 counts as absent.
                if (intent.getIntExtra(Player.msExtraData_Widget_OnPlay, -1) != -1) {
                    onStartPlayByWidget();
                } else {
                    // for play start only from list
                    Bundle bd = intent.getBundleExtra(Player.msExtraData_PlayList);
                    if (bd != null) {
                        mnRadId = bd.getInt("rad_id", 0);
                        mnSubId = bd.getInt("sub_id", 0);
                        msRadName = bd.getString("rad_name");
                        // Missing encrypt or parse keys keep the previous station's values.
                        // Missing rad_id or sub_id become 0, and a missing url_play becomes null.
                        mbEncrypted = bd.getBoolean("encrypt", mbEncrypted);
                        mbParse = bd.getBoolean("parse", mbParse);
                        mOrgURL = bd.getString("url_play");
                        mnPlayFrom = bd.getInt("play_from", PLAY_FROM_RADIO);
                        // Playback starts through the handler, which calls sendCmd with the fields
                        // just stored.
                        mHandler.sendEmptyMessage(Player.PLAY_START);
                    } else {
                        bd = intent.getBundleExtra(Player.msExtraData_Player_MymediaU);
                        if (bd != null) {
                            // The service chooses the handler case: argone becomes the message
                            // what, argtwo goes into arg1 as the result, and argthree becomes arg2
                            // as 1 or 0. For example, argone 24 with argtwo 0 runs
                            // MY_MEDIAU_CHECK_END with GET_MEDIA_U_OK.
                            int nStatus = bd.getInt(Player.msKey_ArgOne);
                            int nRes = bd.getInt(Player.msKey_ArgTwo);
                            boolean bDeleted = bd.getBoolean(Player.msKey_ArgThree);
                            Message m = mHandler.obtainMessage(nStatus, nRes,
                                    !bDeleted ? 0 : 1, null);
                            mHandler.sendMessage(m);
                        } else {
                            bd = intent.getBundleExtra(Player.msExtraData_Main_LvlLog_OnComplete);
                            if (bd != null) {
                                String str = bd.getString(Player.msKey_ArgThree);
                                onLVLLogComplete(str);
                            } else {
                                // upgrade hint
                                int nCmd = intent.getIntExtra(msExtraData_UpgradeHint, 0);
                                if (nCmd == OLD_VERSION_NEED_UPGRADE) {
                                    mHandler.sendEmptyMessage(nCmd);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
