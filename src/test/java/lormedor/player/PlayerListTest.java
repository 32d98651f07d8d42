/*
 * Drives the station list of Player end to end. Before each test, the catalogue is installed,
 * PlayerLaunch is run, the version dialog is confirmed, locations and genres are awaited, and tab
 * 0 is selected; tab 1 serves favorites, presets and My mediaU. Helpers find rows by the title
 * value in the ListAdapter maps, tap and long-press them, and pick items from the latest
 * AlertDialog. The main looper is idled after each step, so the UI has caught up before the next
 * assertion. Some expected data is read from the installed database and from the server's data
 * file instead of being written into the test.
 */
package lormedor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.ArrayList;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lormedor.player.common.Lan;

/**
 * Browse, search, favorites, widget presets, My mediaU (list side) and Recommend a station on the
 * two PlayerList tabs of Player, started from PlayerLaunch on the catalogue of the replacement sync
 * server; then the rules of search, filter and navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerListTest {
	private Player mPlayer;
	private PlayerList mList;
	private IService mService;

	/**
	 * Every test begins at the same point: Player reached through PlayerLaunch, locations and
	 * genres loaded, and tab 0 selected. The service handle is kept for end() and plays().
	 */
	@Before
	public void start() throws Exception {
		Host.start();
		Catalogue.install();
		PlayerLaunch launch = Host.launch(PlayerLaunch.class, null);
		assertTrue(Host.waitUntil(() -> Host.screen(launch).contains(launch.getString(R.string.version_change_list_one)), 5000));
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitUntil(() -> launch.isFinishing(), 10000));
		mPlayer = (Player)Host.follow(launch);
		assertTrue(Host.waitUntil(() -> mPlayer.isLocAndGenInited(), 10000));
		mList = tab(0);
		mService = Host.iService();
	}

	/**
	 * Stops playback and idles before removing the catalogue and the exit trap, so nothing from
	 * this test is still playing in the next.
	 */
	@After
	public void end() throws Exception {
		mService.stopMusic();
		Host.idle();
		Catalogue.remove();
		Host.untrapExit();
	}

	/** Selects a tab of Player and returns its activity. */
	@SuppressWarnings("unchecked")
	private <T> T tab(int nTab) {
		((TabHost)mPlayer.findViewById(R.id.tabhost)).setCurrentTab(nTab);
		// Idling lets the selected tab's activity be created before child() looks it up.
		Host.idle();
		return (T)child(nTab);
	}

	private Object child(int nTab) {
		// The index into this array is the tab number (0 list, 1 favorites, 2 now playing, 3
		// settings). The LocalActivityManager keeps each child under its tab tag, and the My
		// mediaU test checks for null before a tab has been shown.
		int[] nTags = { R.string.tab_tag_list, R.string.tab_tag_favorite, R.string.tab_tag_nowplay, R.string.tab_tag_setting };
		return mPlayer.mLocalActivityManager.getActivity(mPlayer.getString(nTags[nTab]));
	}

	private ListView listView(PlayerList list) {
		return (ListView)list.findViewById(R.id.ListView);
	}

	/**
	 * Each row is a map keyed by resource strings such as key_menuitem_title, key_menuitem_id and
	 * key_menuitem_widget_no.
	 */
	private Map<String, Object> row(PlayerList list, int nPos) {
		return ((ListAdapter)listView(list).getAdapter()).getItem(nPos);
	}

	/**
	 * Finds the row by its title, then reads the value stored under the resource string nKey.
	 */
	private Object get(PlayerList list, String sTitle, int nKey) {
		return row(list, rows(list).indexOf(sTitle)).get(list.getString(nKey));
	}

	/**
	 * Rebuilt on every call from the adapter, so titles and indexes always reflect the list as it
	 * is now.
	 */
	private List<String> rows(PlayerList list) {
		List<String> arrayTitles = new ArrayList<String>();
		for (int i = 0; i < listView(list).getAdapter().getCount(); i++) {
			arrayTitles.add((String)row(list, i).get(list.getString(R.string.key_menuitem_title)));
		}
		return arrayTitles;
	}

	private void click(View view) {
		view.performClick();
		Host.idle();
	}

	/** Taps the rows named, one after the other. */
	private void open(PlayerList list, String... sTitles) {
		// A tap can replace the list, so the index is looked up again for each title; a missing
		// title fails with the rows then shown.
		for (String sTitle : sTitles) {
			int nPos = rows(list).indexOf(sTitle);
			assertTrue(sTitle + " in " + rows(list), nPos >= 0);
			// With a null view, this reaches the list's item click listener as a tap on row nPos
			// would.
			listView(list).performItemClick(null, nPos, 0);
			Host.idle();
		}
	}

	/** Long-presses a row and picks sAction from its menu. */
	private void press(PlayerList list, String sTitle, String sAction) {
		int nPos = rows(list).indexOf(sTitle);
		// Calls the long-press listener directly with the row position; the menu it opens is the
		// latest AlertDialog, handled by choose().
		listView(list).getOnItemLongClickListener().onItemLongClick(listView(list), null, nPos, 0);
		choose(sAction);
	}

	private void choose(String sItem) {
		// Picks an item by its visible text, asserting first that it is present, so a missing
		// entry fails with the full item list.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
		assertTrue(sItem + " in " + items, items.contains(sItem));
		shadowOf(dialog).clickOnItem(items.indexOf(sItem));
		Host.idle();
	}

	private void button(int nWhich) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(nWhich).performClick();
		Host.idle();
	}

	private void back(PlayerList list) {
		// BACK is sent to the PlayerList, not to Player; the navigation test shows that at the
		// root it ends the program.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
	}

	private void menu(int nId) {
		// RoboMenuItem carries only the id, so Player's handler runs without building the options
		// menu.
		mPlayer.onOptionsItemSelected(new RoboMenuItem(nId));
		Host.idle();
	}

	private boolean shows(PlayerList list, int nId) {
		return list.findViewById(nId).getVisibility() == View.VISIBLE;
	}

	private void search(String sQuery) {
		((EditText)mList.findViewById(R.id.ETSearch)).setText(sQuery);
		click(mList.findViewById(R.id.BtnListSearch));
	}

	private boolean plays(String sUrl) throws Exception {
		// True only once the service both reports sUrl as its play path and is playing; a service
		// error fails the test instead of counting as not yet.
		return Host.waitUntil(() -> {
			try {
				return sUrl.equals(mService.getPlayPath()) && mService.isPlaying();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 10000);
	}

	// ==================================================================
	// Jobs
	// ==================================================================

	@Test
	public void browseByLocationAndByGenreDownToAStationThatPlays() throws Exception {
		// Root button one lists seven top-level locations; the walk then goes location, country,
		// area, city, down to station rows.
		click(mList.findViewById(R.id.BtnRootOne));
		assertEquals(Arrays.asList("Asia", "Europe", "Africa", "North America", "South America", "Middle East", "Oceania / Pacific"), rows(mList));
		open(mList, "Asia", "Taiwan", "Taipei City", "Taipei");
		String sStation = rows(mList).get(0);
		assertTrue(sStation, sStation.startsWith("Taipei "));
		// Station rows carry a sample rate and a location-and-genre label that starts with the
		// country, beside the title.
		assertTrue((Integer)get(mList, sStation, R.string.key_menuitem_samplerate) >= 32000);
		assertTrue((String)get(mList, sStation, R.string.key_menuitem_locandgenre), ((String)get(mList, sStation, R.string.key_menuitem_locandgenre)).startsWith("Taiwan / "));

		// by genre: the stations whose gen_list holds Jazz's id (3)
		click(mList.findViewById(R.id.BtnListHome));
		assertTrue(shows(mList, R.id.RLListRoot));
		click(mList.findViewById(R.id.BtnRootTwo));
		open(mList, "Jazz");
		List<Integer> jazz = new ArrayList<Integer>();
		// Builds the expected Jazz ids from the installed database. gen_list is split on commas
		// and compared whole, so id 3 matches "2,3" but not "13" or "30".
		SQLiteDatabase db = SQLiteDatabase.openDatabase(PlayerDBOperate.mRootDir + PlayerDBOperate.mDATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
		Cursor cur = db.rawQuery("SELECT rad_id, gen_list FROM radio", null);
		while (cur.moveToNext()) {
			if (Arrays.asList(cur.getString(1).split(",")).contains("3")) {
				jazz.add(cur.getInt(0));
			}
		}
		cur.close();
		db.close();
		List<Integer> shown = new ArrayList<Integer>();
		for (int i = 0; i < rows(mList).size(); i++) {
			shown.add((Integer)row(mList, i).get(mList.getString(R.string.key_menuitem_id)));
		}
		// Sorted so the comparison checks which stations are shown rather than the order the list
		// uses.
		Collections.sort(shown);
		assertEquals(jazz, shown);

		// a tapped station plays, on the Now Playing tab
		sStation = rows(mList).get(0);
		int nRadId = (Integer)get(mList, sStation, R.string.key_menuitem_id);
		open(mList, sStation);
		assertTrue(plays("http://localhost/stream/" + nRadId));
		// Tab 2 is Now Playing, and tapping a station switches Player to it.
		assertEquals(2, ((TabHost)mPlayer.findViewById(R.id.tabhost)).getCurrentTab());
	}

	@Test
	public void searchFindsOneSeveralOrNoneAndOffersToRecommend() throws Exception {
		click(mList.findViewById(R.id.BtnRootOne));
		open(mList, "Asia", "Taiwan", "Taipei City", "Taipei");
		String sStation = rows(mList).get(0);
		// The full name of the first Taipei station finds just that row, shows the result label
		// and hides the recommend link.
		search(sStation);
		assertEquals(Arrays.asList(sStation), rows(mList));
		assertTrue(shows(mList, R.id.TVSearchResult));
		assertFalse(shows(mList, R.id.LLNewStation));

		// Dropping the last word, as in "Taipei Star 91.2" to "Taipei Star", must match several
		// stations, and each title starts with that prefix.
		String sSeveral = sStation.substring(0, sStation.lastIndexOf(' '));
		search(sSeveral);
		assertTrue(rows(mList).size() > 1);
		for (String sTitle : rows(mList)) {
			assertTrue(sTitle, sTitle.startsWith(sSeveral));
		}

		// locations and genres are found by name too, as folders
		search("japan");
		assertEquals(Arrays.asList("Japan"), rows(mList));
		open(mList, "Japan");
		assertEquals(Arrays.asList("Osaka", "Tokyo"), rows(mList));

		search("Nowhere FM");
		assertTrue(rows(mList).isEmpty());
		assertTrue(shows(mList, R.id.TVSearchNoMatch));
		// With no match, the recommend link opens the dialog that has the ETStationName field.
		click(mList.findViewById(R.id.LLNewStation));
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ETStationName) != null);
	}

	@Test
	public void favoritesOfEachKindAreAddedListedPlayedAndRemoved() throws Exception {
		// Favorites are added three ways: the folder button for the location shown, a station
		// row's menu, and a genre row's menu.
		click(mList.findViewById(R.id.BtnRootOne));
		open(mList, "Asia", "Japan");
		click(mList.findViewById(R.id.BtnListAddToFavorite));
		assertEquals("Added", ShadowToast.getTextOfLatestToast());
		open(mList, "Tokyo", "Tokyo");
		String sStation = rows(mList).get(0);
		press(mList, sStation, "Add to favorites");
		click(mList.findViewById(R.id.BtnListHome));
		click(mList.findViewById(R.id.BtnRootTwo));
		press(mList, "Jazz", "Add to favorites");

		PlayerList favorites = tab(1);
		click(favorites.findViewById(R.id.BtnRootOne));
		// Favorites list locations and genres as folders beside stations, and a folder opens onto
		// its children as in the main list.
		assertEquals(Arrays.asList("Japan", "Jazz", sStation), rows(favorites));
		open(favorites, "Japan");
		assertEquals(Arrays.asList("Osaka", "Tokyo"), rows(favorites));
		back(favorites);

		open(favorites, sStation);
		assertTrue(plays("http://localhost/stream/" + get(favorites, sStation, R.string.key_menuitem_id)));

		// removed from a row's menu or, for the location shown, with its button; each asks first
		press(favorites, "Jazz", "Delete from favorites");
		// Each removal asks first; the positive button confirms it.
		button(DialogInterface.BUTTON_POSITIVE);
		press(favorites, sStation, "Delete from favorites");
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Japan"), rows(favorites));
		open(favorites, "Japan");
		// On a location that is already a favorite, the same button removes it after a
		// confirmation, with the toast Deleted.
		click(favorites.findViewById(R.id.BtnListAddToFavorite));
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		back(favorites);
		// All three favorites are gone, so the list is empty after going back.
		assertTrue(rows(favorites).isEmpty());
	}

	@Test
	public void aPresetIsAddedMovedAndRemoved() throws Exception {
		click(mList.findViewById(R.id.BtnRootOne));
		open(mList, "Asia", "Taiwan", "Taipei City", "Taipei");
		String sStation = rows(mList).get(0);
		int nRadId = (Integer)get(mList, sStation, R.string.key_menuitem_id);
		// Preset slots are offered as numbered items. "3. Not set" is the empty third slot, and
		// the station's row then reports widget number 3.
		press(mList, sStation, "Add to widget presets");
		choose("3. Not set");
		assertEquals(3, get(mList, sStation, R.string.key_menuitem_widget_no));

		PlayerList favorites = tab(1);
		click(favorites.findViewById(R.id.BtnRootTwo));
		// Button two shows one row per preset slot, with empty slots titled Not set, so slot 3 is
		// at index 2.
		assertTrue(favorites.isInPresetsList());
		assertEquals(sStation, rows(favorites).get(2));
		assertEquals("Not set", rows(favorites).get(0));

		// Manage: the hint the first time, then move the checked preset to the top and remove it
		menu(2);
		button(DialogInterface.BUTTON_POSITIVE);
		menu(2);
		AlertDialog manage = ShadowAlertDialog.getLatestAlertDialog();
		ListView presets = (ListView)manage.findViewById(android.R.id.list);
		// Checking index 2 selects slot 3. Move to top puts its rad_id into array index 0, and the
		// list and the check follow it; move down then takes it to index 1.
		presets.setItemChecked(2, true);
		click(manage.findViewById(R.id.btn_wg_move_top));
		assertEquals(nRadId, PlayerWidgetData.getWidgetPresetsRadId(mPlayer)[0]);
		assertEquals(sStation, rows(favorites).get(0));
		assertTrue(presets.isItemChecked(0));
		click(manage.findViewById(R.id.btn_wg_move_down));
		assertEquals(nRadId, PlayerWidgetData.getWidgetPresetsRadId(mPlayer)[1]);
		// The manage dialog's positive button removes the checked preset, so findInWidgetPresets
		// gives -1 and slot 2 reads Not set again.
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(-1, PlayerWidgetData.findInWidgetPresets(mPlayer, nRadId));
		assertEquals("Not set", rows(favorites).get(1));
	}

	@Test
	public void myMediaUListShowsAfterAGetAndItsPresetsFollowASync() throws Exception {
		// the list the stand-in service holds for the account: "name<TAB>url" after the account line
		List<String> names = new ArrayList<String>();
		List<String> urls = new ArrayList<String>();
		// The expected names and URLs are the lines after the account line, up to the first blank
		// line or the end of the file.
		List<String> lines = Files.readAllLines(Paths.get("stubs/server/data/mymediau.txt"));
		for (String sLine : lines.subList(lines.indexOf("listener@example.com\tradio2011") + 1, lines.size())) {
			if (sLine.isEmpty()) {
				break;
			}
			names.add(sLine.split("\t")[0]);
			urls.add(sLine.split("\t")[1]);
		}

		// the account saved in Settings is checked, then the list is got and shown on tab 1
		PreferenceManager.getDefaultSharedPreferences(tab(3)).edit()
				.putString(PlayerPreference.msKey_MediaU, "listener@example.com\tradio2011").commit();
		// Tab 1 may not exist yet, so child(1) is checked for null before its rows are compared,
		// in order, with the file's names.
		assertTrue(Host.waitUntil(() -> child(1) != null && rows((PlayerList)child(1)).equals(names), 10000));
		PlayerList favorites = (PlayerList)child(1);
		assertTrue(favorites.isInMymediaUList());
		press(favorites, names.get(2), "Add to widget presets");
		choose("2. Not set");
		// A preset taken from this list holds a negative id, as the assertion requires.
		int nPresetId = PlayerWidgetData.getWidgetPresetsRadId(mPlayer)[1];
		assertTrue(nPresetId < 0);

		// a sync keeps presets of listed stations and drops those no longer listed
		PlayerWidgetData.addToWidgetPresets(mPlayer, 5, -7, "Gone FM", "http://localhost/stream/7");
		menu(1);
		assertTrue(Host.waitUntil(() -> PlayerWidgetData.getWidgetPresetsRadId(mPlayer)[5] == 0, 10000));
		assertEquals(nPresetId, PlayerWidgetData.getWidgetPresetsRadId(mPlayer)[1]);
		assertEquals(2, get(favorites, names.get(2), R.string.key_menuitem_widget_no));

		open(favorites, names.get(1));
		assertTrue(plays(urls.get(1)));
	}

	@Test
	public void aRecommendationNeedsANameAndIsSent() throws Exception {
		// An empty name only toasts and leaves the dialog open. With a name, the dialog closes and
		// the Submitted toast comes later, so it is awaited.
		menu(5);
		Dialog dialog = ShadowDialog.getLatestDialog();
		click(dialog.findViewById(R.id.button1));
		assertEquals("Please fill in the station name", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		((EditText)dialog.findViewById(R.id.ETStationName)).setText("Nowhere FM");
		click(dialog.findViewById(R.id.button1));
		assertFalse(dialog.isShowing());
		assertTrue(Host.waitUntil(() -> "Submitted".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	// ==================================================================
	// Rules
	// ==================================================================

	@Test
	public void sortAndFilterChangeTheOrderAndTheRows() throws Exception {
		click(mList.findViewById(R.id.BtnRootOne));
		open(mList, "Asia", "Taiwan", "Taipei City", "Taipei");
		List<String> byPopularity = rows(mList);
		// The first order is kept for comparison, and its first row carries color value 1.
		assertEquals(1, row(mList, 0).get(mList.getString(R.string.key_menuitem_color)));

		menu(6);
		choose("Station list order");
		choose("By name");
		List<String> byName = new ArrayList<String>(byPopularity);
		// By name means case-insensitive order; asserting that it differs from the first order
		// proves the sort changed something.
		byName.sort(String.CASE_INSENSITIVE_ORDER);
		assertEquals(byName, rows(mList));
		assertFalse(byName.equals(byPopularity));

		menu(6);
		choose("Filter");
		choose("Internet only");
		// Internet-only rows end in " Online". The two filters split the list, so their sizes add
		// up to the unfiltered count.
		int nInternet = rows(mList).size();
		assertTrue(nInternet > 0);
		for (String sTitle : rows(mList)) {
			assertTrue(sTitle, sTitle.endsWith(" Online"));
		}
		menu(6);
		choose("Filter");
		choose("Without internet only");
		assertEquals(byPopularity.size() - nInternet, rows(mList).size());
		for (String sTitle : rows(mList)) {
			assertFalse(sTitle, sTitle.endsWith(" Online"));
		}
	}

	@Test
	public void backGoesUpOneLevelAndFromTheRootToPlayer() throws Exception {
		click(mList.findViewById(R.id.BtnRootOne));
		open(mList, "Asia", "Taiwan", "Taipei City", "Taipei");
		// BACK and the back button each go up one level: city, area, country, the seven top-level
		// locations, then the root buttons with the list hidden.
		back(mList);
		assertEquals(Arrays.asList("Beitou", "Taipei"), rows(mList));
		click(mList.findViewById(R.id.BtnListBack));
		assertEquals(Arrays.asList("Kaohsiung City", "Taipei City"), rows(mList));
		back(mList);
		assertEquals(Arrays.asList("China", "Japan", "South Korea", "Taiwan", "Thailand"), rows(mList));
		back(mList);
		assertEquals(7, rows(mList).size());
		back(mList);
		assertTrue(shows(mList, R.id.RLListRoot));
		assertFalse(shows(mList, R.id.ListView));

		// at the root BACK is Player's: nothing plays, so the program exits
		Host.trapExit();
		// The exit may arrive as a thrown Host.Exit rather than through sbExited, so both ways
		// count.
		try {
			back(mList);
		} catch (Host.Exit e) {
			Host.sbExited = true;
		}
		assertTrue(Host.sbExited);
	}

	/**
	 * Station names show in the locale's language where the table has it (Czech, Slovak, Greek, Portugal's and
	 * Brazil's Portuguese), and in English after a change to a language it does not list.
	 */
	@Test
	public void displayLanguageFollowsTheLocale() {
		// The default locale is process-wide, so it is restored in finally and does not leak into
		// other tests.
		Locale locale = Locale.getDefault();
		Lan lan = new Lan();
		try {
			String[][] sCases = {{"cs", "CZ", "cze"}, {"sk", "SK", "slo"}, {"el", "GR", "gre"}, {"pt", "PT", "por"},
				{"pt", "BR", "bra"}, {"sw", "KE", "eng"}};
			for (String[] sCase : sCases) {
				// Each case gives a language, a country and the expected result; sw_KE is not in
				// the table and falls back to eng.
				Locale.setDefault(new Locale(sCase[0], sCase[1]));
				assertEquals(sCase[0], sCase[2], lan.GetDspISO3LanColumnName());
			}
			Locale.setDefault(new Locale("pt", "PT"));
			// Under pt_PT, asking for the bra column gives plain rad_name, so another country's
			// Portuguese column is not used.
			assertEquals("rad_name", lan.GetRadioDspISO3LanColumnName("bra"));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
