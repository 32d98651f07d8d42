package lormedor.player;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class PlayerWidget4x1 extends AppWidgetProvider {
	public void updateWidget(Context ctx, int nWidgetNo, String sRadName, int nStatus, int nPercent, boolean bDisSPIcon) {}
}
