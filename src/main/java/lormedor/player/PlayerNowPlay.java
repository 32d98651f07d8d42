/*
 * Runs the now-playing screen as a child of the tabbed Player activity, showing the current
 * station's name, logo, play state, volume and sleep timer, and sending user actions to the
 * playback service. Play-info bundles broadcast by the service reach CommandReceiver, which
 * updates the station, status and percent fields and sets the change flags; updatePlayInfo then
 * refreshes the controls. On a station switch it reads the station's name and web URL from the
 * SQLite radio table and queues a logo download through the Handler, loadStationLogo and an
 * AsyncTask. createView binds every view field and must succeed before any UI method runs; it runs
 * again whenever the orientation no longer matches the layout. Outgoing requests reuse one Intent
 * and go to the service through the parent activity.
 */
package lormedor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import lormedor.player.common.Lan;

public class PlayerNowPlay extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Set from getParent in onCreate and dereferenced without checks in most paths, so this
	 * activity only works when hosted by a Player.
	 */
	private Player mParentActivity = null;
	
	/**
	 * False until the first createView succeeds; after that every createView copies the current
	 * control state into the new layout.
	 */
	private boolean mbRereated = false;

	private Lan mLan = null;

	private TextView mTVRadioName = null;

	private ImageButton mImgBtnBackToList = null;
	private ImageButton mImgBtnSleepTimer = null;
	private ImageButton mImgBtnWebsite = null;
	private ImageButton mImgBtnAddToFavorite = null;

	private ImageView mImageStationLogo = null;

	private TextView mTVPlayStatus = null;
	private Button mBtnPlayOrStop = null;
	private SeekBar mSeekBarVolume = null;

	private String msRadioName = null;
	/**
	 * Station identity reported by the service; a radio id above zero means a known station that
	 * has a database row, a favorite entry and a downloadable logo.
	 */
	private int mnRadioId = 0, mnSubId = 0;
	/**
	 * updatePlayInfo appends the radio id and ".png" to this prefix, so station 42 gets the prefix
	 * followed by "42.png".
	 */
	private final String msLogoURLPrefix = "http://logos.example/logo/radio/";
	/**
	 * Picks the add or delete image for the favorite button and decides whether a click adds or
	 * removes the station.
	 */
	private boolean mbInFavorite = false;

	/**
	 * Null means the station has no website, and the website button then only shows a toast.
	 */
	private String msWebURL = null;

	/**
	 * Last play state and buffering percent taken from a service bundle; the sleep timer button
	 * and the play/stop button both depend on the state.
	 */
	private int mnPlaystatus = Player.PLAYSTATE_STOPPED, mnPercent = 0;
	private boolean mbIsSysAlarm = false;

	private Timer mVolumeListenerTimer = null;
	private TimerTask mVolumeListenerTimerTask = null;

	/**
	 * Starts true so the first updatePlayInfo writes status text; it is set again whenever the
	 * receiver sees a new state, or any update while playing or buffering, and cleared once the
	 * status is shown.
	 */
	private boolean mbChangePlaystatus = true;
	/**
	 * Set by the receiver when the station changes; cleared only after updatePlayInfo has reloaded
	 * the station data, so it survives a retry while the database is locked.
	 */
	private boolean mbSwitchStation = false;
	/**
	 * Pending refresh of the favorite state, applied by updateFavorite on resume or by
	 * updatePlayInfo when no station switch is pending.
	 */
	private boolean mbNeedUpdateFavorite = true;
	
	/**
	 * Orientation that the current layout was built for; onResume and onConfigurationChanged
	 * rebuild the view when it differs.
	 */
	private int mnNowPlayLayoutOrientation = 0;
	
	/**
	 * Sleep timer phase pushed by the service; any value other than the end phase means a timer is
	 * running, and a click then cancels it.
	 */
	private int mnSleepTimerPhrase = Player.SLEEP_TIMER_PHASE_END;
	
	/**
	 * Open only between openDatabase and closeDatabase inside updatePlayInfo; while open, the
	 * shared lock flag in PlayerDBOperate is set.
	 */
	private SQLiteDatabase mDatabase = null;
	private Cursor mCuror = null;

	/**
	 * Reused for every outgoing broadcast; initBroadCastIntent strips the previous message's
	 * extras before each use.
	 */
	Intent mIntent = null;
	Bundle mBundle = null;

	private CommandReceiver mCmdReceiver = null;

	/**
	 * At most one logo download runs at a time; this reference is read and cleared under the
	 * activity's lock by both loadStationLogo and updateLogo.
	 */
	private updateLogoTask mUpdateLogoTask = null;
	
	public PlayerNowPlay() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast fails unless this activity is embedded in a Player.
		mParentActivity = (Player) this.getParent();

		mLan = new Lan();

		// Register command receiver
		mCmdReceiver = new CommandReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("lormedor.player.to_nowplay");
		// Registered with the broadcast permission, so only senders that hold it can deliver play
		// info or commands here.
		registerReceiver(mCmdReceiver, filter, Player.msPermission_Broadcast, null);

		// Asks the service to push the current play info; the reply is handled by CommandReceiver
		// on the main thread, which cannot run before onCreate returns, so the views bound below
		// exist by then.
		sendRequest(Player.NOWPLAY_UPDATE_REQ);

		// Layout
		if (!createView(mbRereated)) {
			// Create view failed, exit the whole APP
			mParentActivity.exitAP();
		} else {
			// Handed to the parent only after the layout exists, because the parent calls back
			// into this screen.
			mParentActivity.setChild(this, 2);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Prevent tabhost widget is show up again in some cases
		final TabHost tabHost = (TabHost) mParentActivity.findViewById(R.id.tabhost);
		// Hides the parent's tab bar on every resume, not only on the first.
		tabHost.getTabWidget().setVisibility(View.GONE);
		// Rebuilds the layout only when the orientation changed while paused, and exits the app
		// only when that rebuild fails; in every other case, including missing resources, the
		// volume and favorite state are resynced.
		if (this.getResources() != null
				&& this.getResources().getConfiguration().orientation != mnNowPlayLayoutOrientation
				&& !createView(mbRereated)) {
			mParentActivity.exitAP();
		} else {
			AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			int nVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			// The music volume may have changed while the screen was paused, so the seek bar is
			// realigned with the real stream volume.
			if (mSeekBarVolume.getProgress() != nVolume) {
				mSeekBarVolume.setProgress(nVolume);
			}
			
			if (mbNeedUpdateFavorite) updateFavorite();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops the volume polling timer first, so no more messages reach the Handler while the
		// activity is torn down.
		cancelVolumeListenerTimer();

		// Release logo
		if (mBmp != null) mBmp = null;
		
		// Unregister command receiver
		if (mCmdReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; it is caught and ignored.
			try {
				unregisterReceiver(mCmdReceiver);
				mCmdReceiver = null;
			} catch (IllegalArgumentException e) {
				
			}
		}
		
		super.onDestroy();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources() != null) {
			// Only a real orientation change rebuilds the view; other configuration changes keep
			// the current layout.
			if (this.getResources().getConfiguration().orientation != mnNowPlayLayoutOrientation) {
				// We have changed to other layout, recreate the view anyway
				if (!createView(mbRereated)) mParentActivity.exitAP();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int nHandled = 0;

		// The system changes the volume itself while the key is held, so a timer polls the stream
		// volume and moves the seek bar; the key is still passed on to super.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			// Setup volume level listener timer
			setupVolumeListenerTimer();
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the first press (repeat count 0) of an embedded screen goes back to the list;
			// any other back press is handled by default.
			if (event.getRepeatCount() == 0 && isChild()) {
				mParentActivity.returnFromNowPlaying();
				nHandled = 1;
			}
		}

		if (nHandled == 0) return super.onKeyDown(keyCode, event);
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Stops polling on release and then posts one last sync, so the seek bar shows the final
		// volume.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			// cancel volume level listener timer
			cancelVolumeListenerTimer();
			mHandler.sendEmptyMessage(HandlerId.MSG_UPDATE_VOL_SEEKBAR);
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		AudioManager mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Writes the bar's progress straight to the music stream with no flags; it also runs when
		// code calls setProgress to mirror the system volume, which writes back the same value.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSeekBarVolume.getProgress(), 0);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onClick(View v) {
		if (v == mImgBtnBackToList) {
			mParentActivity.returnFromNowPlaying();
		} else if (v == mImgBtnSleepTimer) {
			// The sleep timer button does nothing while playback is stopped or failed to start.
			if (mnPlaystatus == Player.PLAYSTATE_STOPPED || mnPlaystatus == Player.PLAYSTATE_START_FAIL) return;
			// A running timer (any phase other than the end phase) is cancelled with a toast;
			// otherwise the dialog for choosing a duration opens.
			if (mnSleepTimerPhrase != Player.SLEEP_TIMER_PHASE_END) {
				// Cancel sleep timer
				sendCmd(Player.SLEEP_TIMER_CANCEL, 0, 0, null);
				final String sToast = this.getText(android.R.string.cancel).toString();
				Toast tstPlayer = Toast.makeText(this, sToast, Toast.LENGTH_SHORT);
				tstPlayer.show();
			} else {
				// Show setting up sleep timer dialog
				showDialog(SLEEP_TIMER_SET_DIALOG);
			}
		} else if (v == mImgBtnWebsite) {
			if (msWebURL == null) {
				Toast tstPlayer = Toast.makeText(this, R.string.no_website, Toast.LENGTH_SHORT);
				tstPlayer.show();
			} else {
				// Opens the site in whatever app handles VIEW for the URL;
				// ActivityNotFoundException, raised when no app can, is only logged.
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(msWebURL));
				try {
					this.startActivity(browserIntent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else if (v == mImgBtnAddToFavorite) {
			// Another database operation holds the shared lock flag, so the click is refused
			// instead of touching favorites.
			if (PlayerDBOperate.mbDatabaseLocked) {
				Toast tstPlayer = Toast.makeText(this, R.string.database_unavailable, Toast.LENGTH_SHORT);
				tstPlayer.show();
				return;
			}
			
			boolean bRes = false;

			// A favorite change needs a known station (radio id above zero, sub id not negative);
			// otherwise bRes stays false and the fail toast appears.
			if (mnRadioId > 0 && mnSubId >= 0) {
				Date date = new Date();
				// Date.UTC reads the local calendar fields as if they were UTC, so the seconds
				// value stands for the local wall-clock time.
				long timeInSecs = (Date.UTC(date.getYear(), date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(),
						date.getSeconds()) / 1000); // Convert milliseconds to seconds
				if (mbInFavorite) {
					bRes = mParentActivity.deleteStationFromFavorite(mnRadioId, mnSubId, null);
				} else {
					bRes = mParentActivity.addStationToFavorite(mnRadioId, mnSubId, null, timeInSecs, 0);
				}
			}

			// On success the widget presets, toast and button image follow the new state, the flag
			// flips and the favorite list is told to refresh; on failure nothing changes.
			if (bRes) {
				if (!mbInFavorite) {
					// Add station to widget presets
					if (mParentActivity != null) {
						mParentActivity.addToWidgetPresets(-1, mnRadioId, msRadioName, null);
					}
					
					Toast tstPlayer = Toast.makeText(this, R.string.add_success, Toast.LENGTH_SHORT);
					tstPlayer.show();
					mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_del);
				} else {
					// Remove station from widget presets
					if (mParentActivity != null) {
						mParentActivity.deleteFromWidgetPresets(mnRadioId);
					}
					
					Toast tstPlayer = Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT);
					tstPlayer.show();
					mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_add);
				}
				mbInFavorite = !mbInFavorite;
				// Notify favorite list activity to update needed as well
				sendUpdateFavoriteCmd();
			} else {
				Toast tstPlayer = Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT);
				tstPlayer.show();
			}
		} else if (v == mBtnPlayOrStop) {
			// Start is sent only from the stopped or failed state; a stop that was sent disables
			// the button until the next state from the service, since updatePlayInfo re-enables it
			// for every known state.
			if (mnPlaystatus == Player.PLAYSTATE_STOPPED || mnPlaystatus == Player.PLAYSTATE_START_FAIL) {
				sendRequest(Player.PLAY_START);
			} else if (sendRequest(Player.PLAY_STOP)) {
				mBtnPlayOrStop.setEnabled(false);
			}
		}
	}

	/**
	 * Binds every view field and wires the listeners; with bRecreate true it copies the texts,
	 * logo drawable, button enabled state and volume from the old views before setContentView
	 * discards them.
	 */
	boolean createView(boolean bRecreate) {
		boolean bCreated = false;

		CharSequence sRadioName = null;
		CharSequence sPlayStatus = null;
		Drawable dStationLogo = null;
		boolean bBtnPlayOrStopEnable = true;
		int nVolume = 0;

		// Save Control data if needed
		if (bRecreate) {
			sRadioName = mTVRadioName.getText();
			sPlayStatus = mTVPlayStatus.getText();
			dStationLogo = mImageStationLogo.getDrawable();
			bBtnPlayOrStopEnable = mBtnPlayOrStop.isEnabled();
			nVolume = mSeekBarVolume.getProgress();
		}

		final int layout_id = R.layout.tab_nowplay;
		try{
			// Running out of memory or an inflate error returns false, which every caller treats
			// as fatal and answers with exitAP.
			this.setContentView(layout_id);
		} catch(OutOfMemoryError e){
			e.printStackTrace();
			return bCreated;
		} catch(InflateException e){
			e.printStackTrace();
			return bCreated;
		}

		mTVRadioName = (TextView) findViewById(R.id.TextPlayRadioName);
		mTVRadioName.setText("");
		mImgBtnAddToFavorite = (ImageButton) findViewById(R.id.BtnAddToFavorite);
		// Set appropriate image approach station position in favorite
		mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_add);
		mImgBtnAddToFavorite.setOnClickListener(this);
		mImgBtnBackToList = (ImageButton) findViewById(R.id.BtnBackToList);
		mImgBtnBackToList.setOnClickListener(this);
		mImgBtnSleepTimer = (ImageButton) findViewById(R.id.BtnSleepTimer);
		mImgBtnSleepTimer.setOnClickListener(this);
		mImgBtnWebsite = (ImageButton) findViewById(R.id.BtnWebsite);
		mImgBtnWebsite.setOnClickListener(this);
		mImageStationLogo = (ImageView) findViewById(R.id.ImageStationLogo);
		mTVPlayStatus = (TextView) findViewById(R.id.TextPlayStatus);
		mTVPlayStatus.setText("");
		mBtnPlayOrStop = (Button) findViewById(R.id.BtnPlayOrStop);
		mBtnPlayOrStop.setOnClickListener(this);
		mSeekBarVolume = (SeekBar) findViewById(R.id.SeekBarVolume);
		mSeekBarVolume.setOnSeekBarChangeListener(this);
		AudioManager mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The bar's range is the music stream's maximum index, so each progress step is one volume
		// step.
		mSeekBarVolume.setMax(max);

		// Restore Control data if needed
		if (bRecreate) {
			mTVRadioName.setText(sRadioName);

			// Set appropriate image approach station position in favorite
			if (mbInFavorite) {
				mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_del);
			} else {
				mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_add);
			}
			
			// The favorite button is only usable for known stations.
			mImgBtnAddToFavorite.setEnabled(mnRadioId > 0);

			// Restore station logo image
			if (mBmp != null) {
				try {
					mImageStationLogo.setImageBitmap(mBmp);
				} catch (RuntimeException e1) {

				}
			} else if (dStationLogo != null) {
				mImageStationLogo.setImageDrawable(dStationLogo);
			}

			int nDrawableResId = R.drawable.custom_btn_play;
			// Active states (URL parsing, connecting, buffering, playing) show the stop image;
			// stopped, paused, failed and unknown states keep the play image.
			switch (mnPlaystatus) {
			case Player.PLAYSTATE_STOPPED:
				break;
			case Player.PLAYSTATE_URLPARSING:
			case Player.PLAYSTATE_CONNECTING:
			case Player.PLAYSTATE_BUFFERING:
			case Player.PLAYSTATE_PLAYING:
				nDrawableResId = R.drawable.custom_btn_stop;
				break;
			case Player.PLAYSTATE_PAUSED:
			case Player.PLAYSTATE_START_FAIL:
				break;
			default:
				break;
			}
			mTVPlayStatus.setText(sPlayStatus);
			mBtnPlayOrStop.setBackgroundResource(nDrawableResId);
			mBtnPlayOrStop.setEnabled(bBtnPlayOrStopEnable);

			mSeekBarVolume.setProgress(nVolume);
		}
		
		// Runs on both first and repeat builds, so the sleep timer button always matches the phase
		// and play state.
		updateSleepTimerImage();
		
		// Records the layout's orientation for later comparisons and marks every later build as a
		// rebuild.
		mnNowPlayLayoutOrientation = this.getResources().getConfiguration().orientation;
		mbRereated = true;
		
		bCreated = true;
		return bCreated;
	}

	/**
	 * Downloads one station logo on a background thread and hands the result to the activity
	 * through mBmp and a Handler message.
	 */
	private class updateLogoTask extends AsyncTask<Void, Integer, Boolean> {
		private boolean mbForceStop = false;
		private String mLogoURL = null;
		private HttpURLConnection mConn = null;
		private InputStream mIs = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			updateLogo();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {

			}
		}

		@Override
		protected void onCancelled() {
			// Cancellation sets the stop flag and closes the stream and connection, so the
			// download steps still pending are skipped.
			mbForceStop = true;
			stopUpdate();
		}

		/**
		 * Opens the connection with a 2-second connect timeout, reads the stream and decodes it;
		 * each step is skipped once a stop is requested, and any error yields null.
		 */
		private Bitmap returnBitMap() {
			Bitmap bitmap = null;
			URL myFileUrl;

			try {
				myFileUrl = new URL(mLogoURL);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return null;
			}

			try {
				mConn = (HttpURLConnection) myFileUrl.openConnection();
				if (mConn != null && !mbForceStop) {
					mConn.setConnectTimeout(2000);
					mConn.setDoInput(true);
					mConn.connect();
				}

				if (mConn != null && !mbForceStop) mIs = mConn.getInputStream();
				if (mIs != null && !mbForceStop) bitmap = BitmapFactory.decodeStream(mIs);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				bitmap = null;
			} catch (IOException e) {
				e.printStackTrace();
				bitmap = null;
			} catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			} catch (IncompatibleClassChangeError e) {
				e.printStackTrace();
				bitmap = null;
			}

			// Always closes the stream and connection, success or not; this also clears mLogoURL,
			// so getLogoURL returns null afterwards.
			stopUpdate();
			// A logo decoded after a stop request is recycled and dropped rather than returned.
			if (mbForceStop && bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}

			return bitmap;
		}

		private void forceStop() {
			mbForceStop = true;
		}

		/**
		 * Clears the URL and closes whichever of the stream and connection are open, nulling each
		 * only after it has closed.
		 */
		private void stopUpdate() {
			mLogoURL = null;
			if (mIs != null) {
				try {
					mIs.close();
					mIs = null;
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (mConn != null) {
				try {
					mConn.disconnect();
					mConn = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void setLogoURL(String sLogoURL) {
			mLogoURL = sLogoURL;
		}

		public String getLogoURL() {
			return mLogoURL;
		}

		/**
		 * Runs on the background thread: drops the old logo, downloads the new one and publishes
		 * it unless the task was stopped.
		 */
		private void updateLogo() {
			// Release the old logo for saving memory
			if (mBmp != null) mBmp = null;
			
			// Set image to default logo at first, the following logo will be
			// overlayed if we could get it at last
			mHandler.sendEmptyMessageDelayed(HandlerId.MSG_UPDATE_STATION_LOGO, 500);

			final String sDefaultLogoURL = "http://logos.example/logo/radio/default.png";

			Bitmap bmp = returnBitMap();
			if (bmp == null) {
				if (mLogoURL != null && !mLogoURL.equalsIgnoreCase(sDefaultLogoURL)) setLogoURL(sDefaultLogoURL);
			}
			// A stopped task publishes nothing, so a replacement task's result cannot be
			// overwritten by this one.
			if (!mbForceStop) {
				// Clears the reference under the same lock as loadStationLogo, so the next request
				// starts a fresh task.
				synchronized (PlayerNowPlay.this) {
					mUpdateLogoTask = null;
				}

				// A null bitmap here makes the Handler show the default logo resource.
				mBmp = bmp;
				mHandler.removeMessages(HandlerId.MSG_UPDATE_STATION_LOGO);
				mHandler.sendEmptyMessage(HandlerId.MSG_UPDATE_STATION_LOGO);
			}
		}
	}

	/**
	 * Decides whether a new download is needed: with no task one starts; a task with another URL
	 * (compared case-insensitively) or with a null URL is stopped and replaced; a task for the
	 * same URL keeps running and nothing new starts.
	 */
	private synchronized void loadStationLogo(String msCurrLogoURL) {
		boolean bUpdate = false;
		if (mUpdateLogoTask != null) {
			// Stop the running task if it loads another logo
			String sLogoURL = mUpdateLogoTask.getLogoURL();
			if (sLogoURL != null) {
				if (!sLogoURL.equalsIgnoreCase(msCurrLogoURL)) {
					mUpdateLogoTask.forceStop();
					mUpdateLogoTask.cancel(true);
					mUpdateLogoTask = null;
					bUpdate = true;
				}
			} else {
				mUpdateLogoTask.forceStop();
				mUpdateLogoTask.cancel(true);
				mUpdateLogoTask = null;
				bUpdate = true;
			}
		} else {
			bUpdate = true;
		}

		if (bUpdate) {
			// Unknown stations skip the download and show the default image right away, whatever
			// URL was passed.
			if (mnRadioId <= 0) {
				// Release the old logo for saving memory
				if (mBmp != null) mBmp = null;
				// Set image to default logo
				mHandler.sendEmptyMessage(HandlerId.MSG_UPDATE_STATION_LOGO);
			} else {
				mUpdateLogoTask = new updateLogoTask();
				mUpdateLogoTask.setLogoURL(msCurrLogoURL);
				mUpdateLogoTask.execute();
			}
		}
	}

	/**
	 * Created on the main thread, so the timer thread and the logo task post work here instead of
	 * touching views themselves; nothing runs once the activity is finishing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (PlayerNowPlay.this == null || PlayerNowPlay.this.isFinishing()) return;

			switch (msg.what) {
			case HandlerId.MSG_UPDATE_PLAY_INFO:
				try {
					updatePlayInfo();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					// Out of memory while refreshing the screen closes the whole app.
					mParentActivity.exitAP();
				}
				break;
			case HandlerId.MSG_UPDATE_VOL_SEEKBAR:
				AudioManager am = (AudioManager) PlayerNowPlay.this.getSystemService(Context.AUDIO_SERVICE);
				int nVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				int nProgress = mSeekBarVolume.getProgress();
				if (nVolume != nProgress) mSeekBarVolume.setProgress(nVolume);
				break;
			case HandlerId.MSG_UPDATE_FAVORITE:
				updateFavorite();
				break;
			case HandlerId.MSG_LOAD_STATION_LOGO:
				// The message object carries the logo URL chosen by updatePlayInfo.
				if (msg.obj != null) loadStationLogo(msg.obj.toString());
				break;
			case HandlerId.MSG_UPDATE_STATION_LOGO:
				// Shows the downloaded logo, or the default resource when mBmp is null.
				if (mImageStationLogo != null) {
					if (mBmp != null) {
						try {
							mImageStationLogo.setImageBitmap(mBmp);
						} catch (RuntimeException e) {
						}
					} else {
						mImageStationLogo.setImageResource(R.drawable.station_logo_default);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Has two independent parts: the status part runs when mbChangePlaystatus is set, the station
	 * part when mbSwitchStation is set, and a pending favorite refresh runs only when there is no
	 * station switch.
	 */
	private void updatePlayInfo() {
		if (this == null || isFinishing()) return;
		
		if (mbChangePlaystatus) {
			int nTextSrcId = R.string.stopped;
			switch (mnPlaystatus) {
			case Player.PLAYSTATE_STOPPED:
				nTextSrcId = R.string.stopped;
				mBtnPlayOrStop.setEnabled(true);
				mBtnPlayOrStop.setBackgroundResource(R.drawable.custom_btn_play);
				break;
			case Player.PLAYSTATE_URLPARSING:
				nTextSrcId = R.string.connecting;
				mBtnPlayOrStop.setEnabled(true);
				mBtnPlayOrStop.setBackgroundResource(R.drawable.custom_btn_stop);
				break;
			case Player.PLAYSTATE_CONNECTING:
				nTextSrcId = R.string.connecting;
				mBtnPlayOrStop.setEnabled(true);
				mBtnPlayOrStop.setBackgroundResource(R.drawable.custom_btn_stop);
				break;
			case Player.PLAYSTATE_BUFFERING:
				nTextSrcId = R.string.buffering;
				mBtnPlayOrStop.setEnabled(true);
				mBtnPlayOrStop.setBackgroundResource(R.drawable.custom_btn_stop);
				break;
			case Player.PLAYSTATE_PLAYING:
				if (mbIsSysAlarm) {
					nTextSrcId = R.string.alarm_clock;
				} else {
					nTextSrcId = R.string.playing;
				}
				mBtnPlayOrStop.setEnabled(true);
				mBtnPlayOrStop.setBackgroundResource(R.drawable.custom_btn_stop);
				break;
			case Player.PLAYSTATE_PAUSED:
				nTextSrcId = R.string.stopped;
				mBtnPlayOrStop.setEnabled(true);
				mBtnPlayOrStop.setBackgroundResource(R.drawable.custom_btn_play);
				break;
			case Player.PLAYSTATE_START_FAIL:
				nTextSrcId = R.string.play_fail;
				mBtnPlayOrStop.setEnabled(true);
				mBtnPlayOrStop.setBackgroundResource(R.drawable.custom_btn_play);
				break;
			default:
				break;
			}

			// Buffering, or playing below 100 percent, shows the buffering text with the percent,
			// e.g. 40 gives "...40%"; buffering at 100 or more shows playing; all other cases show
			// the state text picked above.
			if ((mnPlaystatus == Player.PLAYSTATE_BUFFERING || mnPlaystatus == Player.PLAYSTATE_PLAYING) && mnPercent < 100) {
				mTVPlayStatus.setText(this.getText(R.string.buffering) + "..." + mnPercent + "%");
			} else if (mnPlaystatus == Player.PLAYSTATE_BUFFERING && mnPercent >= 100) {
				mTVPlayStatus.setText(R.string.playing);
			} else {
				mTVPlayStatus.setText(nTextSrcId);
			}
			
			// Update sleep timer icon here as well
			updateSleepTimerImage();
			
			mbChangePlaystatus = false;
		}

		if (mbSwitchStation) {
			// Station changed, update UI accordingly
			mImgBtnAddToFavorite.setEnabled(mnRadioId > 0);
			// With the database locked, the message is posted again and the method returns with
			// mbSwitchStation still set, so the station part retries on the next pass.
			if (mnRadioId > 0 && PlayerDBOperate.mbDatabaseLocked) {
				// Database is busy, retry later
				mHandler.sendEmptyMessage(HandlerId.MSG_UPDATE_PLAY_INFO);
				try {
					Thread.sleep(0L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return;
			}
			
			if (mnRadioId <= 0) {
				msWebURL = null;
				mbInFavorite = false;
			} else if (openDatabase()) {
				int nCount = 0;
				// Looks up the station's row by radio id; on any SQLite error the database is
				// closed and nCount stays 0, so the station is treated as not found.
				final String SqlStr = "SELECT * FROM radio WHERE rad_id = " + mnRadioId;
				try {
					mCuror = mDatabase.rawQuery(SqlStr, null);
					if (mCuror != null) nCount = mCuror.getCount();
				} catch (SQLiteDiskIOException e) {
					closeDatabase();
				} catch (SQLiteDatabaseCorruptException e) {
					closeDatabase();
				} catch (SQLiteException e) {
					closeDatabase();
				} catch (SQLException e) {
					closeDatabase();
				}
				
				// Reads lan_code, lets Lan map it to the name of the column holding the station
				// name in that language, and reads the website from url_web.
				if (nCount != 0) {
					mCuror.moveToFirst();
					String sLan_code = mCuror.getString(mCuror.getColumnIndex("lan_code"));
					String sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code);
					msRadioName = mCuror.getString(mCuror.getColumnIndex(sRadioColumnName));
					msWebURL = mCuror.getString(mCuror.getColumnIndex("url_web"));
					mCuror.close();
					mCuror = null;
					closeDatabase();
					mbInFavorite = mParentActivity.findInFavorite(mnRadioId, 0, 0, null, null);
				} else {
					msWebURL = null;
					mbInFavorite = false;
				}
				closeDatabase();
			} else {
				// The database could not be opened, so name, website and favorite state are all
				// cleared.
				msRadioName = null;
				msWebURL = null;
				mbInFavorite = false;
			}

			// Set image approach station position in favorite
			if (mbInFavorite) {
				mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_del);
			} else {
				mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_add);
			}

			// Update in favorite will be done, reset it's flag and remove the
			// update message in the message queue if exist
			mHandler.removeMessages(HandlerId.MSG_UPDATE_FAVORITE);
			// Favorite state was just refreshed, so no separate updateFavorite is needed.
			mbNeedUpdateFavorite = false;
			
			if (msRadioName != null) {
				mTVRadioName.setText(msRadioName);
			} else {
				mTVRadioName.setText("");
			}

			// Choose the logo URL for the current station
			final String sDefaultLogoURL = "http://logos.example/logo/radio/default.png";
			// Unknown stations use the default logo URL; station 7 would use the prefix followed
			// by "7.png".
			String sCurrLogoURL = sDefaultLogoURL;
			if (mnRadioId > 0) {
				sCurrLogoURL = msLogoURLPrefix + String.valueOf(mnRadioId) + ".png";
			}

			// Logo loading goes through the Handler rather than a direct call, so it runs on a
			// later pass of the main thread.
			Message m = mHandler.obtainMessage(HandlerId.MSG_LOAD_STATION_LOGO, 0, 0, sCurrLogoURL);
			mHandler.sendMessage(m);
			mbSwitchStation = false;
		} else if (mbNeedUpdateFavorite) {
			updateFavorite();
		}
	}

	private void updateSleepTimerImage() {
		// Phases one, two and three map to the green, yellow and red images; any other phase,
		// including the end phase, uses the plain image.
		switch (mnSleepTimerPhrase) {
		case Player.SLEEP_TIMER_PHASE_ONE:
			mImgBtnSleepTimer.setBackgroundResource(R.drawable.custom_btn_timer_green);
			break;
		case Player.SLEEP_TIMER_PHASE_TWO:
			mImgBtnSleepTimer.setBackgroundResource(R.drawable.custom_btn_timer_yellow);
			break;
		case Player.SLEEP_TIMER_PHASE_THREE:
			mImgBtnSleepTimer.setBackgroundResource(R.drawable.custom_btn_timer_red);
			break;
		default:
			mImgBtnSleepTimer.setBackgroundResource(R.drawable.custom_btn_timer);
			break;
		}
		
		// Stopped or failed playback overrides the phase: the button is disabled and shows the
		// plain image.
		if (mnPlaystatus == Player.PLAYSTATE_STOPPED || mnPlaystatus == Player.PLAYSTATE_START_FAIL) {
			mImgBtnSleepTimer.setEnabled(false);
			mImgBtnSleepTimer.setBackgroundResource(R.drawable.custom_btn_timer);
		} else {
			mImgBtnSleepTimer.setEnabled(true);
		}
	}
	
	private boolean openDatabase() {
		boolean bOpened = true;
		
		try {
			// A stored location of 1 opens radio.db in the app's private storage; any other value,
			// including the default 0, opens the copy on external storage.
			int nLocation = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE)
					.getInt("set_storage_location", 0);
			if (nLocation == 1) {
				mDatabase = this.openOrCreateDatabase("radio.db", MODE_PRIVATE, null);
			} else {
				mDatabase = SQLiteDatabase.openOrCreateDatabase("/sdcard/lormedor/radio.db", null);
			}
			// The shared lock flag is set only when opening succeeds; on failure it is left as it
			// was and false is returned.
			PlayerDBOperate.mbDatabaseLocked = true;
		} catch (SQLiteDiskIOException e) {
			e.printStackTrace();
			bOpened = false;
		} catch (SQLiteException e) {
			e.printStackTrace();
			bOpened = false;
		} catch (SQLException e) {
			e.printStackTrace();
			bOpened = false;
		}
		
		return bOpened;
	}
	
	private void closeDatabase() {
		// Closes the cursor before its database; the lock flag is cleared only when a database was
		// actually open.
		if (mCuror != null) {
			mCuror.close();
			mCuror = null;
		}
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
			PlayerDBOperate.mbDatabaseLocked = false;
		}
	}
	
	private void updateFavorite() {
		// Does nothing unless a refresh is pending; while the database is locked it posts itself
		// again and leaves the flag set, so it keeps retrying until the lock is released.
		if (mbNeedUpdateFavorite) {
			if (PlayerDBOperate.mbDatabaseLocked) {
				mHandler.sendEmptyMessage(HandlerId.MSG_UPDATE_FAVORITE);
				try {
					Thread.sleep(0L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				// The button is enabled only for known stations, and its image follows the
				// parent's favorite lookup.
				mImgBtnAddToFavorite.setEnabled(mnRadioId > 0);
				mbInFavorite = mParentActivity.findInFavorite(mnRadioId, 0, 0, null, null);
				// Set appropriate image according to whether the station is in
				// favorite
				if (mbInFavorite) {
					mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_del);
				} else {
					mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_add);
				}
				
				mbNeedUpdateFavorite = false;
			}
		}
	}

	private void setupVolumeListenerTimer() {
		// Key repeats call this many times, but only the first creates a task; it polls every 100
		// ms after a 100 ms delay until cancelVolumeListenerTimer.
		if (mVolumeListenerTimerTask == null) {
			if (mVolumeListenerTimer == null) mVolumeListenerTimer = new Timer();

			mVolumeListenerTimerTask = new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread, so it only posts a message and the seek bar is
					// touched on the main thread.
					mHandler.sendEmptyMessage(HandlerId.MSG_UPDATE_VOL_SEEKBAR);
				}
			};
			
			try {
				mVolumeListenerTimer.schedule(mVolumeListenerTimerTask, 100, 100);
			} catch (IllegalArgumentException e1) {

			} catch (IllegalStateException e1) {

			}
		}
	}

	/**
	 * Both are nulled after cancelling because a cancelled java.util.Timer cannot schedule again;
	 * the next key press builds a new one.
	 */
	private void cancelVolumeListenerTimer() {
		if (mVolumeListenerTimer != null) {
			mVolumeListenerTimer.cancel();
			mVolumeListenerTimer = null;
		}

		if (mVolumeListenerTimerTask != null) {
			mVolumeListenerTimerTask.cancel();
			mVolumeListenerTimerTask = null;
		}
	}

	/**
	 * Removes every extra this class puts on the shared Intent and empties the shared Bundle, so
	 * one message's data never carries into the next; callers set the action themselves.
	 */
	private void initBroadCastIntent() {
		if (mIntent == null) {
			mIntent = new Intent();
		} else {
			mIntent.removeExtra("lormedor.player.nowplay.req");
			mIntent.removeExtra("lormedor.player.playernowplay.update_favorite");
			mIntent.removeExtra("lormedor.player.sleeptimer_phrase");
		}

		if (mBundle == null) {
			mBundle = new Bundle();
		} else {
			mBundle.clear();
		}
	}

	/**
	 * Delivery goes through the parent; without one the message is dropped and false is returned.
	 */
	private boolean sendBroadcastToService(Intent intent) {
		if(mParentActivity != null) {
			return mParentActivity.sendBroadcastToService(intent);
		}
		return false;
	}
	
	/**
	 * Returns false without sending once the activity is finishing; otherwise returns the parent's
	 * send result.
	 */
	private boolean sendRequest(int req) {
		boolean bSent = false;

		if (PlayerNowPlay.this == null || PlayerNowPlay.this.isFinishing()) return bSent;

		initBroadCastIntent();
		mIntent.setAction("lormedor.player.to_service");
		mIntent.putExtra("lormedor.player.nowplay.req", req);
		bSent = sendBroadcastToService(mIntent);

		return bSent;
	}
	
	/**
	 * Broadcast directly with the permission rather than through the parent, so the favorite list
	 * refreshes its entries.
	 */
	private void sendUpdateFavoriteCmd() {
		initBroadCastIntent();
		mIntent.putExtra("lormedor.player.playernowplay.update_favorite", true);
		mIntent.setAction("lormedor.player.to_favoritelist");
		sendBroadcast(mIntent, Player.msPermission_Broadcast);
	}
	
	/**
	 * Only the two sleep timer commands are sent; any other cmd returns false. The Bundle holds
	 * "cmd" and, for a start, "sleeptime" in seconds, and is nested under the phase extra.
	 */
	private boolean sendCmd(int cmd, int nArg1, int nArg2, Object obj) {
		boolean bSent = false;

		if (PlayerNowPlay.this == null || PlayerNowPlay.this.isFinishing()) return bSent;
		
		initBroadCastIntent();
		mIntent.setAction("lormedor.player.to_service");
		
		switch (cmd) {
		case Player.SLEEP_TIMER_START:
		case Player.SLEEP_TIMER_CANCEL:
			mBundle.putInt("cmd", cmd);
			// Only setting the timer carries a sleep time
			if (cmd == Player.SLEEP_TIMER_START) mBundle.putInt("sleeptime", nArg1);
			mIntent.putExtra("lormedor.player.sleeptimer_phrase", mBundle);
			bSent = sendBroadcastToService(mIntent);
			break;
		default:
			break;
		}
		
		return bSent;
	}
	
	/**
	 * Handles three kinds of messages on the "to_nowplay" action: play-info bundles,
	 * favorite-refresh flags and sleep timer phase changes; when none of these is present it
	 * checks the volume-changed flag.
	 */
	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sAction = intent.getAction();
			if ((sAction != null) && (sAction.equalsIgnoreCase("lormedor.player.to_nowplay"))) {
				Bundle bd = intent.getBundleExtra("lormedor.player.nowplay.playinfo");
				if (bd != null) {
					// Retrieve status information from the intent
					int nRadId = bd.getInt("rad_id", 0);
					int nSubId = bd.getInt("sub_id", 0);

					// A different radio id or sub id counts as a station switch and takes the new
					// name.
					if (mnRadioId != nRadId || mnSubId != nSubId) {
						mnRadioId = nRadId;
						mnSubId = nSubId;
						mbSwitchStation = true;
						msRadioName = bd.getString("rad_name");
					} else {
						// With the same ids and an unknown station, only a changed name (compared
						// case-insensitively, null included) counts as a switch.
						if (mnRadioId <= 0) {
							String sRadName = bd.getString("rad_name");
							if ((msRadioName != null && !msRadioName.equalsIgnoreCase(sRadName)) || (msRadioName == null && sRadName != null)) {
								mbSwitchStation = true;
								msRadioName = sRadName;
							}
						}
					}
					int nPlaystatus = bd.getInt("status");
					int nPercent = bd.getInt("percent");
					// A new state always refreshes the status; a repeated playing or buffering
					// state also refreshes it, so the percent keeps updating.
					if (mnPlaystatus != nPlaystatus) {
						mbChangePlaystatus = true;
						mnPlaystatus = nPlaystatus;
						mnPercent = nPercent;
					} else if (nPlaystatus == Player.PLAYSTATE_PLAYING || nPlaystatus == Player.PLAYSTATE_BUFFERING) {
						mbChangePlaystatus = true;
						mnPercent = nPercent;
					}
					boolean bIsSysAlarm = bd.getBoolean("sp_sysalarm");
					if (mbIsSysAlarm != bIsSysAlarm) mbIsSysAlarm = bIsSysAlarm;
					
					try {
						// The screen is refreshed directly on the receiver's main-thread callback;
						// out of memory closes the app.
						updatePlayInfo();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						mParentActivity.exitAP();
					}
				} else {
					boolean bNeedUpdateFavorite = intent.getBooleanExtra("lormedor.player.playerlist.update_favorite", false);
					// Only marks the refresh as pending; it runs on the next resume or
					// updatePlayInfo pass.
					if (bNeedUpdateFavorite) {
						mbNeedUpdateFavorite = true;
						return;
					}
					// -1 means the extra is absent, so the message is not a phase change.
					int nSleepTimerPhrase = intent.getIntExtra("lormedor.player.sleeptimer_phrase", -1);
					if (nSleepTimerPhrase != -1) {
						// Sleep timer's phrase changed
						mnSleepTimerPhrase = nSleepTimerPhrase;
						
						updateSleepTimerImage();
					} else {
						// Only update volume bar
						final boolean bVolChanged = intent.getBooleanExtra("lormedor.player.volume_changed", false);
						if (bVolChanged) mHandler.sendEmptyMessage(HandlerId.MSG_UPDATE_VOL_SEEKBAR);
					}
				}
			}
		}
	}
	
	/**
	 * Forces the stopped state when the service goes away, so the controls show play; does nothing
	 * if already stopped.
	 */
	public void onServiceDisconnected() {
		if (mnPlaystatus != Player.PLAYSTATE_STOPPED) {
			mbChangePlaystatus = true;
			mnPlaystatus = Player.PLAYSTATE_STOPPED;
			updatePlayInfo();
		}
	}
	
	/**
	 * Last downloaded logo, written on the logo task's thread and read on the main thread; null
	 * means the default image is shown.
	 */
	private Bitmap mBmp = null;
	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private final int SLEEP_TIMER_SET_DIALOG = 0;
	private AlertDialog mSleepTimerSetDialog = null;
	
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		
		switch(id) {
		case SLEEP_TIMER_SET_DIALOG:
			// Minutes per list item; the tapped position indexes both this array and the item
			// labels, so position 1 sends 30 * 60 = 1800 seconds and shows the second label in a
			// toast.
			int[] nTimeArray = {15, 30, 45, 60, 120, 180};
			builder = new AlertDialog.Builder(this)
			.setIcon(R.drawable.btn_timer)
			.setTitle(R.string.sleep_timer_settings);
			mSleepTimerSetDialog = builder.setItems(R.array.sleep_timer_items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
		    		sendCmd(Player.SLEEP_TIMER_START, nTimeArray[item] * 60, 0, null);
		    		String sItem = PlayerNowPlay.this.getResources().getStringArray(R.array.sleep_timer_items)[item];
		    		Toast tstPlayer = Toast.makeText(getApplicationContext(), sItem, Toast.LENGTH_SHORT);
					tstPlayer.show();
			    }
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			    // Cancel does nothing beyond the dialog's own dismissal.
			    public void onClick(DialogInterface dialog, int whichButton) {

			    }
			}).create();
			dialog = mSleepTimerSetDialog;
			break;
		default:

			break;
		} 

		return dialog;
    }
}
