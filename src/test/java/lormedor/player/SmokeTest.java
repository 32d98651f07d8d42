package lormedor.player;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void app() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
		System.loadLibrary("MPlayer");
	}
}
