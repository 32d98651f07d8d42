package lormedor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6 and 15: playing a station through the service, and the service's headset and call rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private final Context mCtx = RuntimeEnvironment.getApplication();
	private AudioTrack mTrack;
	private final ShadowAudioTrack.OnAudioDataWrittenListener mAudio = (track, data, format) -> mTrack = track;

	@Before
	public void setUp() throws Exception
	{
		Host.start();
		ShadowAudioTrack.addAudioDataListener(mAudio);
	}

	@After
	public void tearDown()
	{
		ShadowAudioTrack.removeAudioDataListener(mAudio);
	}

	private IService mService;

	private int status()
	{
		try
		{
			return mService.getPlayStatus();
		}
		catch (RemoteException e)
		{
			throw new AssertionError(e);
		}
	}

	private float volume()
	{
		return (Float)ReflectionHelpers.getField(mTrack, "mLeftVolume");
	}

	/** Job 15: a call mutes and idle restores the sound; unplugging the headset stops playing. */
	@Test
	public void headsetAndCallRules() throws Exception
	{
		mCtx.startService(new Intent(mCtx, PlayerControlMusicService.class));
		Host.idle();
		// the play command as Player sends it for a station picked in a list
		Bundle bd = new Bundle();
		bd.putInt("cmd", 1);
		bd.putInt("rad_id", 3);
		bd.putString("rad_name", "Three");
		bd.putString("url_play", "http://localhost/stream/3");
		mCtx.sendBroadcast(new Intent("lormedor.player.to_service").putExtra("lormedor.player.opparams", bd));
		mService = IService.Stub.asInterface(Host.service().onBind(new Intent("lormedor.player.CUSTOM_MAIN_START_SERVICE")));
		assertTrue(Host.waitUntil(() -> status() == 4, 10000));

		TelephonyManager tm = (TelephonyManager)mCtx.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(0f, volume(), 0);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(1f, volume(), 0);

		mCtx.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		Host.idle();
		assertEquals(0, status());
		assertEquals(mCtx.getString(R.string.headset_unplugged_stop), ShadowToast.getTextOfLatestToast());
	}
}
