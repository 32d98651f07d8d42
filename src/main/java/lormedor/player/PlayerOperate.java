package lormedor.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

/**
 * Plays a station through the natives of PlayerJNI on a play thread of its own, which feed
 * PlayerPCMOut over a PlayerPCMQueue. Status (as Player names it): 0 stopped, 1 URL parsing,
 * 2 connecting, 3 buffering, 4 playing, 6 start failed. Every listener is called on the main thread.
 */
public class PlayerOperate 
{
	public interface OnStatusUpdateListener
	{
		boolean onStatusUpdate(int playStatus, int notification);
	}

	public interface OnBufferingUpdateListener
	{
		void onBufferingUpdate(int percent);
	}

	public interface OnErrorListener
	{
		boolean onError(int what, int extra);
	}

	public interface OnCompletionListener
	{
		void onCompletion(int nCause, int nArg2);
	}

	private static final int MSG_STATUS = 1;
	private static final int MSG_BUFFERING = 2;
	private static final int MSG_END = 3;
	private static final int MSG_STALL = 4;

	private static final int PLAY_NEW = 0;
	private static final int PLAY_REPLAY = 1;
	private static final int PLAY_NEXT = 2;

	/** A buffering stall this long stops the stream (completion cause 2). */
	private static final int BUFFERING_TIMEOUT = 30 * 1000;

	private PlayerPCMQueue mPCMQueue = null;
	private PlayerPCMOut mPCMOut = null;
	private PlayThread mPlayThread = null;
	private MediaPlayer mAlarmPlayer = null;
	private Context mContext = null;
	private PowerManager.WakeLock mWakeLock = null;

	private String msPlayPath = null;
	private boolean mbParse = false;
	private int mnPlayStatus = Player.PLAYSTATE_STOPPED;
	private boolean mbAutoReplay = false;
	private volatile boolean mbMute = false;

	// Every start and stop begins a new session; messages of an older session are dropped.
	private volatile int mnSession = 0;
	private volatile int mnPlaySession = 0;
	private volatile boolean mbPCMLoop = false;
	private volatile boolean mbOutputStart = false;
	private volatile boolean mbBuffering = false;

	private OnStatusUpdateListener mOnStatusUpdateListener = null;
	private OnBufferingUpdateListener mOnBufferingUpdateListener = null;
	private OnErrorListener mOnErrorListener = null;
	private OnCompletionListener mOnCompletionListener = null;

	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (((Integer) msg.obj).intValue() != mnSession)
				return;

			switch (msg.what)
			{
				case MSG_STATUS:
					setStatus(msg.arg1, msg.arg2);
					break;
				case MSG_BUFFERING:
					if (mOnBufferingUpdateListener != null)
						mOnBufferingUpdateListener.onBufferingUpdate(msg.arg1);
					break;
				case MSG_END: //the play thread ended by itself; arg1 1 after sound, arg2 the native result
					if (msg.arg1 == 1)
					{
						mbAutoReplay = true;
						setStatus(Player.PLAYSTATE_STOPPED, 2);
						if (mOnCompletionListener != null)
							mOnCompletionListener.onCompletion(1, msg.arg2);
					}
					else
					{
						setStatus(Player.PLAYSTATE_START_FAIL, 2);
						if (mOnErrorListener != null)
							mOnErrorListener.onError(1, msg.arg2);
					}
					break;
				case MSG_STALL: //buffering stalled for BUFFERING_TIMEOUT
					stopPlay();
					setStatus(Player.PLAYSTATE_START_FAIL, 2);
					if (mOnCompletionListener != null)
						mOnCompletionListener.onCompletion(2, 0);
					break;
			}
		}
	};

	public PlayerOperate()
	{
		mPCMQueue = new PlayerPCMQueue();
		mPCMOut = new PlayerPCMOut()
		{
			// The output loop sets its run flags only once its thread runs, and a stop that came
			// first would leave the loop running: wait for it. The native side calls this once the
			// stream answers, so buffering begins here.
			@Override
			public boolean startPlay()
			{
				mbPCMLoop = false;
				boolean bStarted = super.startPlay();
				while (bStarted && !mbPCMLoop)
					Thread.yield();
				if (bStarted)
					post(MSG_STATUS, Player.PLAYSTATE_BUFFERING, 0);
				return bStarted;
			}
		};
		mPCMOut.SetPCMQueue(mPCMQueue);

		mPCMOut.setOnBufferingUpdateListener(new PlayerPCMOut.OnPCMOutBufferingUpdateListener()
		{
			public void onPCMOutBufferingUpdate(int percent)
			{
				post(MSG_BUFFERING, percent, 0);
			}
		});
		mPCMOut.setOnBufferingTimeoutListener(new PlayerPCMOut.OnPCMOutBufferingTimeoutListener()
		{
			public void onTimerEnable()
			{
				if (!mbBuffering)
				{
					mbBuffering = true;
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_STALL, mnPlaySession), BUFFERING_TIMEOUT);
				}
			}

			public void onTimerDisable()
			{
				mbPCMLoop = true;
				mbBuffering = false;
				mHandler.removeMessages(MSG_STALL);
			}
		});
		mPCMOut.setOnPCMOutputStartListener(new PlayerPCMOut.OnPCMOutputStartListener()
		{
			public void onPCMOutputStart()
			{
				// the mute lives on the track, which is new for each start
				if (mbMute)
					mPCMOut.setMute();
				mbOutputStart = true;
				post(MSG_STATUS, Player.PLAYSTATE_PLAYING, 1);
			}
		});
	}

	public void setOnStatusUpdateListener(OnStatusUpdateListener listener)
	{
		mOnStatusUpdateListener = listener;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
	{
		mOnBufferingUpdateListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener)
	{
		mOnErrorListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener)
	{
		mOnCompletionListener = listener;
	}

	/**
	 * Holds a wake lock of the given mode while the status is 1 to 4. Also applies the stored
	 * buffer length, since PlayerPreference sends only its changes.
	 */
	public void setWakeMode(Context ctx, int nMode)
	{
		mContext = ctx;
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(nMode, PlayerOperate.class.getName());
		mWakeLock.setReferenceCounted(false);

		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		int nTime = prefs.getInt(PlayerPreference.msKey_BufferingTime, PlayerPreference.mBUFFERING_TIME_DEFAULT);
		mPCMOut.setBufferingTime((nTime == 0) ? PlayerPreference.mBUFFERING_TIME_DEFAULT : nTime);
	}

	/**
	 * bEncrypted changes nothing: PlayerJNI.Play takes the URL as it is.
	 */
	public boolean startPlayer(String sURL, boolean bParse, boolean bEncrypted)
	{
		msPlayPath = sURL;
		mbParse = bParse;
		return start(PLAY_NEW, bParse ? Player.PLAYSTATE_URLPARSING : Player.PLAYSTATE_CONNECTING);
	}

	/**
	 * bFromCur plays the current URL again, otherwise the next of the native list, which wraps
	 * round by itself (bLoop).
	 */
	public boolean playNext(boolean bLoop, boolean bFromCur)
	{
		return start(bFromCur ? PLAY_REPLAY : PLAY_NEXT, Player.PLAYSTATE_CONNECTING);
	}

	public boolean stopPlayer()
	{
		stopPlay();
		mbAutoReplay = false;
		setStatus(Player.PLAYSTATE_STOPPED, 2);
		return true;
	}

	public boolean exit()
	{
		stopPlayer();
		PlayerJNI.PExit();
		return true;
	}

	public int getPlayStatus()
	{
		return mnPlayStatus;
	}

	public boolean isConnecting()
	{
		return (mnPlayStatus >= Player.PLAYSTATE_URLPARSING && mnPlayStatus <= Player.PLAYSTATE_BUFFERING);
	}

	public boolean isPlaying()
	{
		return (mnPlayStatus == Player.PLAYSTATE_PLAYING);
	}

	public int getBufferingPercent()
	{
		return mPCMOut.getBufferingPercent();
	}

	public String getPlayPath()
	{
		return msPlayPath;
	}

	/**
	 * True while status 0 only follows the end of a stream, before it is started again.
	 */
	public boolean getAutoReplayFlag()
	{
		return mbAutoReplay;
	}

	public void setPCMOutPause(boolean bPause)
	{
		mPCMOut.setPCMOutPause(bPause);
	}

	public void setBufferingTime(int nType, int nTime)
	{
		mPCMOut.setBufferingTime(nTime);
	}

	public void setMute()
	{
		mbMute = true;
		mPCMOut.setMute();
		if (mAlarmPlayer != null)
			mAlarmPlayer.setVolume(0, 0);
	}

	public void restoreVolume()
	{
		mbMute = false;
		mPCMOut.restoreVolume();
		if (mAlarmPlayer != null)
			mAlarmPlayer.setVolume(1, 1);
	}

	/**
	 * Plays the system alarm sound on the alarm stream, looping, until stopPlayer. When it cannot
	 * be played the status goes to 0: there is nothing else to play.
	 */
	public boolean playSystemMusic()
	{
		stopPlay();
		mbAutoReplay = false;
		mAlarmPlayer = new MediaPlayer();
		try
		{
			mAlarmPlayer.setDataSource(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
			mAlarmPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mAlarmPlayer.setLooping(true);
			mAlarmPlayer.prepare();
			if (mbMute)
				mAlarmPlayer.setVolume(0, 0);
			mAlarmPlayer.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mAlarmPlayer.release();
			mAlarmPlayer = null;
			setStatus(Player.PLAYSTATE_STOPPED, 2);
			return false;
		}
		setStatus(Player.PLAYSTATE_PLAYING, 1);
		return true;
	}

	private boolean start(int nMode, int nStatus)
	{
		stopPlay();
		mbAutoReplay = false;
		mPCMOut.setPCMOutPause(false);
		mPlayThread = new PlayThread(mPlayThread, nMode, msPlayPath, mnSession);
		mPlayThread.start();
		setStatus(nStatus, 2);
		return true;
	}

	/**
	 * Ends the session at once; the play thread stops the natives and the output by itself, and
	 * the next play thread waits for it.
	 */
	private void stopPlay()
	{
		synchronized (this)
		{
			mnSession++;
			PlayerJNI.SetForceStop(true);
			PlayerJNI.PStop();
		}
		if (mAlarmPlayer != null)
		{
			mAlarmPlayer.stop();
			mAlarmPlayer.release();
			mAlarmPlayer = null;
		}
	}

	private void setStatus(int nStatus, int nNotification)
	{
		mnPlayStatus = nStatus;
		if (mWakeLock != null)
		{
			if (nStatus >= Player.PLAYSTATE_URLPARSING && nStatus <= Player.PLAYSTATE_PLAYING)
				mWakeLock.acquire();
			else
				mWakeLock.release();
		}
		if (mOnStatusUpdateListener != null)
			mOnStatusUpdateListener.onStatusUpdate(nStatus, nNotification);
	}

	private void post(int nWhat, int nArg1, int nArg2)
	{
		mHandler.sendMessage(mHandler.obtainMessage(nWhat, nArg1, nArg2, mnPlaySession));
	}

	private class PlayThread extends Thread
	{
		private Thread mPrevThread = null;
		private int mnMode = PLAY_NEW;
		private String msURL = null;
		private int mnThreadSession = 0;

		PlayThread(Thread prevThread, int nMode, String sURL, int nSession)
		{
			mPrevThread = prevThread;
			mnMode = nMode;
			msURL = sURL;
			mnThreadSession = nSession;
		}

		public void run()
		{
			if (mPrevThread != null)
			{
				try {
					mPrevThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mPrevThread = null;
			}

			// a stop before this point ends the session, a stop after it reaches the natives
			synchronized (PlayerOperate.this)
			{
				if (mnThreadSession != mnSession)
					return;
				PlayerJNI.SetForceStop(false);
			}
			mnPlaySession = mnThreadSession;
			mbOutputStart = false;
			mbBuffering = false;

			if (mnMode == PLAY_REPLAY)
			{
				PlayerJNI.Replay(mPCMOut);
			}
			else if (mnMode == PLAY_NEXT)
			{
				PlayerJNI.PlayNext(mPCMOut, false, mbParse);
			}
			else
			{
				byte[] url = (msURL != null) ? msURL.getBytes() : new byte[0];
				PlayerJNI.Play(url, url.length, mPCMOut, false, mbParse);
			}
			int nRes = PlayerJNI.getPlayRes();

			// What is queued still plays: wait until the output has taken every block and gone
			// back to buffering.
			while (mnThreadSession == mnSession
				&& (mPCMQueue.getFilledBufferNum() > 0 || (mbOutputStart && !mbBuffering)))
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			mPCMOut.stopPCMOut();
			mPCMQueue.CleanupQueue();
			post(MSG_END, mbOutputStart ? 1 : 0, nRes);
		}
	}
}
