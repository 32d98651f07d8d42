/*
 * Checks station playback end to end against StubServer: setUp starts the host and registers
 * mAudio so the service's AudioTrack is captured on its first write, and each test drives play
 * either through Player's to_activity broadcast or straight through the service's to_service
 * broadcast. Progress is read from the service's IService (status()), from status broadcasts, from
 * Now Playing's status text and from the shadow notification and toast managers. tearDown stops
 * the music and idles so the service handles the stop before the listener goes and the catalogue
 * files are removed.
 */
package lormedor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/** Playing a station through Player and the service, and the service's headset and call rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private final Context mCtx = RuntimeEnvironment.getApplication();
	private AudioTrack mTrack;
	/**
	 * Robolectric calls this on every write, so mTrack holds the track that last wrote sound;
	 * headsetAndCallRules reads its volume fields.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener mAudio = (track, data, format) -> mTrack = track;

	@Before
	public void setUp() throws Exception
	{
		Host.start();
		ShadowAudioTrack.addAudioDataListener(mAudio);
	}

	@After
	public void tearDown() throws Exception
	{
		// Both tests start the service, so Host.iService() has one to reach here.
		service().stopMusic();
		Host.idle();
		ShadowAudioTrack.removeAudioDataListener(mAudio);
		Catalogue.remove();
	}

	private static IService service()
	{
		return Host.iService();
	}

	/**
	 * Wraps RemoteException in AssertionError because waitUntil takes a BooleanSupplier, which
	 * cannot throw checked exceptions.
	 */
	private static int status()
	{
		try
		{
			return service().getPlayStatus();
		}
		catch (RemoteException e)
		{
			throw new AssertionError(e);
		}
	}

	private static PlayerNowPlay nowPlay(Player player)
	{
		// The tab's activity, found by its tag; it is null until the Now Playing tab exists, so
		// shows() checks for null before reading the view.
		return (PlayerNowPlay)player.mLocalActivityManager.getActivity(player.getString(R.string.tab_tag_nowplay));
	}

	/** Whether Now Playing comes to show the status text within 15 s. */
	private static boolean shows(Player player, String sStatus) throws Exception
	{
		return Host.waitUntil(() -> nowPlay(player) != null
			&& ((TextView)nowPlay(player).findViewById(R.id.TextPlayStatus)).getText().toString().equals(sStatus), 15000);
	}

	/** A station picked in the list plays and stops; a stream that dies fails, and auto reconnect plays it again. */
	@Test
	public void stationPlaysStopsAndReconnects() throws Exception
	{
		Catalogue.install();
		Player player = Host.launch(Player.class, null);
		// The tab host turns visible once the player's startup finishes; broadcasts sent before
		// that could be missed.
		assertTrue(Host.waitUntil(() -> player.findViewById(R.id.tabhost).getVisibility() == View.VISIBLE, 10000));
		List<Integer> statuses = new ArrayList<Integer>();
		player.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				int nStatus = intent.getIntExtra("lormedor.player.status", -1);
				// Only values 0 to 6 count; a broadcast without the extra gives -1 and is skipped.
				if (nStatus >= 0 && nStatus <= 6)
					statuses.add(nStatus);
			}
		}, new IntentFilter(Player.msAction_ToActivity), Player.msPermission_Broadcast, null);
		ShadowNotificationManager notifications = shadowOf((NotificationManager)mCtx.getSystemService(Context.NOTIFICATION_SERVICE));

		// the station list's pick: its bundle on to_activity
		Bundle bd = new Bundle();
		bd.putInt("rad_id", 5);
		bd.putString("rad_name", "Five");
		bd.putString("url_play", "http://localhost/stream/5");
		player.sendBroadcast(new Intent(Player.msAction_ToActivity).putExtra(Player.msExtraData_PlayList, bd), Player.msPermission_Broadcast);
		// The pick yields three statuses, 1, 3 and 4, before Now Playing shows Playing.
		Host.waitUntil(() -> statuses.size() == 3, 10000);
		assertEquals(Arrays.asList(1, 3, 4), statuses);
		assertTrue(shows(player, "Playing"));
		// A notification is posted while playing and cancelled on stop.
		assertNotNull(notifications.getNotification(R.string.play_background_notification));

		nowPlay(player).findViewById(R.id.BtnPlayOrStop).performClick();
		assertTrue(shows(player, "Stopped"));
		assertNull(notifications.getNotification(R.string.play_background_notification));

		// playing again, the stream dies: play fail, and auto reconnect retries until it plays
		nowPlay(player).findViewById(R.id.BtnPlayOrStop).performClick();
		// Seven statuses: the first three, 0 from the stop, then 1, 3 and 4 for the second play,
		// so the stream is running when the server stops.
		assertTrue(Host.waitUntil(() -> statuses.size() == 7, 10000));
		StubServer.stop();
		assertTrue(shows(player, "Play failed"));
		StubServer.start();
		// Thirteen: six more from the failed stream (0, 2, 6, 2) to the reconnect playing again
		// (3, 4).
		Host.waitUntil(() -> statuses.size() == 13, 15000);
		assertEquals(Arrays.asList(1, 3, 4, 0, 1, 3, 4, 0, 2, 6, 2, 3, 4), statuses);
		assertTrue(shows(player, "Playing"));
	}

	/** A call mutes and idle restores the sound; unplugging the headset stops playing. */
	@Test
	public void headsetAndCallRules() throws Exception
	{
		mCtx.startService(new Intent(mCtx, PlayerControlMusicService.class));
		Host.idle();
		// the play command as Player sends it for a picked station
		Bundle bd = new Bundle();
		// Sent straight to the service with no Player screen, so only the service's own rules act.
		bd.putInt("cmd", 1);
		bd.putInt("rad_id", 3);
		bd.putString("url_play", "http://localhost/stream/3");
		mCtx.sendBroadcast(new Intent(Player.msAction_ToService).putExtra(Player.msExtraData_OpParams, bd), Player.msPermission_Broadcast);
		// Waits for status 4 and for a written track, since the call checks read that track's
		// volume.
		assertTrue(Host.waitUntil(() -> status() == 4 && mTrack != null, 10000));

		TelephonyManager tm = (TelephonyManager)mCtx.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Ringing sets the left volume to 0 and idle sets it back to 1, read from AudioTrack's own
		// field by reflection.
		assertEquals(0f, (Float)ReflectionHelpers.getField(mTrack, "mLeftVolume"), 0);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(1f, (Float)ReflectionHelpers.getField(mTrack, "mLeftVolume"), 0);

		// A headset broadcast with state 0 stops playing, so status() returns 0 and the unplugged
		// toast shows.
		mCtx.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		Host.idle();
		assertEquals(0, status());
		assertEquals(mCtx.getString(R.string.headset_unplugged_stop), ShadowToast.getTextOfLatestToast());
	}
}
