package lormedor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): the host's part and no more. Launches PlayerLaunch on a fresh install and
 * prints what the screen shows; then, with a station database downloaded behind the licence check
 * as the tests do, launches it again, answers the "what is new" dialog as a user would, and prints
 * the Player tabs.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartExample {

	@Test
	public void a_freshInstall() throws Exception {
		Host.start();
		Catalogue.remove();
		PlayerLaunch launch = Host.launch(PlayerLaunch.class, null);
		Host.waitUntil(() -> Host.screen(launch).contains(launch.getString(R.string.unlicensed_dialog_body)), 10000);
		System.out.println("== Fresh install: PlayerLaunch\n" + Host.screen(launch));
	}

	@Test
	public void b_withStationDatabase() throws Exception {
		Catalogue.install();
		PlayerLaunch launch = Host.launch(PlayerLaunch.class, null);
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
		System.out.println("== With a station database: PlayerLaunch\n" + Host.screen(launch));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitUntil(() -> launch.isFinishing(), 10000);
		Activity player = Host.follow(launch);
		Host.waitUntil(() -> false, 2000);
		System.out.println("== " + player.getClass().getSimpleName() + "\n" + Host.screen(player));
		Catalogue.remove();
	}
}
