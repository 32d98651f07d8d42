package lormedor.player;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerListTest {
	@Test
	public void explore() throws Exception {
		Host.start();
		Catalogue.install();
		Player player = Host.launch(Player.class, null);
		Host.waitUntil(() -> player.isLocAndGenInited(), 5000);
		PlayerList list = (PlayerList)player.mLocalActivityManager.getActivity(player.getString(R.string.tab_tag_list));
		System.out.println("PLAYER:\n" + Host.screen(player));
		list.findViewById(R.id.BtnRootOne).performClick();
		Host.idle();
		System.out.println("LOC:\n" + Host.screen(player));
	}
}
