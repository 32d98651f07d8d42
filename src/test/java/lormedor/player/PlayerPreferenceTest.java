/*
 * Opens Player on its Settings tab with a station catalogue installed and drives the
 * PlayerPreference screen as a user would, by tapping rows and answering dialogs. Results are
 * checked in the app's shared preferences, in the running service's fields read by reflection, and
 * in the favorites tab. Activities are looked up through the tab host's LocalActivityManager, so
 * tab switches go through tab() to get the activity now shown. enter() is the one path every My
 * mediaU account case takes: open the dialog, fill both fields, save, then block until the wait
 * dialog has gone. Only after that are the toast and the preferences read. end calls
 * Catalogue.remove to undo the install done in start.
 */
package lormedor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Settings, About and the My mediaU account on the Settings tab of Player, then the account check's answers. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPreferenceTest
{
	private Player mPlayer;
	private PlayerPreference mPref;
	/**
	 * This is the preference file named after the package, where the keys these tests read are
	 * stored.
	 */
	private SharedPreferences mPrefs;

	@Before
	public void start() throws Exception
	{
		Catalogue.install();
		mPlayer = Host.launch(Player.class, null);
		// Waits until the tab host is visible before any tab is selected.
		assertTrue(Host.waitUntil(() -> mPlayer.findViewById(R.id.tabhost).getVisibility() == View.VISIBLE, 10000));
		// Index 3 is taken as the Settings tab. The cast fails if another activity sits there.
		mPref = (PlayerPreference)tab(3);
		mPrefs = mPlayer.getSharedPreferences(mPlayer.getPackageName(), Context.MODE_PRIVATE);
	}

	@After
	public void end()
	{
		Catalogue.remove();
	}

	private Activity tab(int nTab)
	{
		((TabHost)mPlayer.findViewById(R.id.tabhost)).setCurrentTab(nTab);
		Host.idle();
		// The activity is looked up by the current tab tag after the switch and an idle, so it is
		// the one just shown.
		return mPlayer.mLocalActivityManager.getActivity(((TabHost)mPlayer.findViewById(R.id.tabhost)).getCurrentTabTag());
	}

	/** The setting titled nTitle, wherever it sits in the Settings tab. */
	private Preference find(PreferenceGroup group, int nTitle)
	{
		// Depth-first search. A matching leaf is returned and groups are searched into. The first
		// match in order wins, and null means no row has that title.
		for (int i = 0; i < group.getPreferenceCount(); i++)
		{
			Preference pref = group.getPreference(i);
			// Group rows never count as a match, so a category whose title equals a row's title is
			// passed over.
			if (mPlayer.getString(nTitle).equals(String.valueOf(pref.getTitle())) && !(pref instanceof PreferenceGroup))
				return pref;
			// The subgroup is searched once to test for a match and again to return it. Both calls
			// give the same result.
			if (pref instanceof PreferenceGroup && find((PreferenceGroup)pref, nTitle) != null)
				return find((PreferenceGroup)pref, nTitle);
		}
		return null;
	}

	private Preference tap(int nTitle)
	{
		// If no row has this title, find returns null and the call below throws, which fails the
		// test at the tap.
		Preference pref = find(mPref.getPreferenceScreen(), nTitle);
		// Runs the row's own click handling as a tap would. Any dialog it opens becomes
		// ShadowAlertDialog's latest dialog.
		pref.performClick(mPref.getPreferenceScreen());
		Host.idle();
		return pref;
	}

	/** The titles of the favorites tab's rows. */
	private List<String> rows()
	{
		// Switching to tab 1 is a side effect, so callers are left on the favorites tab.
		ListView view = (ListView)tab(1).findViewById(R.id.ListView);
		List<String> arrayTitles = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			arrayTitles.add((String)((ListAdapter)view.getAdapter()).getItem(i).get(mPlayer.getString(R.string.key_menuitem_title)));
		return arrayTitles;
	}

	private Object service(String sField)
	{
		// Reads a field of the service that Host.service returns, by its name, with no
		// compile-time check of that name.
		return ReflectionHelpers.getField(Host.service(), sField);
	}

	/** Types the account and password into the My mediaU dialog, saves, and waits for the wait dialog to close. */
	private void enter(String sAccount, String sPassword) throws Exception
	{
		tap(R.string.my_media_u);
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		((EditText)dialog.findViewById(R.id.ETEmail)).setText(sAccount);
		((EditText)dialog.findViewById(R.id.ETPassword)).setText(sPassword);
		// Saving starts the account check. The idle lets the wait dialog appear before the wait
		// below looks for it to go.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// Passes only once the please-wait text is gone from the screen, which is when the check
		// has answered.
		assertTrue(Host.waitUntil(() -> !Host.screen(mPlayer).contains(mPlayer.getString(R.string.please_wait)), 10000));
	}

	// ==================================================================
	// Jobs
	// ==================================================================

	/** Buffer length, auto reconnect and auto update reach the service; update now meets the licence; About. */
	@Test
	public void settingsReachTheServiceAndAboutShowsTheVersions() throws Exception
	{
		tap(R.string.buffer_length);
		// Picks item 3 of the buffering list. The asserts below expect it to store 5000 and to
		// show the fourth label of R.array.buffering_time as the summary.
		shadowOf((AlertDialog)ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
		Host.idle();
		assertEquals(5000, mPrefs.getInt(PlayerPreference.msKey_BufferingTime, 0));
		assertEquals(mPlayer.getResources().getStringArray(R.array.buffering_time)[3], find(mPref.getPreferenceScreen(), R.string.buffer_length).getSummary());
		// The value must also reach mnBufferingTime on mPCMOut inside the service's PlayerOperate,
		// not only the preference file.
		assertEquals(5000, (int)ReflectionHelpers.getField(ReflectionHelpers.getField(service("mPlayerOperate"), "mPCMOut"), "mnBufferingTime"));

		tap(R.string.auto_reconnect);
		assertFalse(mPrefs.getBoolean(PlayerPreference.msKey_Auto_Reconnect, true));
		assertFalse((Boolean)service("mbAutoReconnectSetting"));

		// auto update (on by default) holds the service's 5-minute update and hides "update now"
		Preference update = find(mPref.getPreferenceScreen(), R.string.manually_update_database);
		// Message 11 on the service's handler is queued while auto update is on. Once auto update
		// is turned off, the message is gone and the update-now row is enabled.
		assertTrue(((Handler)service("mHandler")).hasMessages(11));
		assertFalse(update.isEnabled());
		tap(R.string.auto_update_database);
		assertFalse(mPrefs.getBoolean(PlayerPreference.msKey_AutoUpdate, true));
		assertFalse(((Handler)service("mHandler")).hasMessages(11));
		assertTrue(update.isEnabled());
		assertFalse(Host.screen(mPlayer).contains(mPlayer.getString(R.string.unlicensed_dialog_body)));
		tap(R.string.manually_update_database);
		// With auto update off, a manual update runs into the licence check, and the wait looks
		// for that dialog's text.
		assertTrue(Host.waitUntil(() -> Host.screen(mPlayer).contains(mPlayer.getString(R.string.unlicensed_dialog_body)), 10000));

		tap(R.string.about);
		// The sync date is one int: year times 10000, plus month times 100, plus day. For example,
		// 123456 splits by /10000, /100 % 100 and % 100 into 0012/34/56.
		int nVersion = PlayerDBOperate.getSyncDate(mPlayer);
		String sScreen = Host.screen(Host.follow(mPlayer));
		// The version must be followed by a newline on screen. A longer version that starts with
		// the same characters therefore does not match.
		assertTrue(sScreen, sScreen.contains("a.1.3.1\n"));
		assertTrue(sScreen, sScreen.contains(String.format("%04d/%02d/%02d", nVersion / 10000, nVersion / 100 % 100, nVersion % 100)));
	}

	/** A good account is checked, saved and its list fetched into the favorites tab; Sync My mediaU refreshes the list and its presets. */
	@Test
	public void myMediaUAccountIsSavedItsListFetchedAndSynced() throws Exception
	{
		enter("listener@example.com", "radio2011");
		// Account and password are stored as one string, joined by a tab.
		assertEquals("listener@example.com\tradio2011", mPrefs.getString(PlayerPreference.msKey_MediaU, null));
		assertEquals(mPlayer.getString(R.string.has_been_set), find(mPref.getPreferenceScreen(), R.string.my_media_u).getSummary());
		// After a good account is saved, Player switches to the favorites tab on its own.
		assertEquals(1, ((TabHost)mPlayer.findViewById(R.id.tabhost)).getCurrentTab());
		// the stand-in service's list for the account: "name<TAB>url" lines after the account line
		List<String> lines = Files.readAllLines(Paths.get("stubs/server/data/mymediau.txt"));
		List<String> names = new ArrayList<String>();
		// The account's stations are the lines after its own line, up to the first empty line.
		// Only the name before the tab is kept.
		for (String sLine : lines.subList(lines.indexOf("listener@example.com\tradio2011") + 1, lines.size()))
		{
			if (sLine.isEmpty())
				break;
			names.add(sLine.split("\t")[0]);
		}
		assertEquals(names, rows());

		// a preset of a listed station under an old name, one of a station the list no longer holds
		ListView view = (ListView)tab(1).findViewById(R.id.ListView);
		int nId = (Integer)((ListAdapter)view.getAdapter()).getItem(0).get(mPlayer.getString(R.string.key_menuitem_id));
		// Preset 0 gets the first listed station's id under a stale name. Preset 1 gets id -7,
		// which the list does not hold.
		PlayerWidgetData.addToWidgetPresets(mPlayer, 0, nId, "Old name", "http://localhost/stream/1");
		PlayerWidgetData.addToWidgetPresets(mPlayer, 1, -7, "Gone FM", "http://localhost/stream/7");
		File fList = new File(PlayerMymediaU.getMyMediaUFilePath(mPlayer));
		// Deleting the saved list file lets the sync below show that it writes the file again.
		assertTrue(fList.delete());
		RoboMenu menu = new RoboMenu(mPlayer);
		// The menu is prepared and then searched by title, so the item is found only if Player
		// adds Sync My mediaU to it. If it does not, sync stays null.
		mPlayer.onPrepareOptionsMenu(menu);
		MenuItem sync = null;
		for (int i = 0; i < menu.size(); i++)
			if (mPlayer.getString(R.string.sync_my_mediau).equals(menu.getItem(i).getTitle()))
				sync = menu.getItem(i);
		mPlayer.onOptionsItemSelected(sync);
		Host.idle();
		assertTrue(Host.waitUntil(() -> !Host.screen(mPlayer).contains(mPlayer.getString(R.string.please_wait)), 10000));
		assertTrue(fList.exists());
		assertEquals(names, rows());
		// The sync renames preset 0 to its station's current name, which is stored first, before a
		// tab.
		assertTrue(PlayerWidgetData.getPresetsEx(mPlayer, 0).startsWith(names.get(0) + "\t"));
		// The preset whose station is no longer in the list has its id cleared to 0.
		assertEquals(0, PlayerWidgetData.getWidgetPresetsRadId(mPlayer)[1]);
	}

	// ==================================================================
	// Rules
	// ==================================================================

	/**
	 * The account check: each fault gives its message and saves nothing; a check of the saved account keeps its
	 * list; clearing a saved account logs out.
	 */
	@Test
	public void accountCheckAnswersAndLogOut() throws Exception
	{
		// a result with no check recorded on this page (as after the page is made again) stores nothing
		mPref.onCheckMyMymediaUComplete(0);
		assertFalse(mPrefs.contains(PlayerPreference.msKey_MediaU));

		// Each case pairs with the message at the same index in nMessages. The account is passed
		// as the assert message, so a failure names its case.
		String[][] sCases = {{"nobody@example.com", "radio2011"}, {"listener@example.com", "radio2012"},
			{"listener@example.com", ""}, {"", "radio2011"}};
		int[] nMessages = {R.string.get_my_mediau_account_invalid, R.string.get_my_mediau_pwd_wrong,
			R.string.get_my_mediau_account_or_pwd_invalid, R.string.get_my_mediau_account_or_pwd_invalid};
		for (int i = 0; i < sCases.length; i++)
		{
			enter(sCases[i][0], sCases[i][1]);
			assertEquals(sCases[i][0], mPlayer.getString(nMessages[i]), ShadowToast.getTextOfLatestToast());
			assertFalse(mPrefs.contains(PlayerPreference.msKey_MediaU));
		}

		enter("listener@example.com", "radio2011");
		File fList = new File(PlayerMymediaU.getMyMediaUFilePath(mPlayer));
		assertTrue(fList.exists());
		// A new checker runs for the saved account directly, without going through the dialog.
		PlayerMymediaU mediaU = new PlayerMymediaU(mPlayer, 0);
		mediaU.checkMyMediaUAccount(mPrefs.getString(PlayerPreference.msKey_MediaU, null));
		// The check counts as done when the private mGetMyMediaUThread field reads null.
		assertTrue(Host.waitUntil(() -> ReflectionHelpers.getField(mediaU, "mGetMyMediaUThread") == null, 10000));
		// A passing check of the account already saved leaves its list file in place.
		assertTrue(fList.exists());
		PlayerWidgetData.addToWidgetPresets(mPlayer, 2, -7, "Gone FM", "http://localhost/stream/7");
		// enter taps rows on mPref's screen, so the Settings tab is brought back first.
		tab(3);
		// An empty account and an empty password together clear the saved account, whereas one
		// empty field alone gave an error above.
		enter("", "");
		assertEquals(mPlayer.getString(R.string.log_out), ShadowToast.getTextOfLatestToast());
		assertFalse(mPrefs.contains(PlayerPreference.msKey_MediaU));
		assertFalse(fList.exists());
		assertEquals(0, PlayerWidgetData.getWidgetPresetsRadId(mPlayer)[2]);
		assertEquals(mPlayer.getString(R.string.my_media_u_summary), find(mPref.getPreferenceScreen(), R.string.my_media_u).getSummary());
	}
}
