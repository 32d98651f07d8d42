/*
 * Checks how Player ends. With a station playing, BACK finishes the activity while the service
 * keeps reporting status 4, and a reopened Player then offers Stop and exit as its last menu item;
 * that item exits, brings the status to 0 and leaves the service stopped by itself. With nothing
 * playing, the last item is Exit, and both it and BACK end the program. Exits are observed through
 * Host.sbExited after Host.trapExit.
 */
package lormedor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** Exit: BACK while playing leaves the service playing; Stop and exit, Exit and BACK when idle end it all. */
@RunWith(RobolectricTestRunner.class)
public class PlayerExitTest {

	/**
	 * Runs after every test, so the next test starts with no exit trap and no catalogue.
	 */
	@After
	public void tearDown() {
		Host.untrapExit();
		Catalogue.remove();
	}

	/**
	 * Lets lambdas and assertions read getPlayStatus directly, because a RemoteException is
	 * rethrown as an AssertionError and fails the test.
	 */
	private static int status() {
		try {
			return Host.iService().getPlayStatus();
		} catch (RemoteException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Launches Player with no intent and asserts that its tab host becomes visible within the
	 * 10000 limit.
	 */
	private static Player open() throws Exception {
		Player player = Host.launch(Player.class, null);
		assertTrue(Host.waitUntil(() -> player.findViewById(R.id.tabhost).getVisibility() == View.VISIBLE, 10000));
		return player;
	}

	/** The options menu as Player builds it for the menu key. */
	private static Menu menu(Player player) {
		// Player fills a RoboMenu through onPrepareOptionsMenu, so the test can read the titles
		// the menu key would show without opening a menu.
		Menu menu = new RoboMenu(player);
		player.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void backWhilePlayingThenStopAndExit() throws Exception {
		Catalogue.install();
		Player player = open();
		Bundle bd = new Bundle();
		bd.putInt("rad_id", 7);
		bd.putString("rad_name", "Seven");
		bd.putString("url_play", "http://localhost/stream/7");
		player.sendBroadcast(new Intent(Player.msAction_ToActivity).putExtra(Player.msExtraData_PlayList, bd), Player.msPermission_Broadcast);
		assertTrue(Host.waitUntil(() -> status() == 4, 10000));

		Host.act(() -> player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(player.isFinishing());
		assertEquals(4, status());

		Player again = open();
		Menu menu = menu(again);
		// The last item's title depends on whether something plays: Stop and exit here, Exit in
		// the idle test.
		assertEquals(again.getString(R.string.stop_and_exit), menu.getItem(menu.size() - 1).getTitle());
		Host.trapExit();
		Host.act(() -> again.onOptionsItemSelected(menu.getItem(menu.size() - 1)));
		assertTrue(Host.waitUntil(() -> Host.sbExited, 10000));
		assertEquals(0, status());
		assertTrue(shadowOf(Host.service()).isStoppedBySelf());
	}

	@Test
	public void exitAndBackWhenIdle() throws Exception {
		Catalogue.install();
		Player player = open();
		Menu menu = menu(player);
		assertEquals(player.getString(R.string.exit), menu.getItem(menu.size() - 1).getTitle());
		Host.trapExit();
		Host.act(() -> player.onOptionsItemSelected(menu.getItem(menu.size() - 1)));
		assertTrue(Host.sbExited && shadowOf(Host.service()).isStoppedBySelf());

		Host.sbExited = false;
		Host.act(() -> player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(Host.sbExited);
	}
}
