/*
 * Tests Player's Now Playing tab. Each test installs the catalogue, launches Player and plays a
 * station by broadcasting the bundle the station list sends, then waits for the status text to
 * read Playing. Views are fetched from the tab's child activity on each call, because reopening
 * Player replaces it. Drawable checks compare the resource a background was created from, which is
 * how the sleep timer's stages are seen. Looper time is advanced to run the timer without real
 * waiting.
 */
package lormedor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Now Playing tab and its sleep timer of Player, on a station played as the station list plays it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerNowPlayTest
{
	private Player mPlayer;

	@Before
	public void start() throws Exception
	{
		Catalogue.install();
		open();
	}

	private void open() throws Exception
	{
		mPlayer = Host.launch(Player.class, null);
		assertTrue(Host.waitUntil(() -> mPlayer.findViewById(R.id.tabhost).getVisibility() == View.VISIBLE, 10000));
	}

	private static IService service()
	{
		return Host.iService();
	}

	@After
	public void end() throws Exception
	{
		// Stops playback and idles before the catalogue is removed, so the next test starts with
		// nothing playing.
		service().stopMusic();
		Host.idle();
		Catalogue.remove();
	}

	private PlayerNowPlay nowPlay()
	{
		// Looked up by tag on each call; it is null until the tab's activity exists, which shows()
		// allows for.
		return (PlayerNowPlay)mPlayer.mLocalActivityManager.getActivity(mPlayer.getString(R.string.tab_tag_nowplay));
	}

	private <T extends View> T view(int nId)
	{
		return nowPlay().findViewById(nId);
	}

	private boolean shows(int nId, String sText) throws Exception
	{
		// Compares the whole text of the TextView with sText, retrying until the limit, and
		// tolerates the tab not existing yet.
		return Host.waitUntil(() -> nowPlay() != null && sText.equals(((TextView)view(nId)).getText().toString()), 10000);
	}

	private void click(int nId)
	{
		view(nId).performClick();
		Host.idle();
	}

	/** The drawable resource a view's background (or an ImageView's image) was made from. */
	private static int resource(Drawable drawable)
	{
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** Plays a station the way the station list does: its bundle on to_activity. */
	private void play(int nRadId, String sName, String sUrl) throws Exception
	{
		Bundle bd = new Bundle();
		bd.putInt("rad_id", nRadId);
		bd.putString("rad_name", sName);
		bd.putString("url_play", sUrl);
		// Sent with the broadcast permission; the method returns only once the status reads
		// Playing.
		mPlayer.sendBroadcast(new Intent(Player.msAction_ToActivity).putExtra(Player.msExtraData_PlayList, bd), Player.msPermission_Broadcast);
		assertTrue(shows(R.id.TextPlayStatus, "Playing"));
	}

	@Test
	public void nowPlayingStopsAndPlaysSetsTheVolumeShowsLogoAndWebsiteAndKeepsTheFavorite() throws Exception
	{
		play(1, "Taipei Star 91.2", "http://localhost/stream/1");
		assertEquals(2, ((TabHost)mPlayer.findViewById(R.id.tabhost)).getCurrentTab());
		assertTrue(shows(R.id.TextPlayRadioName, "Taipei Star 91.2"));
		ImageView logo = view(R.id.ImageStationLogo);
		assertTrue(Host.waitUntil(() -> logo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable)logo.getDrawable()).getBitmap().getWidth() == 120, 10000));
		click(R.id.BtnWebsite);
		// The website button starts an activity on the station's site, read back from the next
		// started intent.
		assertEquals("http://www.taipeistar.example/", shadowOf(mPlayer.getApplication()).getNextStartedActivity().getDataString());

		click(R.id.BtnPlayOrStop);
		assertTrue(shows(R.id.TextPlayStatus, "Stopped"));
		click(R.id.BtnPlayOrStop);
		assertTrue(shows(R.id.TextPlayStatus, "Playing"));

		// the bar sets the music volume; after a volume key the bar follows the volume
		AudioManager am = (AudioManager)nowPlay().getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = view(R.id.SeekBarVolume);
		// Bar progress maps one to one onto the music stream volume: setting 3 gives volume 3, and
		// after the volume key event the bar reads 5 back from the stream.
		bar.setProgress(3);
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		nowPlay().onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		Host.idle();
		assertEquals(5, bar.getProgress());

		// a favorite takes a preset with it
		click(R.id.BtnAddToFavorite);
		assertEquals("Added", ShadowToast.getTextOfLatestToast());
		assertTrue(mPlayer.findInFavorite(1, 0, 0, null, null));
		assertTrue(PlayerWidgetData.findInWidgetPresets(mPlayer, 1) >= 0);
		assertEquals(R.drawable.custom_btn_del, resource(view(R.id.BtnAddToFavorite).getBackground()));
		click(R.id.BtnAddToFavorite);
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		assertFalse(mPlayer.findInFavorite(1, 0, 0, null, null));
		assertEquals(-1, PlayerWidgetData.findInWidgetPresets(mPlayer, 1));

		// a station of no catalogue id: the default logo and no website
		play(-1, "My Own FM", "http://localhost/stream/5");
		assertTrue(shows(R.id.TextPlayRadioName, "My Own FM"));
		assertTrue(Host.waitUntil(() -> logo.getDrawable() != null && resource(logo.getDrawable()) == R.drawable.station_logo_default, 10000));
		click(R.id.BtnWebsite);
		assertEquals("No website", ShadowToast.getTextOfLatestToast());

		click(R.id.BtnBackToList);
		assertEquals(0, ((TabHost)mPlayer.findViewById(R.id.tabhost)).getCurrentTab());
	}

	/** Lets looper time pass, as the device's clock would. */
	private static void later(int nSeconds)
	{
		// idleFor moves the main looper's clock forward and runs the messages that fall due in
		// that span; Host.idle then lets the rest settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(nSeconds));
		Host.idle();
	}

	private int timer()
	{
		return resource(view(R.id.BtnSleepTimer).getBackground());
	}

	private void setTimer(int nItem)
	{
		click(R.id.BtnSleepTimer);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(nItem);
		Host.idle();
	}

	@Test
	public void theSleepTimerGoesGreenYellowRedThenStopsAndATapCancelsIt() throws Exception
	{
		// Item 0 is 15 minutes, or 900 s. The button is green until 540 s, yellow from 540 (539 +
		// 1), and red from 810 (540 + 270). At 900 (810 + 90) playback stops, the icon resets and
		// the button is disabled.
		play(1, "Taipei Star 91.2", "http://localhost/stream/1");
		assertEquals(R.drawable.custom_btn_timer, timer());
		setTimer(0);
		assertEquals("15 minutes", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.custom_btn_timer_green, timer());
		later(539);
		assertEquals(R.drawable.custom_btn_timer_green, timer());
		later(1);
		assertEquals(R.drawable.custom_btn_timer_yellow, timer());
		later(270);
		assertEquals(R.drawable.custom_btn_timer_red, timer());
		later(90);
		assertTrue(shows(R.id.TextPlayStatus, "Stopped"));
		assertEquals(R.drawable.custom_btn_timer, timer());
		assertFalse(view(R.id.BtnSleepTimer).isEnabled());

		// Playing again re-enables the timer. A tap on a running timer cancels it, so 900 s later
		// the station still plays.
		click(R.id.BtnPlayOrStop);
		assertTrue(shows(R.id.TextPlayStatus, "Playing"));
		setTimer(0);
		click(R.id.BtnSleepTimer);
		assertEquals("Cancel", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.custom_btn_timer, timer());
		later(900);
		assertTrue(shows(R.id.TextPlayStatus, "Playing"));
	}

	/**
	 * Now Playing opened on a stopped station shows it stopped, and a timer that ended while the
	 * app was closed (BACK while playing) is not shown as running.
	 */
	@Test
	public void reopenedNowPlayingShowsStoppedAndNoTimerThatEndedMeanwhile() throws Exception
	{
		// BACK finishes Player with the timer running, and 900 s later the service has stopped.
		// The reopened tab must show Stopped, and after play starts again it must show the plain
		// timer icon.
		play(1, "Taipei Star 91.2", "http://localhost/stream/1");
		setTimer(0);
		mPlayer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
		assertTrue(mPlayer.isFinishing());
		later(900);
		assertFalse(service().isPlaying());

		// open() replaces mPlayer, so later view lookups reach the new activity's tab.
		open();
		((TabHost)mPlayer.findViewById(R.id.tabhost)).setCurrentTab(2);
		assertTrue(shows(R.id.TextPlayStatus, "Stopped"));
		click(R.id.BtnPlayOrStop);
		assertTrue(shows(R.id.TextPlayStatus, "Playing"));
		assertEquals(R.drawable.custom_btn_timer, timer());
	}
}
