/*
 * Drives PlayerOperate against local streams served by StubServer and checks the status values its
 * listener reports, the completion causes and the partial wake lock. Each status and completion
 * callback is appended to a list in call order, and an AudioTrack listener sums the bytes written,
 * so a test can wait for real output. setUp must run Host.start and load the native library before
 * the player is built. tearDown stops the player and starts the server again, because a test may
 * stop it.
 */
package lormedor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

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
import org.robolectric.shadows.ShadowPowerManager;

import stubs.server.StubServer;

/** PlayerOperate's status rules over the MPlayer stand-in and StubServer's streams. */
@RunWith(RobolectricTestRunner.class)
public class PlayerOperateTest
{
	/**
	 * Holds every status the listener reports, in call order. The tests compare the whole
	 * sequence, so an extra or missing callback fails them.
	 */
	private final List<Integer> mStatus = new ArrayList<Integer>();
	private final List<Integer> mCompletion = new ArrayList<Integer>();
	/**
	 * A one-element array lets the lambda below add to a count. It sums the length of each
	 * AudioTrack write.
	 */
	private final int[] mnWritten = new int[1];
	private final ShadowAudioTrack.OnAudioDataWrittenListener mAudio = (track, data, format) -> mnWritten[0] += data.length;
	private PlayerOperate mPlayer;

	@Before
	public void setUp() throws Exception
	{
		Host.start();
		System.loadLibrary("MPlayer"); // as the app's classes load it
		ShadowAudioTrack.addAudioDataListener(mAudio);
		mPlayer = new PlayerOperate();
		mPlayer.setOnStatusUpdateListener((nStatus, nNotification) -> mStatus.add(nStatus));
		mPlayer.setOnCompletionListener((nCause, nArg2) -> mCompletion.add(nCause));
		mPlayer.setWakeMode(RuntimeEnvironment.getApplication(), PowerManager.PARTIAL_WAKE_LOCK);
	}

	@After
	public void tearDown() throws Exception
	{
		mPlayer.stopPlayer();
		ShadowAudioTrack.removeAudioDataListener(mAudio);
		StubServer.start();
	}

	private boolean wakeLockHeld()
	{
		// Reads only the wake lock the shadow saw created last.
		return ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	@Test
	public void startWithoutSoundEndsInFail() throws Exception
	{
		mPlayer.startPlayer("http://localhost/stream/0", true, true);
		assertTrue(Host.waitUntil(() -> mPlayer.getPlayStatus() == 6, 5000));
		assertEquals(Arrays.asList(1, 6), mStatus);
		assertTrue(mCompletion.isEmpty());
		assertFalse(wakeLockHeld());
	}

	@Test
	public void playStopAndStreamEnd() throws Exception
	{
		mPlayer.startPlayer("http://localhost/stream/1", false, false);
		assertTrue(Host.waitUntil(() -> mPlayer.isPlaying(), 5000));
		assertEquals(Arrays.asList(2, 3, 4), mStatus);
		assertTrue(wakeLockHeld());
		assertTrue(Host.waitUntil(() -> mnWritten[0] > 0, 5000));

		// stop: 0 at once, and nothing of the stopped stream comes after it
		mPlayer.stopPlayer();
		assertEquals(0, mPlayer.getPlayStatus());
		// A wait on a condition that never holds just lets 300 ms pass. This gives late callbacks
		// from the stopped stream time to arrive before the list is checked.
		Host.waitUntil(() -> false, 300);
		assertEquals(Arrays.asList(2, 3, 4, 0), mStatus);
		assertFalse(wakeLockHeld());

		// the stream ends after playing: 0 kept for the replay, then completion cause 1
		mPlayer.startPlayer("http://localhost/stream/1", false, false);
		assertTrue(Host.waitUntil(() -> mPlayer.isPlaying(), 5000));
		// Stopping the server ends the stream from the far side. The test expects this to show up
		// as completion cause 1, not as a new status.
		StubServer.stop();
		assertTrue(Host.waitUntil(() -> !mCompletion.isEmpty(), 5000));
		assertEquals(Arrays.asList(1), mCompletion);
		assertEquals(0, mPlayer.getPlayStatus());
		assertTrue(mPlayer.getAutoReplayFlag());
	}
}
