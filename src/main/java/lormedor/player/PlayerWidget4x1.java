package lormedor.player;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * Home-screen widget (4x1): the 4x2 widget without the station logo. The service redraws it through
 * updateWidget(); the views and buttons come from PlayerWidget.
 */
public class PlayerWidget4x1 extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		PlayerWidgetData widgetData = PlayerWidget.onWidgetUpdate(context, 1);
		updateWidget(context, widgetData.getNo(), widgetData.getRadName(), Player.PLAYSTATE_STOPPED, 0, false);
	}

	public void updateWidget(Context ctx, int nWidgetNo, String sRadName, int nStatus, int nPercent, boolean bDisSPIcon)
	{
		PlayerWidget.pushViews(ctx, PlayerWidget4x1.class, 
				PlayerWidget.getViews(ctx, R.layout.widget4x1, nWidgetNo, sRadName, nStatus, nPercent, bDisSPIcon));
	}
}
