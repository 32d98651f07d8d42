/*
 * Follows PlayerLaunch on its two start paths. Without a catalogue it ends at a refusal dialog
 * whose negative button exits. With a catalogue installed it shows a dialog listing version
 * changes, and that dialog's positive button finishes PlayerLaunch and leads to Player.
 */
package lormedor.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerLaunchTest {

	@After
	public void tearDown() {
		Host.untrapExit();
		Catalogue.remove();
	}

	/** Fresh install: the licence stand-in refuses, the refusal dialog's only button exits. */
	@Test
	public void freshInstallEndsAtLicenceRefusal() throws Exception {
		Host.start();
		Catalogue.remove();
		PlayerLaunch launch = Host.launch(PlayerLaunch.class, null);
		assertTrue(Host.waitUntil(() -> Host.screen(launch).contains(launch.getString(R.string.unlicensed_dialog_body)), 10000));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button is hidden, so the refusal leaves only one way out.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
		// Trapped before the click, so the exit the negative button causes is recorded in
		// Host.sbExited.
		Host.trapExit();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertTrue(Host.sbExited);
	}

	/** With a station database, the launch screen opens Player without a licence check. */
	@Test
	public void withDatabaseOpensPlayer() throws Exception {
		Catalogue.install();
		PlayerLaunch launch = Host.launch(PlayerLaunch.class, null);
		assertTrue(Host.waitUntil(() -> Host.screen(launch).contains(launch.getString(R.string.version_change_list_one)), 5000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		boolean bDone = Host.waitUntil(() -> launch.isFinishing(), 10000);
		// On a timeout the failure message is the launch screen's text, which shows where the
		// start stopped.
		assertTrue(Host.screen(launch), bDone);
		assertTrue(Host.follow(launch) instanceof Player);
	}
}
