package lormedor.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import lormedor.player.common.PlayerNetwork;

import stubs.server.StubServer;

/**
 * The station database: download and update from the sync server and moving it between SD card
 * and internal storage; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerDBOperateTest
{
	private final Context mCtx = RuntimeEnvironment.getApplication();
	private final File mfDB = new File(PlayerDBOperate.mRootDir + PlayerDBOperate.mDATABASE_NAME);

	@After
	public void tearDown()
	{
		PlayerDBOperate.mbDatabaseLocked = false;
		StubServer.start();
		Catalogue.remove();
	}

	/** Launches the app with no station database, as shipped: the licence check refuses and says so. */
	private PlayerLaunch launch() throws Exception
	{
		PlayerLaunch launch = Host.launch(PlayerLaunch.class, null);
		assertTrue(Host.waitUntil(() -> Host.screen(launch).contains(mCtx.getString(R.string.unlicensed_dialog_body)), 10000));
		assertFalse(PlayerDBOperate.isDBExist(mCtx));
		return launch;
	}

	/**
	 * Runs the launch screen's database command with the licence flag set on the service's
	 * PlayerDBOperate as message 16 sets it when a licence passes, and returns the texts the launch
	 * screen shows until the service's result broadcast has reached it. No main-looper task runs
	 * while the download thread works, so the stand-in licence server's refusal, asked again by
	 * the command, comes in after it.
	 */
	private List<String> download(PlayerLaunch launch) throws Exception
	{
		PlayerDBOperate dbOperate = ReflectionHelpers.getField(Host.service(), "mDBUpdate");
		dbOperate.setLVLPassed(true);
		boolean[] bResult = {false};
		launch.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				bResult[0] |= intent.hasExtra("lormedor.player.launch.dboperate.result");
			}
		}, new IntentFilter("lormedor.player.to_activity"), Player.msPermission_Broadcast, null);
		((Handler)ReflectionHelpers.getField(launch, "mHandler")).sendEmptyMessage(10);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		TextView text = launch.findViewById(R.id.TVLaunchUpdatingDB);
		List<String> texts = new ArrayList<String>();
		long lEnd = System.currentTimeMillis() + 60000;
		while(!(bResult[0] && looper.isIdle()) && System.currentTimeMillis() < lEnd)
		{
			if(looper.isIdle() || dbOperate.isUpdating())
			{
				Thread.sleep(10);
				continue;
			}
			looper.runOneTask();
			String s = text.getText().toString();
			if(texts.isEmpty() || !texts.get(texts.size() - 1).equals(s))
				texts.add(s);
		}
		return texts;
	}

	private String radName(int nRadId)
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mfDB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("SELECT rad_name FROM radio WHERE rad_id = ?", new String[] {String.valueOf(nRadId)});
		cursor.moveToFirst();
		String sName = cursor.getString(0);
		cursor.close();
		db.close();
		return sName;
	}

	@Test
	public void downloadFromLaunchScreen() throws Exception
	{
		Host.start();
		PlayerLaunch launch = launch();
		List<String> expected = new ArrayList<String>();
		expected.add(mCtx.getString(R.string.updating_database_hint));
		expected.add(mCtx.getString(R.string.connecting_server));
		for(int i = 1 ; i <= 12 ; i++)
			expected.add(mCtx.getString(i <= 6 ? R.string.db_downloading : R.string.db_updating) + "(" + i + "/12)");
		expected.add(mCtx.getString(R.string.update_database_complete));
		assertEquals(expected, download(launch));
		assertTrue(Host.waitUntil(() -> shadowOf(launch).peekNextStartedActivity() != null, 5000));
		assertEquals(Player.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
		// what a later launch checks: the database is there and matches its sync date, so no download
		assertFalse(PlayerDBOperate.isDBNeedUpdate(mCtx, true));
	}

	private ListPreference storageLocation(Player player)
	{
		((TabHost)player.findViewById(R.id.tabhost)).setCurrentTab(3);
		Host.idle();
		PlayerPreference pref = (PlayerPreference)player.mLocalActivityManager.getActivity(player.getString(R.string.tab_tag_setting));
		return (ListPreference)pref.findPreference(PlayerPreference.msKey_SetStationListStorageLocation);
	}

	private Player player() throws Exception
	{
		Player player = Robolectric.buildActivity(Player.class).setup().get();
		assertTrue(Host.waitUntil(() -> player.isLocAndGenInited(), 10000));
		return player;
	}

	@Test
	public void settingsMovesDatabase() throws Exception
	{
		Catalogue.install();
		File fMediaU = new File(PlayerDBOperate.mRootDir + PlayerDBOperate.mMY_MEDIAU_NAME);
		Files.write(fMediaU.toPath(), "Taipei Star 91.2\thttp://localhost/stream/1\n".getBytes());
		SharedPreferences prefs = mCtx.getSharedPreferences(mCtx.getPackageName(), Context.MODE_PRIVATE);
		Player player = player();
		int nCountries = player.getLocListArray().size();
		storageLocation(player).setValue("1");
		assertTrue(Host.waitUntil(() -> prefs.getInt(PlayerPreference.msKey_SetStationListStorageLocation, 0) == 1, 5000));
		assertFalse(mfDB.exists());
		assertFalse(fMediaU.exists());
		assertTrue(mCtx.getDatabasePath(PlayerDBOperate.mDATABASE_NAME).length() > PlayerDBOperate.mnMinDBSize);
		assertTrue(mCtx.getDatabasePath(PlayerDBOperate.mMY_MEDIAU_NAME).exists());

		// the station list opens from internal storage
		player = player();
		assertTrue(nCountries > 0);
		assertEquals(nCountries, player.getLocListArray().size());

		// with no database to move, the move fails and says so
		Catalogue.remove();
		storageLocation(player).setValue("0");
		assertTrue(Host.waitUntil(() -> mCtx.getString(R.string.move_db_fail_no_file).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(1, prefs.getInt(PlayerPreference.msKey_SetStationListStorageLocation, 0));
	}

	/** On the launch screen, with the SD card gone it offers the other storage, and Cancel asks for one update where the database is. */
	@Test
	public void launchScreenOffersTheOtherStorage() throws Exception
	{
		Host.start();
		PlayerLaunch launch = launch();
		List<Integer> cmds = new ArrayList<Integer>();
		launch.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.hasExtra(Player.msExtraData_OpParams))
					cmds.add(intent.getBundleExtra(Player.msExtraData_OpParams).getInt("cmd"));
			}
		}, new IntentFilter(Player.msAction_ToService), Player.msPermission_Broadcast, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		((Handler)ReflectionHelpers.getField(launch, "mHandler")).sendEmptyMessage(10);
		Host.idle();
		assertTrue(Host.screen(launch).contains(mCtx.getString(R.string.change_statioin_list_stroage_location_req)));
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertEquals(1, Collections.frequency(cmds, 10));
	}

	@Test
	public void downloadErrorsShowOnLaunchScreen() throws Exception
	{
		Host.start();
		StubServer.stop();
		List<String> texts = download(launch());
		assertEquals(mCtx.getString(R.string.server_unavailable), texts.get(texts.size() - 1));

		// a login whose query names no device (no MAC address) is refused: NG^E22
		StubServer.start();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(null);
		shadowOf((WifiManager)mCtx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		texts = download(launch());
		assertEquals(mCtx.getString(R.string.updating_database_fail) + "(aLE22)", texts.get(texts.size() - 1));
	}

	/** An update file's last line counts without a newline after it; a failed reconnect keeps no socket from before. */
	@Test
	public void lastLineWithoutNewlineAndFailedReconnect() throws Exception
	{
		PlayerDBOperate dbOperate = new PlayerDBOperate(mCtx);
		InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream("OK^\nsync_time=1".getBytes()));
		ClassParameter<InputStreamReader> param = ClassParameter.from(InputStreamReader.class, isr);
		assertEquals("OK^", ReflectionHelpers.callInstanceMethod(dbOperate, "readLineThrowISR", param));
		assertEquals("sync_time=1", ReflectionHelpers.callInstanceMethod(dbOperate, "readLineThrowISR", param));
		assertNull(ReflectionHelpers.callInstanceMethod(dbOperate, "readLineThrowISR", param));

		Host.start();
		PlayerNetwork network = new PlayerNetwork();
		assertEquals(1, network.TCP_Connect("b1.radio-sync.example", 80, true));
		network.Tcp_Close();
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		gone.close();
		assertEquals(0, network.TCP_Connect("b1.radio-sync.example", gone.getLocalPort(), true));
	}

	@Test
	public void unchangedTablesAnswerNoChange() throws Exception
	{
		Catalogue.install();
		assertEquals(0, Catalogue.update(new PlayerDBOperate(mCtx)));	// takes what changed since the copy
		byte[] db = Files.readAllBytes(mfDB.toPath());
		File fSyncDate = new File(PlayerDBOperate.getSyncFileName(mCtx));
		byte[] syncDate = Files.readAllBytes(fSyncDate.toPath());
		assertEquals(0, Catalogue.update(new PlayerDBOperate(mCtx)));
		assertArrayEquals(db, Files.readAllBytes(mfDB.toPath()));
		assertArrayEquals(syncDate, Files.readAllBytes(fSyncDate.toPath()));
	}

	@Test
	public void updateFetchesOnlyChangesAndKeepsOldDatabaseWhenStopped() throws Exception
	{
		Catalogue.install();
		assertEquals(0, Catalogue.update(new PlayerDBOperate(mCtx)));
		String sOld = radName(7);
		StubServer.renameStation(7, "Renamed Seven");

		// the station list holds the database, so the update waits before it swaps the files
		PlayerDBOperate.mbDatabaseLocked = true;
		PlayerDBOperate dbOperate = new PlayerDBOperate(mCtx);
		int[] nStep = {-1, -1};
		dbOperate.setOnDBUpdateListener((nStatus, nSub) -> nStep[nStatus - 100] = nSub);
		dbOperate.setLVLPassed(true);
		dbOperate.update();
		assertTrue(Host.waitUntil(() -> nStep[0] == 12, 30000));
		List<String> lines = Files.readAllLines(new File(PlayerDBOperate.mRootDir + "radio.txt").toPath());
		assertEquals(3, lines.size());	// OK^, sync_time and the one changed station
		assertTrue(lines.get(2).contains("'Renamed Seven'"));

		dbOperate.stop();
		assertTrue(Host.waitUntil(() -> nStep[1] != -1, 5000));
		PlayerDBOperate.mbDatabaseLocked = false;
		assertEquals(PlayerDBOperate.DB_UPDATE_FAIL_OTHER, nStep[1]);
		assertEquals(sOld, radName(7));
		assertFalse(PlayerDBOperate.isDBNeedUpdate(mCtx, true));

		assertEquals(0, Catalogue.update(dbOperate));
		assertEquals("Renamed Seven", radName(7));
	}
}
