/*
 * Tests scheduled playback end to end, and the start-time calculation behind its alarm. The first
 * test builds Player, opens the schedule screen from the Settings tab, fills each row through its
 * dialog and saves. It then fires the alarm the shadow AlarmManager holds, to see the service play
 * the preset at the set volume and stop after the set duration, first for a repeating schedule and
 * then a one-time one. The other two tests replace the default time zone with one that reads noon
 * and has a summer-time window. They compare SchedulePlayReceiver.getNewStartTime against instants
 * built by at(). tearDown restores the zone and removes the catalogue.
 */
package lormedor.player.schedulePlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import lormedor.player.Catalogue;
import lormedor.player.Host;
import lormedor.player.IService;
import lormedor.player.Player;
import lormedor.player.PlayerWidgetData;
import lormedor.player.R;

/** Schedule play from the Settings row, and the start-time rule the alarm rests on. */
@RunWith(RobolectricTestRunner.class)
public class SchedulePlayTest
{
	private final Context mCtx = RuntimeEnvironment.getApplication();
	private final SharedPreferences mSp = mCtx.getSharedPreferences(mCtx.getPackageName(), Context.MODE_PRIVATE);
	private final ShadowAlarmManager mAlarms = shadowOf((AlarmManager)mCtx.getSystemService(Context.ALARM_SERVICE));
	/**
	 * Saved per instance so tearDown can restore the default zone that the summer-time tests
	 * replace.
	 */
	private final TimeZone mZone = TimeZone.getDefault();

	@After
	public void tearDown()
	{
		TimeZone.setDefault(mZone);
		Catalogue.remove();
	}

	private static int dayIndex(Calendar c)	// Monday 0 .. Sunday 6, as the repeat bits
	{
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Adding 5 mod 7 maps Monday (2) to
		// 0 and Sunday (1) to 6, so bit n of a repeat mask is day n.
		return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	/** Clicks the row titled nTitleId, as a tap on the list does. */
	private static void clickRow(PlayerSchedulePlayPrefActivity activity, int nTitleId)
	{
		String sTitle = activity.getString(nTitleId);
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (sTitle.equals(String.valueOf(((Preference)list.getAdapter().getItem(i)).getTitle())))
			{
				// getView builds a row view for the call, and performItemClick then reaches the
				// list's item click listener as a tap would.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				Host.idle();
				return;
			}
		// If no row has the title, the test fails and names it.
		throw new AssertionError(sTitle);
	}

	private static int status(IService service)
	{
		try
		{
			return service.getPlayStatus();
		}
		catch (RemoteException e)
		{
			// Wraps the checked RemoteException so status() can be called inside a waitUntil
			// lambda.
			throw new AssertionError(e);
		}
	}

	private static void save(AlertDialog dialog)
	{
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private static void backTo(ActivityController<Player> player)
	{
		// A pause followed by a resume brings Player back to the foreground, so the Settings row
		// is shown again with the saved values.
		player.pause().resume();
		Host.idle();
	}

	private String rowText(TabHost tabs, int nId)
	{
		// Reads from the view of the current tab, so tab 3 must be the one selected.
		return ((TextView)tabs.getCurrentView().findViewById(nId)).getText().toString();
	}

	@Test
	public void scheduleSetInSettingsPlaysAndStops() throws Exception
	{
		Catalogue.install();
		ActivityController<Player> controller = Robolectric.buildActivity(Player.class).setup();
		Host.idle();
		Player player = controller.get();
		TabHost tabs = (TabHost)player.findViewById(R.id.tabhost);
		tabs.setCurrentTab(3);
		Host.idle();

		// with no preset the activity says so
		tabs.getCurrentView().findViewById(R.id.LLSchedulePlay).performClick();
		PlayerSchedulePlayPrefActivity activity = (PlayerSchedulePlayPrefActivity)Host.follow(player);
		clickRow(activity, R.string.station);
		// With no preset, touching the station row shows this toast instead of a list.
		assertEquals(mCtx.getString(R.string.sp_no_presets_station_msg), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.BtnSchedulePlayCancel).performClick();

		IService service = Host.iService();
		// The slot given is -1, and the station's name is then read from preset 0.
		service.addToWidgetPresets(-1, 3, null, null);
		String sName = PlayerWidgetData.getPresetsEx(mCtx, 0).split("\t")[0];

		// two minutes from now, today's and tomorrow's weekdays, preset 1, 60 %, one minute
		Calendar at = Calendar.getInstance();
		// Two minutes ahead keeps the start in the future while the dialogs are filled in. Near
		// midnight it rolls to the next day, and dayIndex follows that day.
		at.add(Calendar.MINUTE, 2);
		int nDay = dayIndex(at);
		tabs.getCurrentView().findViewById(R.id.LLSchedulePlay).performClick();
		activity = (PlayerSchedulePlayPrefActivity)Host.follow(player);
		clickRow(activity, R.string.enable_schedule_play);
		clickRow(activity, R.string.start_time);
		TimePicker picker = (TimePicker)ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.timePicker);
		picker.setHour(at.get(Calendar.HOUR_OF_DAY));
		picker.setMinute(at.get(Calendar.MINUTE));
		save(ShadowAlertDialog.getLatestAlertDialog());
		int[] nDays = {R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday, R.string.sunday};
		clickRow(activity, nDays[nDay]);
		// (nDay + 1) % 7 wraps Sunday (6) round to Monday (0).
		clickRow(activity, nDays[(nDay + 1) % 7]);
		clickRow(activity, R.string.station);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		clickRow(activity, R.string.alarm_volume);
		((SeekBar)ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.SBVolume)).setProgress(60);
		save(ShadowAlertDialog.getLatestAlertDialog());
		clickRow(activity, R.string.duration);
		picker = (TimePicker)ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.timePicker);
		picker.setHour(0);
		picker.setMinute(1);
		save(ShadowAlertDialog.getLatestAlertDialog());
		activity.findViewById(R.id.BtnSchedulePlaySave).performClick();
		assertTrue(activity.isFinishing());

		// back on the Settings tab the row shows them
		backTo(controller);
		String[] sAbbr = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
		assertEquals(sName, rowText(tabs, R.id.TVSchedulePlayRadName));
		// Days are listed Monday first, so Sunday with Monday reads Mon Sun.
		assertEquals((nDay == 6) ? "Mon Sun" : sAbbr[nDay] + " " + sAbbr[nDay + 1], rowText(tabs, R.id.TVSchedulePlayRepeat));
		assertEquals(String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)), rowText(tabs, R.id.TVSchedulePlayTime));

		// the alarm fires: the service plays the station at 60 % and stops after one minute
		ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
		// Both sides are cut to whole minutes, since the time picker sets only hour and minute.
		assertEquals(at.getTimeInMillis() / 60000, alarm.triggerAtTime / 60000);
		mAlarms.fireAlarm(alarm);
		AudioManager audio = (AudioManager)mCtx.getSystemService(Context.AUDIO_SERVICE);
		assertTrue(Host.waitUntil(() -> status(service) == 4, 10000));
		assertEquals(sName, service.getRadName());
		// The expected volume is 60 % of the maximum, using integer division. If the maximum were
		// 15, that is 900 / 100 = 9.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(service.isSP());
		// Moving the main looper's clock on by one minute runs any stop the service has posted for
		// the duration.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(Host.waitUntil(() -> status(service) == 0, 5000));
		// a repeating schedule stays on, armed for its next day; the next status broadcast is not taken for a schedule change
		assertTrue(mSp.getBoolean("key_sp_on", false));
		assertNotNull(mAlarms.peekNextScheduledAlarm());
		java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the last broadcast sent is checked.
		assertFalse(sent.get(sent.size() - 1).hasExtra("lormedor.player.sp_status_changed"));

		// once: no days; after it fires it is off and nothing stays armed
		tabs.setCurrentTab(3);
		Host.idle();
		tabs.getCurrentView().findViewById(R.id.LLSchedulePlay).performClick();
		activity = (PlayerSchedulePlayPrefActivity)Host.follow(player);
		// Tapping the same two days again clears them, which leaves repeat mask 0.
		clickRow(activity, nDays[nDay]);
		clickRow(activity, nDays[(nDay + 1) % 7]);
		activity.findViewById(R.id.BtnSchedulePlaySave).performClick();
		backTo(controller);
		assertEquals("Once", rowText(tabs, R.id.TVSchedulePlayRepeat));
		mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
		assertTrue(Host.waitUntil(() -> status(service) == 4, 10000));
		assertFalse(mSp.getBoolean("key_sp_on", true));
		// When a one-time schedule fires, it turns itself off and leaves no alarm.
		assertEquals(null, mAlarms.peekNextScheduledAlarm());
		service.stopMusic();
		Host.idle();
	}

	/** A zone whose clock reads 12:00 now, in summer time (one hour) from nDstFrom days to 60 days from today. */
	private static TimeZone zoneAtNoon(int nDstFrom)
	{
		long lNow = System.currentTimeMillis();
		// lNow / 60000 counts minutes since the epoch, and floorMod by 1440 keeps only the time of
		// day. The offset is noon minus that, less 60 when summer time already applies. Example:
		// 09:30 UTC is 570, and with summer time on this gives 720 - 570 - 60 = 90.
		int nOffset = (int)Math.floorMod(12 * 60 - lNow / 60000 - (nDstFrom <= 0 ? 60 : 0), 1440L);
		// Offsets of 720 or more are moved down a day into -720..719 and then turned into
		// milliseconds. For example, 900 becomes -540, which is UTC-9.
		nOffset = (nOffset >= 720 ? nOffset - 1440 : nOffset) * 60000;
		// Start and end days are counted in a fixed zone with this raw offset, so they fall on the
		// test zone's own calendar.
		Calendar start = Calendar.getInstance(new SimpleTimeZone(nOffset, "raw"));
		start.add(Calendar.DATE, nDstFrom);
		Calendar end = Calendar.getInstance(new SimpleTimeZone(nOffset, "raw"));
		end.add(Calendar.DATE, 60);
		// Summer time starts at 02:00 on the start day and ends at 02:00 on the end day. A
		// day-of-week of 0 means an exact day of the month, and the saving is SimpleTimeZone's
		// default of one hour.
		return new SimpleTimeZone(nOffset, "test", start.get(Calendar.MONTH), start.get(Calendar.DATE), 0, 2 * 3600000,
				end.get(Calendar.MONTH), end.get(Calendar.DATE), 0, 2 * 3600000);
	}

	/** The instant of nHour:00 local, nDays from today. */
	private static long at(int nDays, int nHour)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, nDays);
		c.set(Calendar.HOUR_OF_DAY, nHour);
		c.set(Calendar.MINUTE, 0);
		// Seconds are not cleared, but dividing by 60000 drops them, just as startMinutes does.
		return c.getTimeInMillis() / 60000;
	}

	private static long startMinutes(int nHour, int nRepeat, boolean bGMT)
	{
		// The minute is always 0, and the result is cut to whole minutes.
		return SchedulePlayReceiver.getNewStartTime(nHour, 0, nRepeat, bGMT) / 60000;
	}

	@Test
	public void startTimeTodayTomorrowOrNextChosenDayInSummerTime()
	{
		// Summer time began ten days ago and is still in force, with the clock at noon.
		TimeZone.setDefault(zoneAtNoon(-10));
		int nToday = dayIndex(Calendar.getInstance());
		// With repeat 0, 13:00 is still ahead today. 11:00 has passed, so it goes to tomorrow.
		assertEquals(at(0, 13), startMinutes(13, 0, true));
		assertEquals(at(1, 11), startMinutes(11, 0, true));
		// With today's bit set, 13:00 stays today. 11:00 has passed, so it moves to the same
		// weekday a week later.
		assertEquals(at(0, 13), startMinutes(13, 1 << nToday, true));
		// This is the bit for the day three ahead, and (nToday + 3) % 7 wraps past Sunday.
		assertEquals(at(3, 11), startMinutes(11, 1 << (nToday + 3) % 7, true));
		assertEquals(at(7, 11), startMinutes(11, 1 << nToday, true));
		// local minutes as stored: the clock time itself, summer time included
		assertEquals(13 * 60, startMinutes(13, 0, false) % 1440);
	}

	@Test
	public void startTimeAcrossSummerTimeChange()
	{
		TimeZone.setDefault(zoneAtNoon(1));	// summer time from 02:00 tomorrow
		int nToday = dayIndex(Calendar.getInstance());
		// The chosen day falls inside summer time while now does not, and the result must still be
		// 11:00 local on that day.
		assertEquals(at(2, 11), startMinutes(11, 1 << (nToday + 2) % 7, true));
		// With bGMT false the value is in local minutes, so its time of day is 11:00 whatever the
		// offset.
		assertEquals(11 * 60, startMinutes(11, 1 << (nToday + 2) % 7, false) % 1440);

		// a one-time schedule stored for 11:00 tomorrow stays on when the service starts, armed 12 hours early
		mSp.edit().putBoolean("key_sp_on", true).putInt("key_sp_id", 3).putInt("key_sp_repeat", 0)
				.putInt("key_sp_starttime", (int)startMinutes(11, 0, false)).commit();
		assertTrue(SchedulePlayReceiver.setAlarm(mCtx, true, true));
		assertTrue(mSp.getBoolean("key_sp_on", false));
		// Compared in minutes against 11:00 tomorrow less 720.
		assertEquals(at(1, 11) - 12 * 60, mAlarms.getNextScheduledAlarm().triggerAtTime / 60000);
	}
}
