package lormedor.player;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the host's part and no more. Launches PlayerLaunch on a fresh install and
 * prints what the screen shows; then, with a station database downloaded behind the licence check
 * as the tests do, launches it again and prints the Player tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Host.start();
		Catalogue.remove();
		PlayerLaunch launch = Host.launch(PlayerLaunch.class, null);
		Host.waitUntil(() -> Host.screen(launch).contains(launch.getString(R.string.unlicensed_dialog_body)), 10000);
		System.out.println("== Fresh install: PlayerLaunch\n" + Host.screen(launch));

		Catalogue.install();
		PlayerLaunch again = Host.launch(PlayerLaunch.class, null);
		Host.waitUntil(() -> again.isFinishing(), 10000);
		Activity player = Host.follow(again);
		Host.waitUntil(() -> false, 2000);
		System.out.println("== With a station database: " + player.getClass().getSimpleName() + "\n" + Host.screen(player));
		Catalogue.remove();
	}
}
