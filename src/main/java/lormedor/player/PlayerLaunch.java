/*
 * Shows a splash screen while a background service is started and bound. Depending on that
 * service, it then runs a licensing check, downloads or updates the station database, or hands off
 * to Player after a short delay. Control moves through mHandler messages. The service connection
 * posts the first message, and UpdateReceiver turns the service's broadcasts into progress
 * updates, completion callbacks and further messages. Commands go back to the service as
 * permission-protected broadcasts built by sendCmd. The "set_storage_location" preference is state
 * shared by many steps, with 1 selecting the app's database path and other values the external
 * path, and leaving the app runs a staged exit that can wait for the service to go idle before
 * ending the process.
 */
package lormedor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that ends in one of a few ways: it starts Player and finishes from the launch timer, it
 * only finishes while the service keeps running, or it ends the whole process through
 * exitAPContinue.
 */
public class PlayerLaunch extends Activity {
        private Context mContext = null;
        private RelativeLayout mRLLaunch = null;
        private LinearLayout mLLLaunchLogo = null;
        private TextView mTextUpdatingDB = null;
        private ProgressBar mPBUpdatingDB = null;
        private TextView mTextHintWelcome = null;
        private TextView mTextHintOne = null;
        private TextView mTextHintTwo = null;

        /**
         * True only after a MOVE_DB command was actually broadcast and until onDBMoveComplete
         * runs. While it is false, UpdateReceiver ignores move results and looks for licensing
         * bundles in the same broadcast.
         */
        private boolean mbSendMoveDBCmd = false;

        /**
         * Built once in connectService and reused for both startService and bindService, so later
         * reconnects target the same service.
         */
        private Intent mPlayerControlMusicServiceIntent = null;

        static {
                // Runs once when the class loads, before any instance exists. If the native
                // library cannot be linked, the process is ended with status 0 instead of
                // continuing without it.
                try {
                        System.loadLibrary("MPlayer");
                } catch(UnsatisfiedLinkError e) {
                        e.printStackTrace();
                        System.exit(0);
                }
        }

        /**
         * Mirrors the last argument passed to setUIForSpecialVersion, so the completion handlers
         * know whether the update layout is on screen and must be switched back.
         */
        private boolean mbUpdatingDB = false;

        /**
         * While true, the launch timer is held back. checkVersionChange sets it, and the version
         * dialog's OK button clears it before resuming through
         * HANDLER_MESSAGE_CONTINUE_AFTER_VERSION_LIST.
         */
        private boolean mbShowVersionChangeListDialog = false;

        /**
         * Wait dialog for the delayed exit path; HANDLER_MESSAGE_EXITAP_STEP_ONE does not move on
         * until this dialog is visible.
         */
        private final int DIALOG_EXIT_PROGRESS = 6;
        private ProgressDialog mExitProgressDialog = null;

        /**
         * Ids for managed dialogs passed to showDialog, dismissDialog and removeDialog.
         * onCreateDialog builds each one on first use and stores it in the matching field below,
         * which is what later code tests with isShowing.
         */
        private final int DIALOG_LICENSING_DONT_ALLOW = 0;
        private final int DIALOG_LICENSING_ERROR = 1;
        private final int DIALOG_CONFIRM = 2;
        private final int DIALOG_VERSION_CHANGE_LIST = 3;
        private final int DIALOG_PROGRESS_MOVING_DB = 4;
        private final int DIALOG_PROGRESS_LICENSING = 5;
        private ProgressDialog mProgressDialogLicensing = null;
        /**
         * Kept so the error text can be replaced before a repeated showDialog, because a managed
         * dialog is built only once and otherwise keeps its first message.
         */
        private AlertDialog mDialogLicensingError = null;
        private AlertDialog mConfirmDialog = null;
        private AlertDialog mVersionChangeListDialog = null;

        private ProgressDialog mProgressDialogMovingDB = null;

	/**
	 * Filled in just before DIALOG_LICENSING_ERROR is shown, so the first build of that dialog in
	 * onCreateDialog picks up the current text.
	 */
	private String msLicensingErrorMsg = null;

        /**
         * The raw binder is kept alongside mIService so callers can test isBinderAlive before a
         * remote call. On disconnect only mBinder is cleared, so checks that need a live service
         * test both fields.
         */
        private IBinder mBinder = null;
        private IService mIService = null;

        /**
         * Bridges the asynchronous bind to the handler flow: every connection ends by posting
         * either the continue message or the licensing message.
         */
        private final ServiceConnection mServiceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                        /*
                         * This is called when the connection with the service has been
                         * established, giving us the service object we can use to
                         * interact with the service.  We are communicating with our
                         * service through an IDL interface, so get a client-side
                         * representation of that from the raw service object.
                         */
                        mBinder = service;

                        // asInterface is only attempted with a non-null binder; otherwise
                        // mIService stays null and control drops to the licensing path below.
                        if ( mBinder != null ) {
                                mIService = IService.Stub.asInterface(service);
                        }

                        if ( mIService != null) {
				// Stays false if the remote call fails, which sends control down the licensing
				// path instead of skipping it.
				boolean bLVLPassed = false;
                                try {
					bLVLPassed = mIService.getLVLPassed();
                                } catch (RemoteException e) {
					e.printStackTrace();
                                }

				// Skip licensing when it already passed or no database update is needed.
                        	if ( ( bLVLPassed || !PlayerDBOperate.isDBNeedUpdate(mContext, true) ) && !isFinishing() ) {
					// The handler also drops messages once finishing, but this check avoids
					// dismissing dialogs and posting work for an activity that is already closing.
					mHandler.sendEmptyMessage(HANDLER_MESSAGE_CONTINUE_INITIAL);
					if ( mProgressDialogLicensing!=null&&mProgressDialogLicensing.isShowing() )
						dismissDialog(DIALOG_PROGRESS_LICENSING);

					return;
				}
			}

			// Registered before the licensing request is sent, so the service's reply broadcast
			// has a receiver waiting. This is also the path taken when mIService could not be
			// obtained.
			registerReceiver();
			mHandler.sendEmptyMessage(HANDLER_MESSAGE_OPERATE_DB_AND_LVL);
                }

                // Only the raw binder is cleared, so the isBinderAlive checks elsewhere fail from
                // now on while mIService itself remains non-null.
                public void onServiceDisconnected(ComponentName className) {
                        /*
                         * This is called when the connection with the service has been
                         * unexpectedly disconnected -- that is, its process crashed.
                         */

                        mBinder = null;
                }
        };

        /**
         * At most one launch task is pending at a time; setupLaunchTimer replaces it and
         * cancelLaunchTimer drops both the task and the timer.
         */
        private Timer mLaunchTimer = null;
        private TimerTask mLaunchTimerTask = null;

        /**
         * Reused for every command. sendCmd resets the action and clears the bundle on each call,
         * so no extras carry over from one command to the next.
         */
        Intent mIntent = null;
        Bundle mBundle = null;
        /**
         * Codes 10, 12 and 40 are also written as the "cmd" value of the broadcast built by
         * sendCmd, so changing them changes what the service receives; the other codes stay inside
         * this handler.
         */
        private static final int HANDLER_MESSAGE_OPERATE_DB = 10;
        private static final int HANDLER_MESSAGE_CHECK_PASS = 12;
        private static final int HANDLER_MESSAGE_OPERATE_DB_AND_LVL = 15;
        private static final int HANDLER_MESSAGE_LAUNCH_AFTER_LVL = 16;
        private static final int HANDLER_MESSAGE_LVL_LOG_COMPLETE = 18;
        private static final int HANDLER_MESSAGE_MOVE_DB = 40;
        private static final int HANDLER_MESSAGE_CONTINUE_INITIAL = 60;
        private static final int HANDLER_MESSAGE_CONTINUE_AFTER_VERSION_LIST = 61;

        /**
         * Exit steps run in the order ONE, TWO, FINAL, and each one reposts itself on the handler
         * until its condition holds.
         */
        private static final int HANDLER_MESSAGE_EXITAP_STEP_ONE = 1000;
        private static final int HANDLER_MESSAGE_EXITAP_STEP_TWO = 1001;
        private static final int HANDLER_MESSAGE_EXITAP_STEP_FINAL = 1002;
        /**
         * Every message is ignored once the activity is finishing. This also stops the exit
         * polling loops and any pending database or licensing step after finish has been called.
         */
        private Handler mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                        if (isFinishing())
                        {
                                return;
                        }
                        switch (msg.what) {
                                // Prepares and sends the database update command. If the preferred
                                // storage is unusable but the other one is usable, the confirm
                                // dialog is shown instead, and the command waits for the user's
                                // choice.
                                case HANDLER_MESSAGE_OPERATE_DB:{
                                        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                                        int nDBStorageLocation = prefs.getInt("set_storage_location", 0);
					// The argument is true for location 0. A result of 1 is treated as usable, and
					// any other result leads to a check of the other location.
					int nRes = PlayerDBOperate.checkStorageState((nDBStorageLocation == 0));
					if ( nRes != 1 ) {  // If only the other storage is usable, offer to change the storage location.
						int nAnotherRes = PlayerDBOperate.checkStorageState((nDBStorageLocation != 0));
						if ( nAnotherRes == 1 ) {
							// On the first show the dialog does not exist yet, so onCreateDialog
							// supplies its title and message. On later shows the cached dialog is
							// updated here, and the no-SD-card title is used when the result is
							// neither 0 nor 1.
							if ( mConfirmDialog != null ) {
								if ( nRes != 0 )
									mConfirmDialog.setTitle(R.string.no_sdcard);

								mConfirmDialog.setMessage(getString(R.string.change_statioin_list_stroage_location_req));
							}

							showDialog(DIALOG_CONFIRM);

							// Returning here skips the sendCmd below. The update command is sent
							// later, either from onDismissConfirmDialog or after the move flow
							// completes.
							return ;
						}
					}

					// A positive sync date that differs from the stored database version marks the
					// local database as stale. The database file, the sync marker and the "got
					// database" flag are then removed before the update. For example, sync date 5
					// with version 4 at location 1 deletes the internal radio.db. At location 0
					// this only happens when external storage is mounted.
					int nVersion = PlayerDBOperate.getDBVersion(mContext, nDBStorageLocation == 1);
                                        int nSyncDate = PlayerDBOperate.getSyncDate(mContext);
                                        if ( nSyncDate>0 && nSyncDate != nVersion
                                                        && ( nDBStorageLocation == 1 || PlayerDBOperate.isExternalStorageMounted() ) ) {
						File fDb = null;
                                                if ( nDBStorageLocation == 1 )
							fDb = getDatabasePath("radio.db");
						else
                                                        fDb = new File("/sdcard/lormedor/radio.db");

						// Deletion failures are swallowed, so the update command below is still
						// sent.
						try {
                                                	if ( fDb!=null && fDb.exists() )
								fDb.delete();

							// Delete "SyncDate.ini" also.
							String sDBPath = PlayerDBOperate.getInternalDBPath(mContext);
							String fname = sDBPath + "SyncDate.ini";
							File fSync = new File(fname);
							if ( fSync!=null && fSync.exists() ) {
								fSync.delete();
							}

							// Only written back when it was true, so no commit happens when there
							// is nothing to change.
							boolean bHasEverGotDB = prefs.getBoolean("got database", false);
							if ( bHasEverGotDB ) {
								bHasEverGotDB = false;
								SharedPreferences.Editor prefEditor = prefs.edit();
								prefEditor.putBoolean("got database", bHasEverGotDB);
								prefEditor.commit();
							}
						} catch (SecurityException e){ 
						} catch  (Exception e) {
						}
                                        }

					// Resets the status line and the bar for the new run; location 1 uses the
					// internal-storage wording.
					if ( nDBStorageLocation != 1 )
                                                mTextUpdatingDB.setText(R.string.updating_database_hint);
					else
                                                mTextUpdatingDB.setText(R.string.updating_database_to_internal_hint);

					mPBUpdatingDB.setProgress(0);

					((MyApp)getApplication()).closeMainActivity();
                                }
                                        // Reached after the block above unless it returned. If the
                                        // service is not bound, sendCmd only starts a reconnect
                                        // and the command is not sent.
                                        sendCmd(msg.what, 0, 0, null);
                                        break;
                                // Forwards the code to the service with no arguments.
                                case HANDLER_MESSAGE_CHECK_PASS:
                                        sendCmd(msg.what, 0, 0, null);
                                        break;
				// Starts the licensing request, or shows the loading dialog and retries if it is
				// not yet visible.
				case HANDLER_MESSAGE_OPERATE_DB_AND_LVL: {
					licensing();
				}
                                        break;
                                case HANDLER_MESSAGE_LAUNCH_AFTER_LVL:{
					// An arg1 other than 0 or 1 is ignored and leaves the licensing progress
					// dialog showing; arg2 is not read.
					if ( msg.arg1!=0 && msg.arg1!=1 )
						return ;
                                        init();
					if ( mProgressDialogLicensing!=null && mProgressDialogLicensing.isShowing() )
						dismissDialog(DIALOG_PROGRESS_LICENSING);
                                }
                                        break;
                                case HANDLER_MESSAGE_LVL_LOG_COMPLETE:{
                                        // Both values stay -1 when there is no service or the
                                        // remote call fails, so the error dialog then ends with
                                        // "(L-1)".
                                        int nLicensingRes = -1;
                                        int nLicensingErrorCode = -1;
					if ( mProgressDialogLicensing!=null && mProgressDialogLicensing.isShowing() )
						dismissDialog(DIALOG_PROGRESS_LICENSING);

                                        if ( mIService != null ) {
                                                try {
                                                        nLicensingRes = mIService.getLicensingRes();
                                                        nLicensingErrorCode = mIService.getLicensingErrorCode();
                                                } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                }
                                        }

                                        // Result 1 shows the refusal dialog, whose only button
                                        // exits. Any other result shows the error dialog with the
                                        // code appended; for example, code 3 adds "(L3)" to the
                                        // body text.
                                        if ( nLicensingRes == 1 ) {
                                                showDialog(DIALOG_LICENSING_DONT_ALLOW);
                                                return ;
                                        }

                                        msLicensingErrorMsg = getString(R.string.lincensing_error_dialog_body) + "(L" + nLicensingErrorCode + ")";
                                        // The dialog exists only after its first showDialog. Until
                                        // then onCreateDialog reads msLicensingErrorMsg, and after
                                        // that the message has to be set on the cached dialog.
                                        if ( mDialogLicensingError != null )
                                                mDialogLicensingError.setMessage(msLicensingErrorMsg);
                                        showDialog(DIALOG_LICENSING_ERROR);
                                }
                                        break;
                                case HANDLER_MESSAGE_MOVE_DB:{
                                        // The moving-database dialog is shown only if the
                                        // broadcast was actually sent and the dialog is not
                                        // already visible.
                                        if ( sendCmd(msg.what, msg.arg1, msg.arg2, msg.obj)
                                                        && ( mProgressDialogMovingDB==null || !mProgressDialogMovingDB.isShowing() ) )
                                                showDialog(DIALOG_PROGRESS_MOVING_DB);
                                }
                                        break;
				case HANDLER_MESSAGE_CONTINUE_INITIAL: {
					init();
				}
					break;
				// Resumes after the version list dialog without rebuilding the UI and without
				// starting a database update.
				case HANDLER_MESSAGE_CONTINUE_AFTER_VERSION_LIST: {
					initContinue(false);
				}
					break;
                                case HANDLER_MESSAGE_EXITAP_STEP_ONE:{
                                        // Waits in 200 ms steps until the exit dialog is on
                                        // screen. It then tells the service to prepare for exit
                                        // and schedules step two.
                                        if ( mExitProgressDialog!=null&&mExitProgressDialog.isShowing() ) {
                                                sendEmptyMessageDelayed(HANDLER_MESSAGE_EXITAP_STEP_TWO, 200);

                                                exitAPStart();
                                        } else
                                                sendEmptyMessageDelayed(HANDLER_MESSAGE_EXITAP_STEP_ONE, 200);
                                }
                                        break;
                                case HANDLER_MESSAGE_EXITAP_STEP_TWO: {
                                        // Keeps polling every 200 ms while the service is still
                                        // playing, connecting or updating. Once the service is
                                        // idle, the binder is dead or a remote call fails, the
                                        // final step runs 100 ms later.
                                        if ( mIService != null && mBinder!=null && mBinder.isBinderAlive() )
                                                try {
                                                        if ( mIService.isPlaying() || mIService.isConnecting() || mIService.isDBUpdating() ) {
                                                                sendEmptyMessageDelayed(HANDLER_MESSAGE_EXITAP_STEP_TWO, 200);
                                                                return ;
                                                        }
                                                } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                }

                                        mHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_EXITAP_STEP_FINAL, 100);
                                }
					break;
				case HANDLER_MESSAGE_EXITAP_STEP_FINAL: {
					// Passes false, so widgets are not deinitialised on this path, unlike the
					// immediate exit in exitAP.
					exitAPContinue(false);
                                }
                                        break;
                                default:
					super.handleMessage(msg);
						break;
			}
                }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                mContext = this;
                // Has to come before setContentView, because the platform rejects window feature
                // requests once content has been set.
                requestWindowFeature(Window.FEATURE_NO_TITLE);

                // Running out of memory while inflating ends the app through exitAP; any other
                // failure only closes this activity.
                try {
                        setContentView(R.layout.launch);
                } catch (OutOfMemoryError e) {
                        exitAP();
                        return;
                } catch(Exception e){
                        finish();
                        return ;
                }


                // The loading dialog covers the screen from the start until the licensing or
                // continue path dismisses it.
                if ( mProgressDialogLicensing==null||!mProgressDialogLicensing.isShowing() )
                        showDialog(DIALOG_PROGRESS_LICENSING);

                mRLLaunch = (RelativeLayout)findViewById(R.id.RLLaunch);
                mLLLaunchLogo = (LinearLayout)findViewById(R.id.LLLaunchLogo);
                mTextUpdatingDB = (TextView)findViewById(R.id.TVLaunchUpdatingDB);
                mPBUpdatingDB = (ProgressBar)findViewById(R.id.PBLaunchUpdatingDB);
                mTextHintWelcome = (TextView)findViewById(R.id.TVHintWelcome);
                mTextHintOne = (TextView)findViewById(R.id.TVHintOne);
                mTextHintTwo = (TextView)findViewById(R.id.TVHintTwo);

                // Binding is asynchronous, so initUI runs before onServiceConnected and chooses
                // its layout from local state only.
                connectService();
                initUI();

        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                boolean bRet = false;

                // A zero repeat count ignores auto-repeat from a held key. When the service is
                // idle, the whole app is shut down. If it is playing, connecting, running SP or
                // updating the database, only this activity closes so that work can continue.
                // Without a service all flags stay false and exitAP runs.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
                        boolean bIsPlaying = false;
                        boolean bIsConnecting = false;
                        boolean bIsDBUpdating = false;
                        boolean bSPExecuting = false;
                        if ( mIService != null ) {
                                try {
                                        bIsPlaying = mIService.isPlaying();
                                        bIsConnecting = mIService.isConnecting();
                                        bIsDBUpdating = mIService.isDBUpdating();
                                        bSPExecuting = mIService.isSP();
                                } catch (RemoteException e) {
                                        e.printStackTrace();
                                }
                        }

                        if ( !bIsPlaying&&!bIsConnecting&&!bSPExecuting&&!bIsDBUpdating )
                                exitAP();
                        else
                                finish();
                        bRet = true;
                } else{
                        bRet = super.onKeyDown(keyCode, event);
                }

                return bRet;
        }

        /**
         * Cleanup runs on every finish call, including the ones from the launch timer and the back
         * key. Unbinding or unregistering when nothing is bound or registered throws
         * IllegalArgumentException, which is ignored here.
         */
        @Override
        public void finish(){
                try {
                        unbindService(mServiceConnection);
                } catch (IllegalArgumentException e){
                }

                if ( mUpdateReceiver != null ) {
                        try {
                                unregisterReceiver(mUpdateReceiver);
                                mUpdateReceiver = null;
                        } catch(IllegalArgumentException e) {
                        }
                }

		// removeDialog also discards the cached instance, so a later showDialog would build a new
		// one.
		if ( mExitProgressDialog != null ) {
			removeDialog(DIALOG_EXIT_PROGRESS);
			mExitProgressDialog = null;
		}

                super.finish();
        }

        @Override
        protected void onDestroy() {
                // Repeats the receiver cleanup for paths that end without calling finish; the null
                // check keeps it from running twice.
                if ( mUpdateReceiver != null ) {
                        try {
                                unregisterReceiver(mUpdateReceiver);
                                mUpdateReceiver = null;
                        } catch(IllegalArgumentException e) {
                        }
                }

                // Stops a pending launch, so Player cannot be started after this activity is gone.
                cancelLaunchTimer();

                super.onDestroy();
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {

                // The only item added in onCreateOptionsMenu is re-titled each time the menu
                // opens, because the service may have started or stopped playing since the menu
                // was created.
                MenuItem mi = null;
                try {
                        if ( mIService != null && (mIService.isPlaying() || mIService.isConnecting()) )
                                mi = menu.getItem(0).setTitle(R.string.stop_and_exit);
                        else
                                mi = menu.getItem(0).setTitle(R.string.exit);

                        if ( mi != null )
                                mi.setIcon(R.drawable.ic_lock_power_off);
                } catch (RemoteException e) {
                        e.printStackTrace();
                }

                return true;
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                try {
                        // Adds a single item with id 0, which onOptionsItemSelected maps to
                        // exitAP; its title depends on whether the service is playing or
                        // connecting.
                        if ( mIService != null && ( mIService.isPlaying() || mIService.isConnecting()) )
                                menu.add(0, 0, 0, R.string.stop_and_exit);
                        else
                                menu.add(0, 0, 0, R.string.exit);
                } catch (RemoteException e) {
                        e.printStackTrace();
                }

                return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                boolean bRet = false;

                // Only id 0 is handled; any other id returns false so the platform can process it.
                switch (item.getItemId()) {
                        case 0:
                                exitAP();

                                bRet = true;
                                break;
                }

                return bRet;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);

                // Reloads the background from its XML drawable on each configuration change; if
                // anything fails, the old background stays.
                try {
                        XmlResourceParser xpp = getResources().getXml(R.drawable.custom_dlg_launch_bk);
                        Drawable drawable = Drawable.createFromXml(getResources(), xpp);
                        mRLLaunch.setBackgroundDrawable(drawable);
                } catch (Exception e) {
                }
        }

        /**
         * A failure to start Player is swallowed, and the timer task still calls finish
         * afterwards.
         */
        private void launch() {
                Intent intent = new Intent();
                intent.setClass(this, Player.class);
                try{
                        startActivity(intent);
                } catch (Exception e){
                }
        }

        /**
         * Two exit paths. If the service is alive and busy, the wait dialog is shown and the
         * EXITAP handler steps stop the service only once it is idle. Otherwise the exit happens
         * at once and widgets are deinitialised too. A failing remote call falls through to the
         * immediate path.
         */
        public void exitAP() {
                if ( mIService!=null && mBinder!=null && mBinder.isBinderAlive() )
                        try {
                                if ( mIService.isPlaying() || mIService.isConnecting() || mIService.isDBUpdating() ) {
                                        if ( mExitProgressDialog==null || !mExitProgressDialog.isShowing() )
                                                showDialog(DIALOG_EXIT_PROGRESS);

                                        mHandler.sendEmptyMessage(HANDLER_MESSAGE_EXITAP_STEP_ONE);
                                        return ;
                                }
                        } catch (RemoteException e) {
                                e.printStackTrace();
                        }

		exitAPStart();
		exitAPContinue(true);
	}

        /**
         * Tells the service to prepare for exit; does nothing when the binder is gone.
         */
        public void exitAPStart() {
                if ( mIService != null && mBinder!=null && mBinder.isBinderAlive() )
                        try {
				mIService.onPrepareAPExit();
                        } catch (RemoteException e) {
                                e.printStackTrace();
                        }
        }

        /**
         * Asks the service to stop itself and then ends the process with System.exit(0). When
         * bDeinitWidget is true, a widget deinit call is made first.
         */
        public void exitAPContinue(boolean bDeinitWidget) {
                if ( bDeinitWidget && mIService != null && mBinder!=null && mBinder.isBinderAlive() )
                        try {
				mIService.deinitWidgetBeforeExitAP(true);
                        } catch (RemoteException e) {
                                e.printStackTrace();
                        }

                if (Build.VERSION.SDK.equals("1")||Build.VERSION.SDK.equals("2")||Build.VERSION.SDK.equals("3")||Build.VERSION.SDK.equals("4")||
                        Build.VERSION.SDK.equals("5")||Build.VERSION.SDK.equals("6")||Build.VERSION.SDK.equals("7")) {
                        if ( mIService != null && mBinder!=null && mBinder.isBinderAlive() )
                                try {
                                        mIService.stopSelf();
                                } catch (RemoteException e) {
                                        e.printStackTrace();
                                }
                        System.exit(0);
                } else {
                        if ( mIService != null && mBinder!=null && mBinder.isBinderAlive() )
                                try {
                                        mIService.stopSelf();
                                } catch (RemoteException e) {
                                        e.printStackTrace();
                                }
                        System.exit(0);
                }
        }

        // UpdateReceivers
        private UpdateReceiver mUpdateReceiver = null;
        /**
         * A second call does nothing while a receiver is registered. Broadcasts are accepted only
         * from senders holding Player.msPermission_Broadcast.
         */
        private void registerReceiver() {
                if (mUpdateReceiver == null) {
                        mUpdateReceiver = new UpdateReceiver();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("lormedor.player.to_activity");
                        registerReceiver(mUpdateReceiver, filter, Player.msPermission_Broadcast, null);
                }
        }

        /**
         * Decodes a service broadcast by checking extras in a fixed order: update progress, update
         * result, move result, then the two licensing bundles. The first one found is handled and
         * the rest are not read. A status extra that arrives while a move is pending but is not a
         * move code is dropped.
         */
        public class UpdateReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                        if ( isFinishing() ) return ;

                        String sAction = intent.getAction();
                        if (sAction != null && sAction.equalsIgnoreCase("lormedor.player.to_activity")) {
                                int nStatus = intent.getIntExtra("lormedor.player.launch.dboperate.updating_status", -1);
                                if ( nStatus != -1 )
                                        updateDBStatus(PlayerDBOperate.DB_UPDATING, nStatus);
                                else {
                                        nStatus = intent.getIntExtra("lormedor.player.launch.dboperate.result", -1);
                                        if ( nStatus != -1 )
                                                onDBUpdateComplete(nStatus);
                                        else {
                                                nStatus = intent.getIntExtra("lormedor.player.status", -1);
						// Move results are only acted on while a move command is pending;
						// otherwise the same broadcast is checked for licensing bundles.
						if ( mbSendMoveDBCmd && nStatus != -1 ) {
                                                        if ( nStatus == Player.MOVE_DB_OK || nStatus == Player.MOVE_DB_FAIL_NO_SDCARD || 
								nStatus == Player.MOVE_DB_FAIL_NO_FILE || nStatus == Player.MOVE_DB_FAIL_NO_ENOUGH_SPACE || 
                                                                nStatus == Player.MOVE_DB_FAIL_OTHER )
                                                        	onDBMoveComplete(nStatus);
						} else {
							Bundle bd = intent.getBundleExtra("lormedor.player.launch.Lvl_OnComplete");
							if ( bd != null ) {
								// Both values are forwarded unchanged as arg1 and arg2 of
								// HANDLER_MESSAGE_LAUNCH_AFTER_LVL.
								int nArg1 = bd.getInt("argone");
								int nArg2 = bd.getInt("argtwo");
								onLVLComplete(nArg1, nArg2);
							} else {
								bd = intent.getBundleExtra("lormedor.player.launch.LvlLog_OnComplete");
								if ( bd != null ) {
									String str = bd.getString("argthree");
									onLVLLogComplete(str);
								}
							}
						}
                                        }
                                }
                        }
                }
        }

        private void initUI(){
                int nDBStorageLocation;

                // Writes the default location 0 on first run, so later reads that default to -1
                // find a real value. It then shows either the welcome layout or the update layout.
                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                nDBStorageLocation = prefs.getInt("set_storage_location", -1);
                if (nDBStorageLocation == -1) {
                        SharedPreferences.Editor prefEditor = prefs.edit();
                        prefEditor.putInt("set_storage_location", 0);
                        prefEditor.commit();
                }

                boolean bDBUpdate = PlayerDBOperate.isDBNeedUpdate(mContext, true);

		try {
	                setUIForSpecialVersion(bDBUpdate);
		} catch (OutOfMemoryError e) {
			exitAP();
		}
        }

        /**
         * Returns true only when the stored version differs from the package versionName and the
         * new version was recorded and announced. On a first install the stored value is null, so
         * the dialog is shown then as well. Coming from a version ending in "1.3.0", the widget
         * presets must be updated first. If that fails, false is returned without storing the new
         * version, so the check runs again on the next start.
         */
        private boolean checkVersionChange() {
                SharedPreferences packagePrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                String sVersion = packagePrefs.getString("current_version", null);
		try{
                	// Only versionName is read from the returned package info.
                	String sAPVersion = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).versionName;
			if ( sAPVersion!=null && !sAPVersion.equalsIgnoreCase(sVersion) ) {
				if ( sVersion!=null && sVersion.endsWith("1.3.0") ) {
					if ( !PlayerWidgetData.updateAllWidgetPresetsEx(mContext) )
						return false;
				}

				SharedPreferences.Editor editor = packagePrefs.edit();
				editor.putString("current_version", sAPVersion);
				editor.commit();

				showDialog(DIALOG_VERSION_CHANGE_LIST);
				mbShowVersionChangeListDialog = true;
				return true;
			}
		} catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}

		return false;
	}

        /**
         * Entry point after licensing, or after the service reports that licensing is not needed.
         * The result of checkVersionChange is not used here because its effect is left in
         * mbShowVersionChangeListDialog.
         */
        private void init() {
                if ( isFinishing() ) return ;

		checkVersionChange();
                initContinue(true);
        }

        /**
         * bInitial is true on the first pass from init and false when resuming from the version
         * dialog. On the resume pass the UI is left as it is, and if a database update is needed
         * nothing further is started here.
         */
        private void initContinue(boolean bInitial) {
		int nDBStorageLocation;

                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                nDBStorageLocation = prefs.getInt("set_storage_location", -1);
                if (nDBStorageLocation == -1) {
                        SharedPreferences.Editor prefEditor = prefs.edit();
                        prefEditor.putInt("set_storage_location", 0);
                        prefEditor.commit();
                }

                boolean bDBUpdate = PlayerDBOperate.isDBNeedUpdate(mContext, true);

                if (bInitial)
                {

                	try {
                        	setUIForSpecialVersion(bDBUpdate);
                	} catch (OutOfMemoryError e) {
                        	exitAP();
				return ;
                	}
                }

                // With no update pending, Player starts after 100 ms if the service is already
                // playing, connecting or bound to main, and after 1000 ms otherwise. If the remote
                // call fails, no timer is set.
                if ( !bDBUpdate ) {
			if ( !mbShowVersionChangeListDialog ) {
				try {
					if ( mIService!=null && (mIService.isPlaying() || mIService.isConnecting() || mIService.isMainBinded() ) )
						setupLaunchTimer(100L);
					else
						setupLaunchTimer(1000L);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
                } else {
                        if (bInitial) {
                                registerReceiver();
                                // The update starts a second later through
                                // HANDLER_MESSAGE_OPERATE_DB, with the receiver already registered
                                // for its progress broadcasts.
                                mHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_OPERATE_DB, 1000);
                        }
                }
        }

        /**
         * Switches between the welcome layout and the update layout. The update layout shows both
         * hints, the status line and a progress bar reset to 0.
         */
        private void setUIForSpecialVersion(boolean bUpdatingDB) {
                mLLLaunchLogo.setBackgroundResource(R.drawable.dlg_launch_logo);

                if (bUpdatingDB) {
                        mTextHintWelcome.setVisibility(View.GONE);
                        mTextHintOne.setVisibility(View.VISIBLE);
                        mTextHintOne.setText(R.string.launch_hint_init_one);
                        mTextHintTwo.setVisibility(View.VISIBLE);
                        mTextHintTwo.setText(R.string.launch_hint_init_two);
                        mTextUpdatingDB.setVisibility(View.VISIBLE);
                        mPBUpdatingDB.setVisibility(View.VISIBLE);

			int nDBStorageLocation;
			SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			nDBStorageLocation = prefs.getInt("set_storage_location", 0);
			if ( nDBStorageLocation == 0)
				mTextUpdatingDB.setText(R.string.updating_database_hint);
			else
				mTextUpdatingDB.setText(R.string.updating_database_to_internal_hint);

			mPBUpdatingDB.setProgress(0);
                } else {
                        mTextHintWelcome.setVisibility(View.VISIBLE);
                        mTextHintOne.setVisibility(View.GONE);
                        mTextHintTwo.setVisibility(View.GONE);
                }

                if (!bUpdatingDB) {
                        mTextUpdatingDB.setVisibility(View.GONE);
                        mPBUpdatingDB.setVisibility(View.GONE);
                }

                // Recorded last, so it always matches the layout just applied.
                mbUpdatingDB = bUpdatingDB;
        }

        /**
         * Maps each update stage to a "(n/12)" label and a fixed bar value. Stages 1 to 6 are
         * download steps and 7 to 12 are update steps, with the bar starting over at 5 for step 7.
         * For example, DB_UPDATING_SYNC_GENRE shows "(2/12)" at 80, and DB_UPDATING_UPDATE_RADIO
         * then drops back to 5. Unknown stages, and any status other than DB_UPDATING, leave the
         * UI unchanged.
         */
        private void updateDBStatus(int nStatus, int nRes){
                if (PlayerDBOperate.DB_UPDATING != nStatus)
                        return;
                switch (nRes) {
                        case PlayerDBOperate.DB_UPDATING_LOGIN:
                                mTextUpdatingDB.setText(R.string.connecting_server);
                                mPBUpdatingDB.setProgress(1);
                                break;
                        case PlayerDBOperate.DB_UPDATING_SYNC_RADIO:
                                mTextUpdatingDB.setText(getString(R.string.db_downloading) + "(1/12)");
                                mPBUpdatingDB.setProgress(5);
                                break;
                        case PlayerDBOperate.DB_UPDATING_SYNC_GENRE:
                                mTextUpdatingDB.setText(getString(R.string.db_downloading) + "(2/12)");
                                mPBUpdatingDB.setProgress(80);
                                break;
                        case PlayerDBOperate.DB_UPDATING_SYNC_LOCATION:
                                mTextUpdatingDB.setText(getString(R.string.db_downloading) + "(3/12)");
                                mPBUpdatingDB.setProgress(81);
                                break;
                        case PlayerDBOperate.DB_UPDATING_SYNC_PROVINCE:
                                mTextUpdatingDB.setText(getString(R.string.db_downloading) + "(4/12)");
                                mPBUpdatingDB.setProgress(84);
                                break;
                        case PlayerDBOperate.DB_UPDATING_SYNC_CITY:
                                mTextUpdatingDB.setText(getString(R.string.db_downloading) + "(5/12)");
                                mPBUpdatingDB.setProgress(88);
                                break;
                        case PlayerDBOperate.DB_UPDATING_LOAD_TOPN:
                                mTextUpdatingDB.setText(getString(R.string.db_downloading) + "(6/12)");
                                mPBUpdatingDB.setProgress(98);
                                break;
                        case PlayerDBOperate.DB_UPDATING_UPDATE_RADIO:
                                mTextUpdatingDB.setText(getString(R.string.db_updating) + "(7/12)");
                                mPBUpdatingDB.setProgress(5);
                                break;
                        case PlayerDBOperate.DB_UPDATING_UPDATE_GENRE:
                                mTextUpdatingDB.setText(getString(R.string.db_updating) + "(8/12)");
                                mPBUpdatingDB.setProgress(53);
                                break;
                        case PlayerDBOperate.DB_UPDATING_UPDATE_LOCATION:
                                mTextUpdatingDB.setText(getString(R.string.db_updating) + "(9/12)");
                                mPBUpdatingDB.setProgress(54);
                                break;
                        case PlayerDBOperate.DB_UPDATING_UPDATE_PROVINCE:
                                mTextUpdatingDB.setText(getString(R.string.db_updating) + "(10/12)");
                                mPBUpdatingDB.setProgress(55);
                                break;
                        case PlayerDBOperate.DB_UPDATING_UPDATE_CITY:
                                mTextUpdatingDB.setText(getString(R.string.db_updating) + "(11/12)");
                                mPBUpdatingDB.setProgress(58);
                                break;
                        case PlayerDBOperate.DB_UPDATING_UPDATE_TOPN:
                                mTextUpdatingDB.setText(getString(R.string.db_updating) + "(12/12)");
                                mPBUpdatingDB.setProgress(70);
                                break;
                }
        }

        /**
         * Replaces any pending launch with one that fires after lDelayTime ms. The timer thread
         * only posts to the UI thread, where Player is started and this activity finishes. If
         * scheduling throws, the exception is ignored and no launch happens.
         */
        private void setupLaunchTimer(long lDelayTime) {
                if ( mLaunchTimerTask != null ) {
                        mLaunchTimerTask.cancel();
                        mLaunchTimerTask = null;
                }

                if ( mLaunchTimerTask == null ) {
                        if ( mLaunchTimer == null )
                                mLaunchTimer = new Timer();

                        mLaunchTimerTask = new TimerTask() {
                                public void run(){
                                        runOnUiThread(new Runnable() {
                                                public void run(){
                                                        // Cleared first, so a later setupLaunchTimer or
                                                        // cancelLaunchTimer does not try to cancel a task
                                                        // that has already run.
                                                        mLaunchTimerTask = null;

                                                        launch();
                                                        finish();
                                                }
                                        });
                                }
                        };

                        try {
                                mLaunchTimer.schedule(mLaunchTimerTask, lDelayTime);
                        } catch (IllegalArgumentException e) {
                        } catch (IllegalStateException e) {
                        }
                }
        }

        /**
         * A cancelled Timer cannot schedule again, so it is set to null and the next
         * setupLaunchTimer creates a new one.
         */
        private void cancelLaunchTimer() {
                if ( mLaunchTimerTask != null ) {
                        mLaunchTimerTask.cancel();
                        mLaunchTimerTask = null;
                }

                if ( mLaunchTimer != null ) {
                        mLaunchTimer.cancel();
                        mLaunchTimer = null;
                }
        }

        /**
         * startService keeps the service running beyond this binding, so closing this activity
         * through finish does not stop it; bindService then delivers onServiceConnected.
         * setPackage limits the intent to this app.
         */
        private void connectService() {
                if ( mPlayerControlMusicServiceIntent == null )
                        mPlayerControlMusicServiceIntent = new Intent("lormedor.player.CUSTOM_LAUNCH_START_SERVICE").setPackage(getPackageName());

                startService(mPlayerControlMusicServiceIntent);
                bindService(mPlayerControlMusicServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        /**
         * Returns true only when the service binder is alive and the broadcast was sent. Otherwise
         * it starts a reconnect and returns false; the command itself is dropped, and the
         * reconnect runs onServiceConnected again.
         */
        private boolean sendBroadcastToService(Intent intent) {
                boolean bRet = false;

                if (mIService != null && mBinder!=null && mBinder.isBinderAlive()) {
                        sendBroadcast(intent, Player.msPermission_Broadcast);
                        bRet = true;
                } else
                        connectService();

                return bRet;
        }

        /**
         * Returns false when the activity is finishing, when cmd is not one of the three handled
         * codes, or when the service is not connected.
         */
        private boolean sendCmd(int cmd, int nArg1, int nArg2, Object obj) {
                boolean bRet = false;
		if ( isFinishing() ) return bRet;

                if (mIntent == null)
                        mIntent = new Intent();
                mIntent.setAction("lormedor.player.to_service");
                if (mBundle == null)
                        mBundle = new Bundle();
                else
                        mBundle.clear();

                switch (cmd) {
                        case HANDLER_MESSAGE_OPERATE_DB:
                        case HANDLER_MESSAGE_CHECK_PASS:{
                                mBundle.putInt("cmd", cmd);
                                mIntent.putExtra("lormedor.player.opparams", mBundle);
                                bRet = sendBroadcastToService(mIntent);
                        }
                                break;
			case HANDLER_MESSAGE_MOVE_DB:
				{
					mBundle.putInt("cmd", cmd);
                                	mBundle.putInt("argone", nArg1);
					mBundle.putInt("argtwo", nArg2);
					mIntent.putExtra("lormedor.player.opparams", mBundle);
                                	bRet = sendBroadcastToService(mIntent);
					// Recorded so that UpdateReceiver accepts move results only after a move was
					// actually sent.
					mbSendMoveDBCmd = bRet;
				}
				break;
                }

                return bRet;
        }

        /**
         * On success, the launch timer is set for 1 s unless the version dialog is pending, and
         * the status line reports completion. On failure, the layout is switched back, the bar is
         * hidden, and the status line shows a message chosen from the error code. The error id
         * from PlayerDBOperate is appended in parentheses when it is non-empty.
         */
        private void onDBUpdateComplete(int nStatus) {
                if ( nStatus == PlayerDBOperate.DB_UPDATE_OK ) {
			if ( !mbShowVersionChangeListDialog )
	                        setupLaunchTimer(1000);

                        if ( mbUpdatingDB )
                                setUIForSpecialVersion(false);

                        mTextUpdatingDB.setVisibility(View.VISIBLE);
                        mTextUpdatingDB.setText(R.string.update_database_complete);
                        mPBUpdatingDB.setVisibility(View.GONE);
                        mPBUpdatingDB.setProgress(0);
                } else {
                        String sErrorID = PlayerDBOperate.getErrorString(nStatus);
                        if ( mbUpdatingDB )
                                setUIForSpecialVersion(false);

                        // Default message for any code not listed in the switch below.
                        int nResId = R.string.updating_database_fail_exit_try_later;

                        // Login and sync errors share one generic message, while network, server,
                        // storage, memory and data errors each get their own.
                        switch (nStatus) {
                                case PlayerDBOperate.DB_LOGIN_ERR_INVALID_PID:
                                case PlayerDBOperate.DB_LOGIN_ERR_INVALID_STIME_FORMAT:
                                case PlayerDBOperate.DB_LOGIN_ERR_INVALID_VALUE:
                                case PlayerDBOperate.DB_LOGIN_ERR_WRONG_VALUE:
                                case PlayerDBOperate.DB_LOGIN_ERR_EXPIRED:
                                case PlayerDBOperate.DB_SYNC_ERR_NO_COOKIE:
                                case PlayerDBOperate.DB_SYNC_ERR_INVALID_COOKIE:
                                case PlayerDBOperate.DB_SYNC_ERR_INVALID_PID:
                                case PlayerDBOperate.DB_SYNC_ERR_INVALID_TID:
                                case PlayerDBOperate.DB_SYNC_ERR_INVALID_STIME_FORMAT:
                                case PlayerDBOperate.DB_SYNC_ERR_INVALID_VALUE:
                                case PlayerDBOperate.DB_SYNC_ERR_WRONG_VALUE:
                                case PlayerDBOperate.DB_SYNC_TOPN_ERR_NO_COOKIE:
                                case PlayerDBOperate.DB_SYNC_TOPN_ERR_INVALID_COOKIE:
                                case PlayerDBOperate.DB_SYNC_TOPN_ERR_INVALID_PID:
                                case PlayerDBOperate.DB_SYNC_TOPN_ERR_WRONG_VALUE:{
                                        nResId = R.string.updating_database_fail;
                                }
                                        break;
                                case PlayerDBOperate.DB_UPDATE_FAIL_NETWORK_UNAVAILABLE:{
                                        nResId = R.string.network_unavailable;
                                }
                                        break;
                                case PlayerDBOperate.DB_UPDATE_FAIL_SERVER_UNAVAILABLE:{
                                        nResId = R.string.server_unavailable;
                                }
                                        break;
                                case PlayerDBOperate.DB_UPDATE_FAIL_NO_SDCARD:{
                                        nResId = R.string.no_sdcard;
                                }
                                        break;
                                case PlayerDBOperate.DB_UPDATE_FAIL_NO_SPACE:{
                                        nResId = R.string.no_space;
                                }
                                        break;
                                case PlayerDBOperate.DB_UPDATE_FAIL_LOW_MEMORY:{
                                        nResId = R.string.low_memory;
                                }
                                        break;
				case PlayerDBOperate.DB_UPDATE_FAIL_INVALID_DATA: {
					nResId = R.string.station_list_error;
				}
					break;
                        }

                        mTextUpdatingDB.setVisibility(View.VISIBLE);
                        if ( sErrorID!=null && sErrorID.length()>0 )
                                mTextUpdatingDB.setText(getString(nResId) + "(" + sErrorID + ")");
                        else
                                mTextUpdatingDB.setText(nResId);
                        mPBUpdatingDB.setVisibility(View.GONE);
                        mPBUpdatingDB.setProgress(0);
                }
        }

        /**
         * Decides whether the storage location flips, and in both branches sends the update
         * command again, either at the new location or at the old one with a toast. For example,
         * at location 0, MOVE_DB_FAIL_NO_SDCARD flips to 1 and deletes the sync file; at location
         * 1 the same status keeps 1 and shows move_db_fail. MOVE_DB_OK flips, while no-space and
         * other failures keep the location.
         */
        private void onDBMoveComplete(int nStatus) {
                if ( mProgressDialogMovingDB!=null && mProgressDialogMovingDB.isShowing() )
                        dismissDialog(DIALOG_PROGRESS_MOVING_DB);

                // Starts true, so a status not listed in the switch also flips the location.
                boolean bLocationChanged = true, bDeleteSyncDate = false;

                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                int nDBStorageLocation = prefs.getInt("set_storage_location", 0);

                switch (nStatus) {
			case Player.MOVE_DB_OK:{
				bLocationChanged = true;
			}
				break;
			case Player.MOVE_DB_FAIL_NO_SDCARD:{
				if ( nDBStorageLocation == 0 ) {
					bLocationChanged = true;
					bDeleteSyncDate = true;
				} else
					bLocationChanged = false;

			}
				break;
                        case Player.MOVE_DB_FAIL_NO_FILE:{
                                bLocationChanged = true;
                                bDeleteSyncDate = true;
                        }
                                break;
                        case Player.MOVE_DB_FAIL_NO_ENOUGH_SPACE:
				bLocationChanged = false;
                                break;
                        case Player.MOVE_DB_FAIL_OTHER:
				bLocationChanged = false;
				break;
                        default:
                                break;
                }

                if (bDeleteSyncDate) {
                        String fname = PlayerDBOperate.getSyncFileName(mContext);
                        File fp = new File(fname);
                        if (fp.exists())
                                try{
                                        fp.delete();
                                } catch(SecurityException e ){
					// If the sync file cannot be deleted, the location is kept.
					bLocationChanged = false;
                                }
                }

                if (bLocationChanged) {
                        // Any value other than 1 becomes 1, and 1 becomes 0.
                        nDBStorageLocation = (nDBStorageLocation != 1) ? 1 : 0;

                        SharedPreferences.Editor prefEditor = prefs.edit();
                        prefEditor.putInt("set_storage_location", nDBStorageLocation);
                        prefEditor.commit();

                        if ( nDBStorageLocation != 1 )
                                mTextUpdatingDB.setText(R.string.updating_database_hint);
                        else
                                mTextUpdatingDB.setText(R.string.updating_database_to_internal_hint);

			mPBUpdatingDB.setProgress(0);
			sendCmd(HANDLER_MESSAGE_OPERATE_DB, 0, 0, null);

			((MyApp)getApplication()).closeMainActivity();
                } else {
			int nRes = R.string.move_db_fail;
			// MOVE_DB_FAIL_OTHER while PlayerDBOperate.mbDatabaseLocked is set gets its own
			// message; a missing file gets another.
			if ( nStatus == Player.MOVE_DB_FAIL_OTHER && PlayerDBOperate.mbDatabaseLocked )
				nRes = R.string.can_not_change_location_while_updating_db;
			else if ( nStatus == Player.MOVE_DB_FAIL_NO_FILE )
				nRes = R.string.move_db_fail_no_file;

                        Toast.makeText(this, nRes, Toast.LENGTH_LONG).show();
                        if (nDBStorageLocation != 1)
                                mTextUpdatingDB.setText(R.string.updating_database_hint);
                        else
                                mTextUpdatingDB.setText(R.string.updating_database_to_internal_hint);

			mPBUpdatingDB.setProgress(0);
			sendCmd(HANDLER_MESSAGE_OPERATE_DB, 0, 0, null);

			((MyApp)getApplication()).closeMainActivity();
                }

		// Cleared last, so move broadcasts that arrive after this are ignored.
		mbSendMoveDBCmd = false;
        }

        /**
         * Runs for the Cancel button or a back-press on the confirm dialog. The location is kept
         * and the update is sent for it. A missing preference reads as -1, which is not 1, so the
         * external-storage hint is shown then.
         */
        private void onDismissConfirmDialog()
        {
                int nDBStorageLocation;
                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                nDBStorageLocation = prefs.getInt("set_storage_location", -1);
                if ( nDBStorageLocation != 1 )
                        mTextUpdatingDB.setText(R.string.updating_database_hint);
                else
                        mTextUpdatingDB.setText(R.string.updating_database_to_internal_hint);

		mPBUpdatingDB.setProgress(0);
		sendCmd(HANDLER_MESSAGE_OPERATE_DB, 0, 0, null);

		((MyApp)getApplication()).closeMainActivity();
        }

        @Override
        protected Dialog onCreateDialog(int id) {
                // Called once per id by the managed-dialog mechanism. Each dialog is also stored
                // in its field, so handlers can test isShowing or change its text. Unknown ids
                // return null.
                Dialog dialog = null;

                switch (id) {
                        case DIALOG_LICENSING_DONT_ALLOW:{
                                int nBodyResId = R.string.unlicensed_dialog_body;

                                // Not cancelable, so the only way out is the Exit button, which
                                // ends the app.
                                dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.unlicensed_dialog_title)
                                .setMessage(nBodyResId)
                                .setCancelable(false)
                                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                                exitAP();
                                        }
                                })
                                .create();
                        }
                                break;
                        case DIALOG_LICENSING_ERROR:
                        {
                                mDialogLicensingError = new AlertDialog.Builder(this)
                                .setTitle(R.string.unlicensed_dialog_title)
                                .setMessage(msLicensingErrorMsg)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
						exitAP();
                                        }
                                })
                                .create();
                                dialog = mDialogLicensingError;
                        }
                                break;
                        case DIALOG_CONFIRM:
                        {
                                int nResId = R.string.set_station_list_storage_location;
                                // The title depends on Player.mbCheckStorage; the message can be
                                // replaced later by HANDLER_MESSAGE_OPERATE_DB.
                                if ( !Player.mbCheckStorage )
                                        nResId = R.string.save_to_flash;
                                mConfirmDialog = new AlertDialog.Builder(this)
                                .setTitle(nResId)
                                .setMessage(R.string.change_statioin_list_stroage_location_req)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                int nDBStorageLocation;
                                                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                                                nDBStorageLocation = prefs.getInt("set_storage_location", -1);
                                                if ( nDBStorageLocation != -1 ) {
                                                        // Passes the current location as arg1 (1 or 0) and
                                                        // the other location as arg2; for location 0 that is
                                                        // arg1 0 and arg2 1. Nothing is posted when the
                                                        // preference is missing.
                                                        Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_MOVE_DB, (nDBStorageLocation==1)?1:0, (nDBStorageLocation==1)?0:1, null);
                                                        mHandler.sendMessage(msg);
                                                }
                                        }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                onDismissConfirmDialog();
                                        }
                                })
                                .create();
                                // A back-press cancel is handled like the Cancel button, so the
                                // update still starts.
                                mConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                                onDismissConfirmDialog();
                                        }
                                });
                                dialog = mConfirmDialog;
                        }
                                break;
                        case DIALOG_VERSION_CHANGE_LIST:
                        {
                                mVersionChangeListDialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.version_change_list_one)
                                .setMessage(R.string.version_change_list_two)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
						// Cleared before the resume message, so initContinue is allowed to set the
						// launch timer.
						mbShowVersionChangeListDialog = false;
						mHandler.sendEmptyMessage(HANDLER_MESSAGE_CONTINUE_AFTER_VERSION_LIST);
                                        }
                                })
                                .create();
                                dialog = mVersionChangeListDialog;
                        }
                                break;
                        case DIALOG_PROGRESS_MOVING_DB:{
                                // Non-cancelable; onDBMoveComplete dismisses it when the move
                                // result arrives.
                                mProgressDialogMovingDB = new ProgressDialog(this);
                                mProgressDialogMovingDB.setMessage(getString(R.string.please_wait_moving_db));
                                mProgressDialogMovingDB.setIndeterminate(true);
                                mProgressDialogMovingDB.setCancelable(false);
                                dialog = mProgressDialogMovingDB;
                        }
                                break;
                        case DIALOG_PROGRESS_LICENSING:{
                                // Non-cancelable; dismissed by the continue path, the
                                // launch-after-licensing message or the licensing-log message.
                                mProgressDialogLicensing = new ProgressDialog(this);
                                mProgressDialogLicensing.setMessage(getString(R.string.loading));
                                mProgressDialogLicensing.setIndeterminate(true);
                                mProgressDialogLicensing.setCancelable(false);
                                dialog = mProgressDialogLicensing;
                        }
                                break;
                        case DIALOG_EXIT_PROGRESS: {
                                mExitProgressDialog = new ProgressDialog(this);
                                mExitProgressDialog.setMessage(getString(R.string.please_wait));
                                mExitProgressDialog.setIndeterminate(true);
                                mExitProgressDialog.setCancelable(false);
                                dialog = mExitProgressDialog;
                        }
                                break;
                }

                return dialog;
        }

	// Starts licensing once the progress dialog is showing; otherwise shows it and retries.
	private void licensing() {
		if ( mProgressDialogLicensing != null && mProgressDialogLicensing.isShowing() ) {
			// With no service interface the request is not sent, and the dialog stays up.
			if ( mIService != null ) {
				try {
					mIService.licensing();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			showDialog(DIALOG_PROGRESS_LICENSING);
			// Reposts itself, so the next pass finds the dialog showing and sends the request.
			mHandler.sendEmptyMessage(HANDLER_MESSAGE_OPERATE_DB_AND_LVL);
		}
	}

	private void onLVLComplete(int nArg1, int nArg2) {
		if ( mHandler != null ) {
			// Moves the result onto the handler, so init runs behind the same isFinishing check as
			// other messages.
			Message m = mHandler.obtainMessage(HANDLER_MESSAGE_LAUNCH_AFTER_LVL, nArg1, nArg2);
			mHandler.sendMessage(m);
		}
	}

	private void onLVLLogComplete(String sRet) {
		if ( mHandler != null ) {
			// The string argument is not passed on; the handler reads the result and error code
			// from the service instead.
			mHandler.sendEmptyMessage(HANDLER_MESSAGE_LVL_LOG_COMPLETE);
		}
	}

}
