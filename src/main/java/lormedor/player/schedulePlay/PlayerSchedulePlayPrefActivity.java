package lormedor.player.schedulePlay;

import android.app.Activity;

public class PlayerSchedulePlayPrefActivity extends Activity {
}
