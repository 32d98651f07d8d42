package lormedor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget side of the presets: both home-screen widgets over the real service, with two presets set. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
	private final Context mCtx = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager mWidgets = shadowOf(AppWidgetManager.getInstance(mCtx));

	@After
	public void end()
	{
		Catalogue.remove();
	}

	/** "number|name|status" as the widget shows them. */
	private String shows(int nWidgetId)
	{
		return text(nWidgetId, R.id.WidgetBtnNo) + "|" + text(nWidgetId, R.id.WidgetTVRadName) + "|" + text(nWidgetId, R.id.WidgetTVPlayStatus);
	}

	private String text(int nWidgetId, int nViewId)
	{
		return ((TextView)mWidgets.getViewFor(nWidgetId).findViewById(nViewId)).getText().toString();
	}

	private void click(int nWidgetId, int nViewId)
	{
		mWidgets.getViewFor(nWidgetId).findViewById(nViewId).performClick();
		Host.idle();
	}

	private boolean waitShows(String sShows, int... nWidgetIds) throws Exception
	{
		return Host.waitUntil(() -> {
			for (int nId : nWidgetIds)
				if (!shows(nId).equals(sShows))
					return false;
			return true;
		}, 10000);
	}

	@Test
	public void widgetsShowPresetsAndDriveTheService() throws Exception
	{
		Catalogue.install();
		int nWide = mWidgets.createWidget(PlayerWidget.class, R.layout.widget);
		int nSmall = mWidgets.createWidget(PlayerWidget4x1.class, R.layout.widget4x1);
		Host.idle();
		assertEquals("|Touch to select a station|Stopped", shows(nWide));
		assertEquals("|Touch to select a station|Stopped", shows(nSmall));

		// The app starts the service; the presets screen adds stations 1 and 2 through it.
		mCtx.startService(new Intent(mCtx, PlayerControlMusicService.class));
		Host.idle();
		IService service = Host.iService();
		assertTrue(service.addToWidgetPresets(-1, 1, null, null));
		assertTrue(service.addToWidgetPresets(-1, 2, null, null));
		String sOne = PlayerWidgetData.getPresetsEx(mCtx, 0).split("\t")[0];
		String sTwo = PlayerWidgetData.getPresetsEx(mCtx, 1).split("\t")[0];

		// next from the first preset plays the second; both widgets follow it to Playing
		click(nSmall, R.id.WidgetImgBtnNext);
		assertTrue(shows(nWide), waitShows("2|" + sTwo + "|Playing", nWide, nSmall));
		assertEquals("http://localhost/stream/2", service.getPlayPath());

		// prev steps back and plays the first
		click(nWide, R.id.WidgetImgBtnPrev);
		assertTrue(shows(nWide), waitShows("1|" + sOne + "|Playing", nWide, nSmall));

		// a widget added now asks the running service, which draws it as it is
		int nNew = mWidgets.createWidget(PlayerWidget4x1.class, R.layout.widget4x1);
		Host.idle();
		assertEquals("1|" + sOne + "|Playing", shows(nNew));

		// play/stop stops, and starts again
		click(nSmall, R.id.WidgetImgBtnPlayOrStop);
		assertTrue(shows(nWide), waitShows("1|" + sOne + "|Stopped", nWide, nSmall));
		assertEquals(0, service.getPlayStatus());
		click(nWide, R.id.WidgetImgBtnPlayOrStop);
		assertTrue(shows(nWide), waitShows("1|" + sOne + "|Playing", nWide, nSmall));
		service.stopMusic();
		Host.idle();
	}
}
