/*
 * Shows a navigable list of radio stations and folders for one of two tabs: the browse tab or the
 * favorites tab, chosen by a bundle value when the activity is created. Navigation is a stack of
 * level maps. openLevel pushes onto it, back pops it and home clears it, and showLevel then
 * rebuilds the rows from the top level through loadLevel. loadLevel reads Player's cached location
 * and genre lists, the saved My mediaU file, the widget preset store, or SQLite queries. Row
 * clicks open folders or broadcast a play request, and long clicks change favorites and presets
 * through Player. Background work returns through mHandler, which also retries showLevel every 100
 * ms while PlayerDBOperate.mbDatabaseLocked is set.
 */
package lormedor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lormedor.player.common.DB;
import lormedor.player.common.Lan;
import lormedor.player.common.PlayerNetwork;
import lormedor.player.common.RecommendStation;

/**
 * Tab 0 (station list) and tab 1 (favorites) of Player. Tab 0 browses radio.db by location and by
 * genre and searches it; tab 1 lists the favorites, the widget presets and the My mediaU stations.
 * A row is an item map with the key_menuitem_* keys ListAdapter reads; an opened folder is pushed
 * on mArrayLevels as its own item map, so the list shown is always built from the top level.
 */
public class PlayerList extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	// List types of rows and levels. 15 is a station row, any other a folder row (ListAdapter).
	private static final int TYPE_CONTINENT = 1;
	/**
	 * Country and genre rows carry an Integer id, while province and city rows carry a String id
	 * (see addFolders), which is why getProvId and getCityId cast to String.
	 */
	private static final int TYPE_COUNTRY = 2;
	private static final int TYPE_PROVINCE = 3;
	private static final int TYPE_CITY = 4;
	private static final int TYPE_GENRE = 7;
	/**
	 * TYPE_FAVORITE, TYPE_PRESETS and TYPE_MYMEDIAU are the roots the three buttons open on the
	 * favorites tab; TYPE_LOCATION and TYPE_GENRE_LIST are the two roots on the browse tab.
	 */
	private static final int TYPE_FAVORITE = 8;
	private static final int TYPE_PRESETS = 9;
	private static final int TYPE_MYMEDIAU = 10;
	/**
	 * A search level's title holds the typed query, and loadLevel uses that title as the LIKE
	 * pattern.
	 */
	private static final int TYPE_SEARCH = 11;
	/**
	 * Location, continent and genre-list levels are built only from Player's cached arrays,
	 * without opening the database.
	 */
	private static final int TYPE_LOCATION = 12;
	private static final int TYPE_GENRE_LIST = 13;
	private static final int TYPE_STATION = 15;

	// continent names by con_id 1..7
	private static final int[] mnContinentNames = { R.string.asia, R.string.europe, R.string.africa,
			R.string.north_america, R.string.south_america, R.string.middle_east, R.string.ocean_or_pacific };

	/**
	 * The enclosing tab host, cast from getParent(); it owns the favorites, the widget presets and
	 * the shared location and genre cache.
	 */
	private Player mParent = null;
	/**
	 * True on tab 1. It picks the root buttons and makes the screen count as ready without
	 * Player's location and genre cache.
	 */
	private boolean mbFavoriteTab = false;
	/**
	 * Stops OnGetLocAndGenreStart from starting a second loader thread before the first posts its
	 * result; it is set and cleared on the UI thread.
	 */
	private boolean mbLocAndGenLoading = false;
	private Lan mLan = new Lan();
	/**
	 * Used by loadLevel on the UI thread; the loader thread opens its own DB instance.
	 */
	private DB mDB = null;
	private SharedPreferences mPrefs = null;

	/**
	 * Rows backing mAdapter. showLevel replaces the contents in place, so the adapter keeps the
	 * same list object.
	 */
	private ArrayList<Map<String, Object>> mArrayList = new ArrayList<Map<String, Object>>();
	/**
	 * Navigation stack. An empty stack shows the root buttons; the last element is the level on
	 * screen.
	 */
	private ArrayList<Map<String, Object>> mArrayLevels = new ArrayList<Map<String, Object>>();
	/**
	 * Null means the file has not been read yet. loadLevel reads it on demand and onMyMymediaUAck
	 * resets it, so the next display rereads the file.
	 */
	private ArrayList<Map<String, Object>> mArrayMymediaU = null;
	private ListAdapter mAdapter = null;

	private ListView mListView = null;
	private EditText mETSearch = null;
	private View mRLListRoot = null;
	private View mRLNavigation = null;
	private View mBtnAddToFavorite = null;
	private TextView mTVStatus = null;
	private TextView mTVSearchResult = null;
	private View mTVSearchNoMatch = null;
	private View mLLNewStation = null;

	/**
	 * Item-map keys, resolved once from string resources; ListAdapter reads the same keys.
	 */
	private String msKeyType = null;
	private String msKeyId = null;
	private String msKeyTitle = null;
	private String msKeySubId = null;
	private String msKeyParent = null;
	private String msKeyUrl = null;
	private String msKeyWidgetNo = null;

	private FavoriteReceiver mFavoriteReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mParent = (Player)getParent();
		// The launching intent must carry extras; the tab is the favorites tab only when the
		// list-type value equals the favorite tab tag.
		mbFavoriteTab = getString(R.string.tab_tag_favorite).equals(
				getIntent().getExtras().getString(getString(R.string.key_bundle_listtype)));
		mDB = new DB(this);
		mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

		msKeyType = getString(R.string.key_menuitem_listtype);
		msKeyId = getString(R.string.key_menuitem_id);
		msKeyTitle = getString(R.string.key_menuitem_title);
		msKeySubId = getString(R.string.key_menuitem_subid);
		msKeyParent = getString(R.string.key_menuitem_parent_index);
		msKeyUrl = getString(R.string.key_menuitem_url);
		msKeyWidgetNo = getString(R.string.key_menuitem_widget_no);

		setContentView(R.layout.tab_list);
		mListView = (ListView)findViewById(R.id.ListView);
		// The adapter wraps mArrayList itself, so each change to that list needs
		// notifyDataSetChanged.
		mAdapter = new ListAdapter(this, mArrayList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mETSearch = (EditText)findViewById(R.id.ETSearch);
		mRLListRoot = findViewById(R.id.RLListRoot);
		mRLNavigation = findViewById(R.id.RelativeLayout01);
		mBtnAddToFavorite = findViewById(R.id.BtnListAddToFavorite);
		mTVStatus = (TextView)findViewById(R.id.TVStatus);
		mTVSearchResult = (TextView)findViewById(R.id.TVSearchResult);
		mTVSearchResult.setText(R.string.search_result);
		mTVSearchNoMatch = findViewById(R.id.TVSearchNoMatch);
		mLLNewStation = findViewById(R.id.LLNewStation);
		// Each of these views is dispatched through onClick below.
		int[] nClickIds = { R.id.BtnListSearch, R.id.BtnListHome, R.id.BtnListBack, R.id.BtnListAddToFavorite,
				R.id.BtnRootOne, R.id.BtnRootTwo, R.id.BtnRootThree, R.id.LLNewStation };
		for (int nId : nClickIds) {
			findViewById(nId).setOnClickListener(this);
		}

		Button btnOne = (Button)findViewById(R.id.BtnRootOne);
		Button btnTwo = (Button)findViewById(R.id.BtnRootTwo);
		Button btnThree = (Button)findViewById(R.id.BtnRootThree);
		// The favorites tab has no search and three roots; the browse tab keeps search and shows
		// only two roots.
		if (mbFavoriteTab) {
			mETSearch.setVisibility(View.GONE);
			findViewById(R.id.BtnListSearch).setVisibility(View.GONE);
			btnOne.setText(R.string.tab_list);
			btnTwo.setText(R.string.manage_widget_presets_hint_title);
			btnThree.setText(R.string.my_media_u);
		} else {
			btnOne.setText(R.string.location);
			btnTwo.setText(R.string.genre);
			btnThree.setVisibility(View.GONE);
		}

		mFavoriteReceiver = new FavoriteReceiver();
		// The receiver is registered with Player's broadcast permission, so only senders holding
		// that permission trigger a refresh.
		registerReceiver(mFavoriteReceiver, new IntentFilter(Player.msAction_ToFavoriteList), Player.msPermission_Broadcast, null);

		// Registers with Player as child 0 or 1, so Player can reach the public methods in the
		// section below.
		mParent.setChild(this, mbFavoriteTab ? 1 : 0);
		// With an empty stack this shows the root buttons, or the loading status while the browse
		// cache is still empty.
		showLevel();
	}

	@Override
	protected void onDestroy() {
		// Drops queued refresh retries and results already posted, so none of them redraws views
		// after destroy.
		mHandler.removeCallbacksAndMessages(null);
		// The null check makes a second unregister impossible.
		if (mFavoriteReceiver != null) {
			unregisterReceiver(mFavoriteReceiver);
			mFavoriteReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press is handled; repeats go to super. Back pops one level, and at the
		// root it is passed on to Player.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!mArrayLevels.isEmpty()) {
				mArrayLevels.remove(mArrayLevels.size() - 1);
				showLevel();
				return true;
			}
			return getParent().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	// ==================================================================
	// Called by Player
	// ==================================================================

	public boolean isInPresetsList() {
		// An empty stack gives type 0, so this is false at the root.
		return getLevelType() == TYPE_PRESETS;
	}

	public boolean isInMymediaUList() {
		return getLevelType() == TYPE_MYMEDIAU;
	}

	/**
	 * Reads location and genre off the UI thread into Player's shared cache. Player calls it on
	 * every service connect, so it runs only while the cache is empty.
	 */
	public void OnGetLocAndGenreStart() {
		// Returns at once while a load is running or once Player reports the cache as initialized.
		if (mbLocAndGenLoading || mParent.isLocAndGenInited()) {
			return;
		}
		mbLocAndGenLoading = true;
		// The thread fills local lists and hands them to mHandler, so Player's shared arrays are
		// changed only on the UI thread.
		new Thread() {
			@Override
			public void run() {
				ArrayList<Map<String, Object>> arrayLoc = new ArrayList<Map<String, Object>>();
				ArrayList<Map<String, Object>> arrayGen = new ArrayList<Map<String, Object>>();
				DB db = new DB(PlayerList.this);
				// Polls every 100 ms while the database is locked; an interrupt ends the thread
				// without posting anything.
				while (PlayerDBOperate.mbDatabaseLocked) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
				// If the database cannot be opened, the handler still receives two empty lists.
				SQLiteDatabase database = db.openDatabase();
				if (database != null) {
					String sCol = mLan.GetDspISO3LanColumnName();
					try {
						// The third column, con_id, becomes each country's parent index in
						// addFolders, and ORDER BY 2 sorts by the localized name.
						addFolders(database, "SELECT loc_id, " + sCol + ", con_id FROM location ORDER BY 2", null, TYPE_COUNTRY, arrayLoc);
						addFolders(database, "SELECT gen_id, " + sCol + " FROM genre ORDER BY 2", null, TYPE_GENRE, arrayGen);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					db.closeDatabase();
				}
				mHandler.obtainMessage(HandlerId.GET_LOCANDGENRE_END, new Object[] { arrayLoc, arrayGen }).sendToTarget();
			}
		}.start();
	}

	/**
	 * After a My mediaU get or sync: reads the list again, brings the presets holding its stations
	 * in line and shows it.
	 */
	public void onMyMymediaUAck(int nWhat, int nRes) {
		// Cleared on every acknowledgement, including failures, so the next display reads the file
		// again.
		mArrayMymediaU = null;
		if (nRes == Player.GET_MEDIA_U_OK
				&& (nWhat == Player.MY_MEDIAU_GET_END || nWhat == Player.MY_MEDIAU_SYNC_END)) {
			loadMymediaU();
			int[] nPresets = PlayerWidgetData.getWidgetPresetsRadId(this);
			// Only negative preset ids are handled here: loadMymediaU gives My mediaU stations
			// negative ids, while database stations are positive.
			for (int i = 0; i < nPresets.length; i++) {
				if (nPresets[i] >= 0) {
					continue;
				}
				Map<String, Object> found = null;
				// Matches on the boxed Integer id, and the last match wins. A preset whose station
				// is still in the list is rewritten with its current title and url; one whose
				// station is gone is deleted.
				for (Map<String, Object> item : mArrayMymediaU) {
					if (item.get(msKeyId).equals(nPresets[i])) {
						found = item;
					}
				}
				if (found != null) {
					mParent.addToWidgetPresets(i, nPresets[i], (String)found.get(msKeyTitle), (String)found.get(msKeyUrl));
				} else {
					mParent.deleteFromWidgetPresets(nPresets[i]);
				}
			}
			// Unless the My mediaU list is already showing, the stack is replaced by that level
			// alone, so the new list appears.
			if (!isInMymediaUList()) {
				mArrayLevels.clear();
				mArrayLevels.add(newItem(TYPE_MYMEDIAU, 0, getString(R.string.my_media_u)));
			}
		}
		// Runs on failure too, and then shows whatever the current level yields.
		showLevel();
	}

	public void showSortAndFilterDlg() {
		CharSequence[] items = { getText(R.string.set_station_list_order), getText(R.string.filter) };
		new AlertDialog.Builder(this)
				.setTitle(R.string.sort_and_filter)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 opens the order choice and item 1 opens the filter choice.
						showChoiceDlg(which == 0);
					}
				})
				.show();
	}

	public void showRecommendDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.recommend_station);
		dialog.setContentView(R.layout.recommend_station);
		dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String sName = ((EditText)dialog.findViewById(R.id.ETStationName)).getText().toString().trim();
				final String sWeb = ((EditText)dialog.findViewById(R.id.ETWebsite)).getText().toString().trim();
				final String sRemark = ((EditText)dialog.findViewById(R.id.ETRemark)).getText().toString().trim();
				// Only the station name is required; the website and remark may be empty.
				if (sName.length() == 0) {
					Toast.makeText(PlayerList.this, R.string.pls_fill_in_station_name, Toast.LENGTH_SHORT).show();
					return;
				}
				// Network availability is checked before dismissing, so the dialog stays open and
				// the user can try again.
				if (!PlayerNetwork.isNetworkAvailable(PlayerList.this)) {
					Toast.makeText(PlayerList.this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
					return;
				}
				dialog.dismiss();
				// The send is a blocking network call, so it runs off the UI thread; its result
				// code reaches the handler as arg1.
				new Thread() {
					@Override
					public void run() {
						int nRes = new RecommendStation().send(sName, sWeb, sRemark);
						mHandler.obtainMessage(HandlerId.RECOMMEND_STATION, nRes, 0).sendToTarget();
					}
				}.start();
			}
		});
		dialog.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The first time a hint tells how to manage; the dialog then moves the checked preset up, down,
	 * to the top or bottom, and removes all checked ones.
	 */
	public void showManageWidgetPresetDialog() {
		// Until the hint is confirmed with OK, it is shown instead of the manager. OK stores the
		// flag and calls this method again, so the manager opens next.
		if (!mPrefs.getBoolean(PlayerPreference.msKey_ManageWidgetHint, false)) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.manage_widget_presets_hint_title)
					.setMessage(R.string.manage_widget_presets_hint_message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mPrefs.edit().putBoolean(PlayerPreference.msKey_ManageWidgetHint, true).commit();
							showManageWidgetPresetDialog();
						}
					})
					.show();
			return;
		}
		View view = getLayoutInflater().inflate(R.layout.manage_widget_presets_list, null);
		final ListView listView = (ListView)view.findViewById(android.R.id.list);
		// The titles are wrapped in a mutable ArrayList because the list from Arrays.asList is
		// fixed-size, and adapter.clear and addAll would throw on it.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.manage_widget_presets_item,
				new ArrayList<String>(Arrays.asList(getPresetTitles())));
		listView.setAdapter(adapter);
		// With multiple choice, the move buttons act on the lowest checked position and Remove
		// acts on every checked position.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		View.OnClickListener moveListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nFrom = getFirstChecked(listView);
				if (nFrom < 0) {
					return;
				}
				// The top button matches no case and keeps 0.
				int nTo = 0;	// top
				switch (v.getId()) {
					case R.id.btn_wg_move_up:
						nTo = nFrom - 1;
						break;
					case R.id.btn_wg_move_down:
						nTo = nFrom + 1;
						break;
					case R.id.btn_wg_move_bottom:
						nTo = adapter.getCount() - 1;
						break;
				}
				// Moves past either end or onto the same slot are ignored: for example, moving up
				// from slot 0 gives -1 and does nothing.
				if (nTo < 0 || nTo >= adapter.getCount() || nTo == nFrom) {
					return;
				}
				// After the move the titles are rebuilt from the store, the check follows the
				// moved preset to nTo, and the list behind the dialog is redrawn.
				mParent.moveWidgetPreset(nFrom, nTo);
				adapter.clear();
				adapter.addAll(getPresetTitles());
				listView.clearChoices();
				listView.setItemChecked(nTo, true);
				showLevel();
			}
		};
		int[] nMoveIds = { R.id.btn_wg_move_up, R.id.btn_wg_move_down, R.id.btn_wg_move_top, R.id.btn_wg_move_bottom };
		for (int nId : nMoveIds) {
			view.findViewById(nId).setOnClickListener(moveListener);
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.manage_widget_presets)
				.setView(view)
				.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int[] nPresets = PlayerWidgetData.getWidgetPresetsRadId(PlayerList.this);
						SparseBooleanArray checked = listView.getCheckedItemPositions();
						ArrayList<Integer> arrayIds = new ArrayList<Integer>();
						for (int i = 0; i < nPresets.length; i++) {
							// Empty slots (id 0) are skipped even when checked.
							if (checked.get(i) && nPresets[i] != 0) {
								arrayIds.add(nPresets[i]);
							}
						}
						int[] nRadIds = new int[arrayIds.size()];
						for (int i = 0; i < nRadIds.length; i++) {
							nRadIds[i] = arrayIds.get(i);
						}
						// All checked presets are deleted in one call; with none checked, nothing
						// happens.
						if (nRadIds.length > 0) {
							mParent.deleteFromWidgetPresets(nRadIds);
							showLevel();
						}
					}
				})
				.setNegativeButton(R.string.done, null)
				.show();
	}

	// ==================================================================
	// Views
	// ==================================================================

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.BtnListSearch:
				// A blank query is ignored; otherwise the query is pushed as a search level.
				String sQuery = mETSearch.getText().toString().trim();
				if (sQuery.length() > 0) {
					openLevel(newItem(TYPE_SEARCH, 0, sQuery));
				}
				break;
			case R.id.BtnListHome:
				mArrayLevels.clear();
				showLevel();
				break;
			case R.id.BtnListBack:
				if (!mArrayLevels.isEmpty()) {
					mArrayLevels.remove(mArrayLevels.size() - 1);
				}
				showLevel();
				break;
			case R.id.BtnListAddToFavorite:
				// This button is visible only on folder levels (see showLevel), so the stack is
				// not empty here.
				Map<String, Object> level = mArrayLevels.get(mArrayLevels.size() - 1);
				// A station id of 0 looks up the folder favorite by its genre, location, province
				// or city id. An existing favorite leads to a delete confirmation, otherwise it is
				// added, so the button toggles.
				if (mParent.findInFavorite(0, getGenId(level), getLocId(level), getProvId(level), getCityId(level))) {
					confirmDeleteFavorite(level);
				} else {
					setFavorite(level, true);
				}
				break;
			case R.id.BtnRootOne:
				// The root button's text becomes the title of the new level.
				openLevel(newItem(mbFavoriteTab ? TYPE_FAVORITE : TYPE_LOCATION, 0, ((Button)v).getText().toString()));
				break;
			case R.id.BtnRootTwo:
				openLevel(newItem(mbFavoriteTab ? TYPE_PRESETS : TYPE_GENRE_LIST, 0, ((Button)v).getText().toString()));
				break;
			case R.id.BtnRootThree:
				openLevel(newItem(TYPE_MYMEDIAU, 0, ((Button)v).getText().toString()));
				break;
			case R.id.LLNewStation:
				showRecommendDialog();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, Object> item = mArrayList.get(position);
		// A folder row is pushed as the new level. A station row with id 0 is an empty preset slot
		// and does nothing.
		if (getType(item) != TYPE_STATION) {
			openLevel(item);
		} else if (getId(item) != 0) {
			play(item);
		}
	}

	/**
	 * A station offers play, favorite (database stations only) and preset; a location or genre
	 * offers favorite.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Map<String, Object> item = mArrayList.get(position);
		int nType = getType(item);
		int nId = getId(item);
		// Continents and empty preset slots get no menu.
		if (nType == TYPE_CONTINENT || (nType == TYPE_STATION && nId == 0)) {
			return false;
		}
		// Actions are kept as string ids, so the chosen dialog index maps back through
		// arrayActions to the switch below.
		final ArrayList<Integer> arrayActions = new ArrayList<Integer>();
		if (nType == TYPE_STATION) {
			arrayActions.add(R.string.play);
		}
		// Folders always get a favorite action, but stations only when their id is positive, so My
		// mediaU stations with negative ids get none.
		if (nType != TYPE_STATION || nId > 0) {
			boolean bInFavorite = mParent.findInFavorite(nType == TYPE_STATION ? nId : 0, getGenId(item),
					getLocId(item), getProvId(item), getCityId(item));
			arrayActions.add(bInFavorite ? R.string.delete_from_favorite : R.string.add_to_favorite);
		}
		if (nType == TYPE_STATION) {
			// findInWidgetPresets returns a slot index, or a negative value when the station is
			// not in any slot.
			boolean bInPresets = PlayerWidgetData.findInWidgetPresets(this, nId) >= 0;
			arrayActions.add(bInPresets ? R.string.remove_from_widget_presets : R.string.add_to_widget_presets);
		}
		CharSequence[] items = new CharSequence[arrayActions.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = getText(arrayActions.get(i));
		}
		new AlertDialog.Builder(this)
				.setTitle((String)item.get(msKeyTitle))
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (arrayActions.get(which)) {
							case R.string.play:
								play(item);
								break;
							case R.string.add_to_favorite:
								setFavorite(item, true);
								break;
							case R.string.delete_from_favorite:
								confirmDeleteFavorite(item);
								break;
							case R.string.add_to_widget_presets:
								showSelectPresetDlg(item);
								break;
							case R.string.remove_from_widget_presets:
								confirmRemovePreset(item);
								break;
						}
					}
				})
				.show();
		return true;
	}

	private void openLevel(Map<String, Object> level) {
		mArrayLevels.add(level);
		showLevel();
	}

	/**
	 * Builds the rows of the top level and sets which parts of the screen show. While another
	 * reader holds radio.db it tries again shortly.
	 */
	private void showLevel() {
		// Cancels any pending retry, so at most one stays queued.
		mHandler.removeMessages(HandlerId.LIST_REFRESH);
		int nType = getLevelType();
		ArrayList<Map<String, Object>> arrayRows = new ArrayList<Map<String, Object>>();
		// The root level loads nothing. When loadLevel returns false, the old rows stay on screen
		// and the whole method runs again after 100 ms.
		if (nType != 0 && !loadLevel(mArrayLevels.get(mArrayLevels.size() - 1), arrayRows)) {
			mHandler.sendEmptyMessageDelayed(HandlerId.LIST_REFRESH, 100);
			return;
		}
		mArrayList.clear();
		mArrayList.addAll(arrayRows);
		mAdapter.setCurrGroupListType(nType);
		mAdapter.notifyDataSetChanged();

		// The browse tab needs Player's location and genre cache before its root buttons are
		// usable; the favorites tab does not.
		boolean bReady = mbFavoriteTab || mParent.isLocAndGenInited();
		boolean bRoot = nType == 0;
		boolean bSearch = nType == TYPE_SEARCH;
		// At the root, the buttons stay hidden until the cache is ready, and the loading status
		// shows instead.
		mRLListRoot.setVisibility(bRoot && bReady ? View.VISIBLE : View.GONE);
		mListView.setVisibility(bRoot ? View.GONE : View.VISIBLE);
		mRLNavigation.setVisibility(bRoot ? View.GONE : View.VISIBLE);
		if (!bReady) {
			mTVStatus.setText(R.string.loading);
		} else if (!bRoot && !bSearch && arrayRows.isEmpty()) {
			mTVStatus.setText(R.string.no_data);
		}
		// For example, on the favorites tab at the root bReady and bRoot are true, so the status
		// is hidden and the root buttons show.
		mTVStatus.setVisibility(!bReady || (!bRoot && !bSearch && arrayRows.isEmpty()) ? View.VISIBLE : View.GONE);
		mTVSearchResult.setVisibility(bSearch && !arrayRows.isEmpty() ? View.VISIBLE : View.GONE);
		mTVSearchNoMatch.setVisibility(bSearch && arrayRows.isEmpty() ? View.VISIBLE : View.GONE);
		mLLNewStation.setVisibility(bSearch && arrayRows.isEmpty() ? View.VISIBLE : View.GONE);

		// Only country, province, city and genre levels get the favorite button, and its
		// background shows add or delete according to findInFavorite.
		boolean bFolder = nType == TYPE_COUNTRY || nType == TYPE_PROVINCE || nType == TYPE_CITY || nType == TYPE_GENRE;
		mBtnAddToFavorite.setVisibility(bFolder ? View.VISIBLE : View.GONE);
		if (bFolder) {
			Map<String, Object> level = mArrayLevels.get(mArrayLevels.size() - 1);
			boolean bInFavorite = mParent.findInFavorite(0, getGenId(level), getLocId(level), getProvId(level), getCityId(level));
			mBtnAddToFavorite.setBackgroundResource(bInFavorite ? R.drawable.custom_btn_del_bookmark : R.drawable.custom_btn_add_bookmark);
		}
	}

	// ==================================================================
	// Data
	// ==================================================================

	/**
	 * Fills arrayRows for a level; false while radio.db is locked by another reader.
	 */
	private boolean loadLevel(Map<String, Object> level, ArrayList<Map<String, Object>> arrayRows) {
		int nType = getType(level);
		switch (nType) {
			case TYPE_LOCATION:
				// A continent row is added only if at least one cached country has it as parent;
				// break stops after the first match. Continent ids are index + 1, so with no
				// country under con_id 6 the middle east row is left out.
				for (int i = 0; i < mnContinentNames.length; i++) {
					for (Map<String, Object> country : mParent.getLocListArray()) {
						if (country.get(msKeyParent).equals(i + 1)) {
							arrayRows.add(newItem(TYPE_CONTINENT, i + 1, getString(mnContinentNames[i])));
							break;
						}
					}
				}
				return true;
			case TYPE_CONTINENT:
				for (Map<String, Object> country : mParent.getLocListArray()) {
					// Both values are boxed Integers, so equals compares the numbers.
					if (country.get(msKeyParent).equals(level.get(msKeyId))) {
						arrayRows.add(country);
					}
				}
				return true;
			case TYPE_GENRE_LIST:
				// The cached map objects themselves are added, so a genre row opened as a level is
				// the same map that sits in Player's cache.
				arrayRows.addAll(mParent.getGenListArray());
				return true;
			case TYPE_MYMEDIAU:
				if (mArrayMymediaU == null) {
					loadMymediaU();
				}
				// Slot numbers are refreshed on every display because presets change. A not-found
				// result of -1 becomes 0, meaning no slot.
				for (Map<String, Object> item : mArrayMymediaU) {
					item.put(msKeyWidgetNo, PlayerWidgetData.findInWidgetPresets(this, getId(item)) + 1);
				}
				arrayRows.addAll(mArrayMymediaU);
				return true;
		}

		// Every level above is served from memory; only the database levels below wait for the
		// lock.
		if (PlayerDBOperate.mbDatabaseLocked) {
			return false;
		}
		SQLiteDatabase db = mDB.openDatabase();
		// A failed open gives an empty list rather than a retry.
		if (db == null) {
			return true;
		}
		String sCol = mLan.GetDspISO3LanColumnName();
		// The id is bound as text for both Integer and String ids.
		String[] sId = { String.valueOf(level.get(msKeyId)) };
		try {
			switch (nType) {
				case TYPE_COUNTRY:
					addFolders(db, "SELECT prov_id, " + sCol + " FROM province WHERE loc_id = ? ORDER BY 2", sId, TYPE_PROVINCE, arrayRows);
					// Shows provinces first, then stations placed directly in the country with no
					// province; ifnull treats NULL and empty text alike.
					addStations(db, "radio.loc_id = ? AND ifnull(radio.prov_id, '') = ''", sId, true, arrayRows);
					break;
				case TYPE_PROVINCE:
					addFolders(db, "SELECT city_id, " + sCol + " FROM city WHERE prov_id = ? ORDER BY 2", sId, TYPE_CITY, arrayRows);
					addStations(db, "radio.prov_id = ? AND ifnull(radio.city_id, '') = ''", sId, true, arrayRows);
					break;
				case TYPE_CITY:
					addStations(db, "radio.city_id = ?", sId, true, arrayRows);
					break;
				case TYPE_GENRE:
					// gen_list holds comma-separated ids, and wrapping both sides in commas
					// matches whole ids only. For gen_list "3,12": id 2 gives ",3,12," LIKE
					// "%,2,%", which is false; id 12 is true.
					addStations(db, "(',' || radio.gen_list || ',') LIKE ?", new String[] { "%," + sId[0] + ",%" }, true, arrayRows);
					break;
				case TYPE_SEARCH:
					// The query is a bound LIKE pattern, so % or _ typed by the user act as
					// wildcards.
					String sLike = "%" + level.get(msKeyTitle) + "%";
					String[] sLanCols = mLan.getSearchISO3LanGroups();
					String[] sArgs = new String[sLanCols.length];
					String sWhere = "";
					for (int i = 0; i < sLanCols.length; i++) {
						// Produces "c1 LIKE ? OR c2 LIKE ? …", one term per search language
						// column, each bound to the same pattern.
						sWhere += (i > 0 ? " OR " : "") + sLanCols[i] + " LIKE ?";
						sArgs[i] = sLike;
					}
					addFolders(db, "SELECT loc_id, " + sCol + " FROM location WHERE " + sWhere + " ORDER BY 2", sArgs, TYPE_COUNTRY, arrayRows);
					addFolders(db, "SELECT gen_id, " + sCol + " FROM genre WHERE " + sWhere + " ORDER BY 2", sArgs, TYPE_GENRE, arrayRows);
					addStations(db, "(radio.rad_name LIKE ? OR radio.rad_ename LIKE ?)", new String[] { sLike, sLike }, true, arrayRows);
					break;
				case TYPE_FAVORITE:
					// Each join keeps only favorite rows whose matching id column is set, so each
					// query lists one kind of folder favorite, in the order the favorites were
					// added. Favorite stations are listed unfiltered.
					addFolders(db, "SELECT location.loc_id, location." + sCol + " FROM favorite JOIN location ON location.loc_id = favorite.loc_id ORDER BY favorite.time", null, TYPE_COUNTRY, arrayRows);
					addFolders(db, "SELECT province.prov_id, province." + sCol + " FROM favorite JOIN province ON province.prov_id = favorite.prov_id ORDER BY favorite.time", null, TYPE_PROVINCE, arrayRows);
					addFolders(db, "SELECT city.city_id, city." + sCol + " FROM favorite JOIN city ON city.city_id = favorite.city_id ORDER BY favorite.time", null, TYPE_CITY, arrayRows);
					addFolders(db, "SELECT genre.gen_id, genre." + sCol + " FROM favorite JOIN genre ON genre.gen_id = favorite.gen_id ORDER BY favorite.time", null, TYPE_GENRE, arrayRows);
					addStations(db, "radio.rad_id IN (SELECT rad_id FROM favorite)", null, false, arrayRows);
					break;
				case TYPE_PRESETS:
					int[] nPresets = PlayerWidgetData.getWidgetPresetsRadId(this);
					// One row per slot in slot order, so each row's slot number is its index + 1.
					for (int i = 0; i < nPresets.length; i++) {
						ArrayList<Map<String, Object>> arrayOne = new ArrayList<Map<String, Object>>();
						// Only positive ids are looked up in the database; an id of 0 or a
						// negative id goes straight to the preset's cached data.
						if (nPresets[i] > 0) {
							addStations(db, "radio.rad_id = ?", new String[] { String.valueOf(nPresets[i]) }, false, arrayOne);
						}
						if (arrayOne.isEmpty()) {
							// not in the database: the preset's own cache (My mediaU stations)
							String sEx = PlayerWidgetData.getPresetsEx(this, i);
							String sName = PlayerWidgetData.getDispRadName(sEx,
									mLan.GetRadioDspISO3LanColumnName(PlayerWidgetData.getLanCode(sEx)));
							Map<String, Object> item = newItem(TYPE_STATION, nPresets[i],
									(nPresets[i] != 0 && sName != null) ? sName : getString(R.string.not_set));
							// With a cached name, the url is field index 3 of the preset's data
							// split by msPresetsExSplit; without a name, the url is null.
							item.put(msKeyUrl, (sName != null) ? sEx.split(PlayerWidgetData.msPresetsExSplit)[3] : null);
							// Encryption is flagged only for database ids, and parse is always
							// set.
							item.put(PlayerDBOperate.mEncrypt, nPresets[i] > 0);
							item.put(PlayerDBOperate.mPARSE, true);
							arrayOne.add(item);
						}
						// arrayOne has at least one element here, either the database row or the
						// fallback.
						arrayOne.get(0).put(msKeyWidgetNo, i + 1);
						arrayRows.addAll(arrayOne);
					}
					break;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Reached after both the success and the SQLException paths.
		mDB.closeDatabase();
		return true;
	}

	/**
	 * Folder rows from a query of id, name [, con_id]; country and genre ids are numbers,
	 * province and city ids text.
	 */
	private void addFolders(SQLiteDatabase db, String sSql, String[] sArgs, int nType, ArrayList<Map<String, Object>> arrayRows) {
		Cursor cur = db.rawQuery(sSql, sArgs);
		while (cur.moveToNext()) {
			// Country and genre ids are read as int and boxed, so equals comparisons with Integer
			// ids and parent indexes work.
			Object id = (nType == TYPE_COUNTRY || nType == TYPE_GENRE) ? (Object)cur.getInt(0) : cur.getString(0);
			Map<String, Object> item = newItem(nType, id, cur.getString(1));
			// Only the location query selects a third column, which becomes the row's parent
			// continent id.
			if (cur.getColumnCount() > 2) {
				item.put(msKeyParent, cur.getInt(2));
			}
			arrayRows.add(item);
		}
		cur.close();
	}

	/**
	 * Station rows matching sWhere, by popularity or by name as set; bFilter applies the
	 * internet-only filter.
	 */
	private void addStations(SQLiteDatabase db, String sWhere, String[] sArgs, boolean bFilter, ArrayList<Map<String, Object>> arrayRows) {
		String sCol = mLan.GetDspISO3LanColumnName();
		// Joins the location name. The genre subquery matches whole ids in gen_list the same way
		// as the genre level, and it yields one genre name even when several match.
		String sSql = "SELECT radio.*, location." + sCol + " AS loc_name, (SELECT genre." + sCol
				+ " FROM genre WHERE (',' || radio.gen_list || ',') LIKE ('%,' || genre.gen_id || ',%')) AS gen_name"
				+ " FROM radio LEFT JOIN location ON location.loc_id = radio.loc_id WHERE " + sWhere;
		// Filter 0 is none, 1 is webcast only and 2 excludes webcasts. Favorites and presets pass
		// bFilter false and are never filtered.
		int nFilter = bFilter ? mPrefs.getInt(PlayerPreference.msKey_SetStationListFilter, 0) : 0;
		if (nFilter == 1) {
			sSql += " AND radio.webcast_only = 1";
		} else if (nFilter == 2) {
			sSql += " AND ifnull(radio.webcast_only, 0) = 0";
		}
		// "topno = 0" sorts 0 (false) before 1, so ranked stations come first in ascending rank:
		// topno 2, 0, 1 becomes 1, 2, 0.
		sSql += " ORDER BY radio.topno = 0, radio.topno";

		ArrayList<Map<String, Object>> arrayStations = new ArrayList<Map<String, Object>>();
		Cursor cur = db.rawQuery(sSql, sArgs);
		while (cur.moveToNext()) {
			int nRadId = cur.getInt(cur.getColumnIndex(PlayerDBOperate.mRAD_ID));
			String sLanCode = cur.getString(cur.getColumnIndex(PlayerDBOperate.mLAN_CODE));
			Map<String, Object> item = newItem(TYPE_STATION, nRadId,
					cur.getString(cur.getColumnIndex(mLan.GetRadioDspISO3LanColumnName(sLanCode))));
			item.put(msKeySubId, cur.getInt(cur.getColumnIndex(PlayerDBOperate.mSUB_ID)));
			// The bit rate column is multiplied by 1000 and stored under the samplerate key.
			item.put(getString(R.string.key_menuitem_samplerate), cur.getInt(cur.getColumnIndex(PlayerDBOperate.mBIT_RATE)) * 1000);
			String sLocName = cur.getString(cur.getColumnIndex("loc_name"));
			String sGenName = cur.getString(cur.getColumnIndex("gen_name"));
			// Gives "location / genre"; a null side is dropped, and the slash appears only when
			// both sides are present.
			item.put(getString(R.string.key_menuitem_locandgenre), (sLocName != null ? sLocName : "")
					+ (sLocName != null && sGenName != null ? " / " : "") + (sGenName != null ? sGenName : ""));
			// Flags ranked stations with 1; play() turns that flag into PLAY_FROM_TOP.
			item.put(getString(R.string.key_menuitem_color), cur.getInt(cur.getColumnIndex(PlayerDBOperate.mTOPNO)) > 0 ? 1 : 0);
			item.put(msKeyUrl, cur.getString(cur.getColumnIndex(PlayerDBOperate.mURL_PLAY)));
			item.put(PlayerDBOperate.mEncrypt, true);
			item.put(PlayerDBOperate.mPARSE, "Y".equalsIgnoreCase(cur.getString(cur.getColumnIndex(PlayerDBOperate.mPARSE))));
			item.put(msKeyWidgetNo, PlayerWidgetData.findInWidgetPresets(this, nRadId) + 1);
			arrayStations.add(item);
		}
		cur.close();
		// Name order re-sorts in Java after the SQL rank order. Collections.sort is stable, so
		// equal names keep their rank order.
		if (isOrderByName()) {
			Collections.sort(arrayStations, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> one, Map<String, Object> two) {
					return String.CASE_INSENSITIVE_ORDER.compare((String)one.get(msKeyTitle), (String)two.get(msKeyTitle));
				}
			});
		}
		arrayRows.addAll(arrayStations);
	}

	/**
	 * The saved HTTP response: after the headers one station per line, name TAB url. A station's
	 * id is negative and follows from its name, so presets keep it across gets.
	 */
	private void loadMymediaU() {
		// Starts from an empty list, so an invalid or unreadable file leaves an empty list rather
		// than null.
		mArrayMymediaU = new ArrayList<Map<String, Object>>();
		if (!PlayerMymediaU.isMyMediaUFileValid(this)) {
			return;
		}
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(PlayerMymediaU.getMyMediaUFilePath(this)), "UTF-8"));
			boolean bBody = false;
			String sLine = null;
			while ((sLine = in.readLine()) != null) {
				int nTab = sLine.indexOf('\t');
				// Every line up to and including the first empty line is treated as a header.
				if (!bBody) {
					bBody = sLine.length() == 0;
				} else if (nTab > 0) {
					String sName = sLine.substring(0, nTab);
					// hashCode & 0x7fffffff lies in 0..Integer.MAX_VALUE, so the id lies in
					// -1..Integer.MIN_VALUE: it is always negative and never 0. A masked hash of 0
					// gives -1. The same name always gives the same id, and two names with equal
					// hashes share one.
					Map<String, Object> item = newItem(TYPE_STATION, -1 - (sName.hashCode() & 0x7fffffff), sName);
					item.put(msKeyUrl, sLine.substring(nTab + 1));
					item.put(PlayerDBOperate.mEncrypt, false);
					item.put(PlayerDBOperate.mPARSE, true);
					mArrayMymediaU.add(item);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Closes the reader even after an IOException while reading.
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ==================================================================
	// Actions
	// ==================================================================

	private void play(Map<String, Object> item) {
		Bundle bd = new Bundle();
		// These keys form the bundle carried by the msAction_ToActivity broadcast.
		bd.putInt("rad_id", getId(item));
		bd.putInt("sub_id", getSubId(item));
		bd.putString("rad_name", (String)item.get(msKeyTitle));
		bd.putString("url_play", (String)item.get(msKeyUrl));
		// Unboxed without a null check. Every station row built in this class sets both the
		// encrypt and the parse key.
		bd.putBoolean("encrypt", (Boolean)item.get(PlayerDBOperate.mEncrypt));
		bd.putBoolean("parse", (Boolean)item.get(PlayerDBOperate.mPARSE));
		Object top = item.get(getString(R.string.key_menuitem_color));
		// Only database rows carry the color flag, so preset-fallback and My mediaU rows are sent
		// as PLAY_FROM_RADIO.
		bd.putInt(Player.msKey_PlayFrom, (top != null && top.equals(1)) ? Player.PLAY_FROM_TOP : Player.PLAY_FROM_RADIO);
		Intent intent = new Intent(Player.msAction_ToActivity);
		intent.putExtra(Player.msExtraData_PlayList, bd);
		sendBroadcast(intent, Player.msPermission_Broadcast);
	}

	/**
	 * Adds or deletes a station, location or genre favorite through Player, then tells Now
	 * Playing and both list tabs.
	 */
	private void setFavorite(Map<String, Object> item, boolean bAdd) {
		Date date = new Date();
		// Date.UTC takes the local clock fields as if they were UTC, giving the local wall time as
		// seconds since the epoch; the favorite list sorts by this time.
		long lTime = Date.UTC(date.getYear(), date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(),
				date.getSeconds()) / 1000;
		int nType = getType(item);
		boolean bRes = false;
		if (nType == TYPE_STATION) {
			bRes = bAdd ? mParent.addStationToFavorite(getId(item), getSubId(item), null, lTime, 0)
					: mParent.deleteStationFromFavorite(getId(item), getSubId(item), null);
		} else if (nType == TYPE_GENRE) {
			// Genre folders go by gen id. Any other folder goes by location, where only the
			// matching one of loc, prov and city is set and the others are 0 or null.
			bRes = bAdd ? mParent.addGenreToFavorite(getGenId(item), lTime, 0) : mParent.deleteGenreFromFavorite(getGenId(item));
		} else {
			bRes = bAdd ? mParent.addLocationToFavorite(getLocId(item), getProvId(item), getCityId(item), lTime, 0)
					: mParent.deleteLocationFromFavorite(getLocId(item), getProvId(item), getCityId(item));
		}
		Toast.makeText(this, !bRes ? R.string.fail : bAdd ? R.string.add_success : R.string.delete_success, Toast.LENGTH_SHORT).show();
		if (bRes) {
			// This tab's own receiver also gets the favorite-list broadcast, and that redraws this
			// list.
			Intent intent = new Intent(Player.msAction_ToNowPlay);
			intent.putExtra(Player.msExtraData_PlayList_Update_Favorite, true);
			sendBroadcast(intent, Player.msPermission_Broadcast);
			intent = new Intent(Player.msAction_ToFavoriteList);
			intent.putExtra(Player.msExtraData_PlayList_Update_Favorite, true);
			sendBroadcast(intent, Player.msPermission_Broadcast);
		}
	}

	private void confirmDeleteFavorite(final Map<String, Object> item) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.confirm)
				.setMessage(R.string.delete_from_favorite_req)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setFavorite(item, false);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void confirmRemovePreset(final Map<String, Object> item) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.confirm)
				.setMessage(R.string.remove_from_widget_presets_req)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes by station id, so whichever slot holds the station is cleared.
						boolean bRes = mParent.deleteFromWidgetPresets(getId(item));
						Toast.makeText(PlayerList.this, bRes ? R.string.delete_success : R.string.fail, Toast.LENGTH_SHORT).show();
						showLevel();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void showSelectPresetDlg(final Map<String, Object> item) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.select_from_below)
				.setItems(getPresetTitles(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the slot index, so the chosen slot is set to this station's id,
						// title and url.
						boolean bRes = mParent.addToWidgetPresets(which, getId(item), (String)item.get(msKeyTitle), (String)item.get(msKeyUrl));
						Toast.makeText(PlayerList.this, bRes ? R.string.add_success : R.string.fail, Toast.LENGTH_SHORT).show();
						showLevel();
					}
				})
				.show();
	}

	/**
	 * Order (by popularity / by name, station_list_order_value) or filter (none / internet only /
	 * without internet only) as a single choice.
	 */
	private void showChoiceDlg(final boolean bOrder) {
		final String[] sOrderValues = getResources().getStringArray(R.array.station_list_order_value);
		CharSequence[] items = bOrder ? getResources().getTextArray(R.array.station_list_order)
				: new CharSequence[] { getText(R.string.none), getText(R.string.internet_only), getText(R.string.without_internet_only) };
		// Order is stored as a value string and mapped back to an index with indexOf, so an
		// unknown value checks nothing (-1). Filter is stored as the index itself.
		int nChecked = bOrder ? Arrays.asList(sOrderValues).indexOf(mPrefs.getString(PlayerPreference.msKey_SetStationListOrder, sOrderValues[0]))
				: mPrefs.getInt(PlayerPreference.msKey_SetStationListFilter, 0);
		new AlertDialog.Builder(this)
				.setTitle(bOrder ? R.string.set_station_list_order : R.string.filter)
				.setSingleChoiceItems(items, nChecked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (bOrder) {
							// The choice is saved at once; the dialog then closes and the list is
							// redrawn under the new setting.
							mPrefs.edit().putString(PlayerPreference.msKey_SetStationListOrder, sOrderValues[which]).commit();
						} else {
							mPrefs.edit().putInt(PlayerPreference.msKey_SetStationListFilter, which).commit();
						}
						dialog.dismiss();
						showLevel();
					}
				})
				.show();
	}

	// ==================================================================
	// Helpers
	// ==================================================================

	private Map<String, Object> newItem(int nType, Object id, String sTitle) {
		// Each row gets its own HashMap, so later puts (slot number, url) touch only that row.
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(msKeyType, nType);
		item.put(msKeyId, id);
		item.put(msKeyTitle, sTitle);
		return item;
	}

	private int getType(Map<String, Object> item) {
		return (Integer)item.get(msKeyType);
	}

	private int getLevelType() {
		return mArrayLevels.isEmpty() ? 0 : getType(mArrayLevels.get(mArrayLevels.size() - 1));
	}

	private int getId(Map<String, Object> item) {
		return (Integer)item.get(msKeyId);
	}

	private int getSubId(Map<String, Object> item) {
		// Only database stations carry a sub id; other rows give 0.
		return item.containsKey(msKeySubId) ? (Integer)item.get(msKeySubId) : 0;
	}

	private int getLocId(Map<String, Object> item) {
		return getType(item) == TYPE_COUNTRY ? getId(item) : 0;
	}

	private int getGenId(Map<String, Object> item) {
		return getType(item) == TYPE_GENRE ? getId(item) : 0;
	}

	private String getProvId(Map<String, Object> item) {
		return getType(item) == TYPE_PROVINCE ? (String)item.get(msKeyId) : null;
	}

	private String getCityId(Map<String, Object> item) {
		return getType(item) == TYPE_CITY ? (String)item.get(msKeyId) : null;
	}

	private boolean isOrderByName() {
		String[] sOrderValues = getResources().getStringArray(R.array.station_list_order_value);
		// Value index 1 means by name; a missing setting defaults to index 0, by popularity.
		return sOrderValues[1].equals(mPrefs.getString(PlayerPreference.msKey_SetStationListOrder, sOrderValues[0]));
	}

	/** "1. name" for each of the 10 preset slots, not_set when empty. */
	private String[] getPresetTitles() {
		int[] nPresets = PlayerWidgetData.getWidgetPresetsRadId(this);
		String[] sTitles = new String[nPresets.length];
		for (int i = 0; i < nPresets.length; i++) {
			String sEx = PlayerWidgetData.getPresetsEx(this, i);
			String sName = PlayerWidgetData.getDispRadName(sEx, mLan.GetRadioDspISO3LanColumnName(PlayerWidgetData.getLanCode(sEx)));
			// For example, slot 0 holding a station named "Jazz" gives "1. Jazz"; a slot with id 0
			// or no cached name shows not_set.
			sTitles[i] = (i + 1) + ". " + ((nPresets[i] != 0 && sName != null) ? sName : getString(R.string.not_set));
		}
		return sTitles;
	}

	private int getFirstChecked(ListView listView) {
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		// SparseBooleanArray keys are in ascending order, so this returns the lowest checked
		// position; unchecked entries can stay with value false, hence the valueAt test.
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				return checked.keyAt(i);
			}
		}
		return -1;
	}

	/**
	 * Created as a field on the UI thread, so every message is handled on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HandlerId.LIST_REFRESH:
					showLevel();
					break;
				case HandlerId.GET_LOCANDGENRE_END:
					Object[] lists = (Object[])msg.obj;
					// initLocAndGen runs before the loaded rows are appended to Player's arrays,
					// and clearing the flag lets a later load start.
					mParent.initLocAndGen();
					mParent.getLocListArray().addAll((ArrayList<Map<String, Object>>)lists[0]);
					mParent.getGenListArray().addAll((ArrayList<Map<String, Object>>)lists[1]);
					mbLocAndGenLoading = false;
					showLevel();
					break;
				case HandlerId.RECOMMEND_STATION:
					// Any result other than success or fail is reported as server unavailable.
					int nResId = R.string.server_unavailable;
					if (msg.arg1 == RecommendStation.RECOMMEND_SUCCESS) {
						nResId = R.string.submit_success;
					} else if (msg.arg1 == RecommendStation.RECOMMEND_FAIL) {
						nResId = R.string.submit_fail;
					}
					Toast.makeText(PlayerList.this, nResId, Toast.LENGTH_SHORT).show();
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Favorites or presets changed in Now Playing or in the other list tab.
	 */
	private class FavoriteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws the current level, so favorite buttons and slot numbers reflect the change.
			showLevel();
		}
	}
}
