package lormedor.player;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Bitmap;

public class PlayerWidget extends AppWidgetProvider {
	public void updateWidget(Context ctx, int nWidgetNo, String sRadName, int nStatus, int nPercent, boolean bDisSPIcon, Bitmap bmpStationLogo) {}
}
