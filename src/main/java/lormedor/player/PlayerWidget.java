package lormedor.player;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Home-screen widget (4x2): preset number, station logo and name, play status, the Schedule Play
 * icon, and prev / play-stop / next buttons that start PlayerControlMusicService with the
 * INTENT_ACTION_* its onStart handles. The service redraws it through updateWidget().
 */
public class PlayerWidget extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		PlayerWidgetData widgetData = onWidgetUpdate(context, 2);
		updateWidget(context, widgetData.getNo(), widgetData.getRadName(), Player.PLAYSTATE_STOPPED, 0, false, null);
	}

	public void updateWidget(Context ctx, int nWidgetNo, String sRadName, int nStatus, int nPercent, boolean bDisSPIcon, Bitmap bmpStationLogo)
	{
		RemoteViews views = getViews(ctx, R.layout.widget, nWidgetNo, sRadName, nStatus, nPercent, bDisSPIcon);
		if (bmpStationLogo != null)
		{
			views.setImageViewBitmap(R.id.WidgetImgStationLogo, bmpStationLogo);
		}
		else
		{
			views.setImageViewResource(R.id.WidgetImgStationLogo, R.drawable.station_logo_default_s);
		}
		pushViews(ctx, PlayerWidget.class, views);
	}

	/**
	 * Asks a running service to redraw every widget, and returns the last station (history, else the
	 * first preset), which the caller draws as stopped, since without the service nobody answers.
	 */
	static PlayerWidgetData onWidgetUpdate(Context ctx, int nWidgetType)
	{
		Intent intent = new Intent("lormedor.player.to_service");
		intent.putExtra("lormedor.player.Widget_OnUpdate", nWidgetType);
		ctx.sendBroadcast(intent, Player.msPermission_Broadcast);

		PlayerWidgetData widgetData = new PlayerWidgetData(ctx, null);
		widgetData.initWidget();
		return widgetData;
	}

	/**
	 * The views both widgets share: texts and icons as Now Playing words them, and the buttons.
	 */
	static RemoteViews getViews(Context ctx, int nLayoutId, int nWidgetNo, String sRadName, int nStatus, int nPercent, boolean bDisSPIcon)
	{
		RemoteViews views = new RemoteViews(ctx.getPackageName(), nLayoutId);

		views.setTextViewText(R.id.WidgetBtnNo, (nWidgetNo != 0) ? String.valueOf(nWidgetNo) : "");
		views.setTextViewText(R.id.WidgetTVRadName, (sRadName != null) ? sRadName : ctx.getString(R.string.touch_to_select_radio));
		views.setViewVisibility(R.id.WidgetImgSchedulePlay, bDisSPIcon ? View.VISIBLE : View.INVISIBLE);

		// 0 stopped, 1/2 connecting, 3 buffering, 4 playing, 5 paused, 6 play fail
		boolean bIdle = (nStatus == Player.PLAYSTATE_STOPPED || nStatus == Player.PLAYSTATE_PAUSED || nStatus == Player.PLAYSTATE_START_FAIL);
		int nTextSrcId = R.string.stopped;
		if (nStatus == Player.PLAYSTATE_URLPARSING || nStatus == Player.PLAYSTATE_CONNECTING)
		{
			nTextSrcId = R.string.connecting;
		}
		else if (nStatus == Player.PLAYSTATE_BUFFERING || nStatus == Player.PLAYSTATE_PLAYING)
		{
			// During the Schedule Play alarm sound the service passes the alarm_clock text as the name.
			nTextSrcId = (nStatus == Player.PLAYSTATE_PLAYING && ctx.getString(R.string.alarm_clock).equals(sRadName)) ? R.string.alarm_clock : R.string.playing;
		}
		else if (nStatus == Player.PLAYSTATE_START_FAIL)
		{
			nTextSrcId = R.string.play_fail;
		}
		if ((nStatus == Player.PLAYSTATE_BUFFERING || nStatus == Player.PLAYSTATE_PLAYING) && nPercent < 100)
		{
			views.setTextViewText(R.id.WidgetTVPlayStatus, ctx.getText(R.string.buffering) + "..." + nPercent + "%");
		}
		else
		{
			views.setTextViewText(R.id.WidgetTVPlayStatus, ctx.getText(nTextSrcId));
		}
		views.setImageViewResource(R.id.WidgetImgBtnPlayOrStop, bIdle ? R.drawable.custom_widget_btn_play : R.drawable.custom_widget_btn_stop);

		views.setOnClickPendingIntent(R.id.WidgetImgBtnPrev, getServicePendingIntent(ctx, "lormedor.player.INTENT_ACTION_PREV"));
		views.setOnClickPendingIntent(R.id.WidgetImgBtnNext, getServicePendingIntent(ctx, "lormedor.player.INTENT_ACTION_NEXT"));
		views.setOnClickPendingIntent(R.id.WidgetImgBtnPlayOrStop, getServicePendingIntent(ctx, bIdle ? "lormedor.player.INTENT_ACTION_PLAY" : "lormedor.player.INTENT_ACTION_STOP"));
		views.setOnClickPendingIntent(R.id.WidgetTop, PendingIntent.getActivity(ctx, 0, new Intent(ctx, PlayerLaunch.class), 0));

		return views;
	}

	/**
	 * Sends the views to every instance of the provider.
	 */
	static void pushViews(Context ctx, Class<?> cls, RemoteViews views)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(ctx, cls)), views);
	}

	private static PendingIntent getServicePendingIntent(Context ctx, String sAction)
	{
		Intent intent = new Intent(ctx, PlayerControlMusicService.class);
		intent.setAction(sAction);
		// The actions differ, so each button keeps its own PendingIntent.
		return PendingIntent.getService(ctx, 0, intent, 0);
	}
}
