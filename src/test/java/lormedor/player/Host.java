package lormedor.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * The host's part under Robolectric, which stands in for the device: it creates the real
 * PlayerControlMusicService when the app starts or binds it and hands it every started intent,
 * runs the main looper (with the clock moving as real time passes), reports the storage the
 * code asks about, and reads what a screen shows.
 */
public final class Host {

	/** Thrown in place of System.exit, once trapExit() is on. */
	public static final class Exit extends SecurityException {
	}

	private static ServiceController<PlayerControlMusicService> sService;
	private static int snStartId;
	private static IBinder sBinder;
	private static final Map<ServiceConnection, Intent> sBindings = new HashMap<>();
	public static boolean sbExited;

	private Host() {
	}

	/** Sets up the device for one test: SD card and data folder present, mounted with free space, the replacement servers up. */
	public static void start() throws Exception {
		sService = null;
		sbExited = false;
		// A device has the SD card and the app's data folder; the app makes only its own folders in them.
		for (String sDir : new String[] {"/sdcard", "/data/data/lormedor.player"})
			new File(sDir).mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (File dir : new File[] {Environment.getExternalStorageDirectory(), Environment.getDataDirectory()})
			ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
		StubServer.start();
		sBindings.clear();
		// The app binds with implicit intents; the host answers every bind with the service's binder,
		// creating the service first when the app has not started it yet.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), PlayerControlMusicService.class), new Binder() {
					@Override
					public IInterface queryLocalInterface(String descriptor) {
						deliverServiceIntents();
						return sBinder.queryLocalInterface(descriptor);
					}
				});
	}

	/** The real service, or null while the app has not started or bound it. */
	public static PlayerControlMusicService service() {
		return (sService != null) ? sService.get() : null;
	}

	/** The service's IService as a bound screen holds it, without binding anew (onBind marks a screen as bound). */
	public static IService iService() {
		return ReflectionHelpers.getField(sService.get(), "mBinder");
	}

	/** Makes System.exit throw Exit (caught by idle(), which sets sbExited) instead of ending the JVM. */
	public static void trapExit() {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit();
			}
		});
	}

	public static void untrapExit() {
		System.setSecurityManager(null);
	}

	/** Runs the main looper until it is idle, handing each started or bound service intent to the service first. */
	public static void idle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		try {
			while (true) {
				deliverServiceIntents();
				if (looper.isIdle())
					break;
				looper.runOneTask();
			}
		} catch (Exit e) {
			sbExited = true;
		}
	}

	/** Idles and lets real and looper time pass until the condition holds; false after ms milliseconds. */
	public static boolean waitUntil(BooleanSupplier condition, long ms) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > lEnd)
				return false;
			Thread.sleep(10);
			try {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			} catch (Exit e) {
				sbExited = true;
			}
		}
	}

	private static void deliverServiceIntents() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			if (sService == null)
				sService = Robolectric.buildService(PlayerControlMusicService.class, intent).create();
			if (intent.getAction() != null && intent.getAction().startsWith("lormedor.player.CUSTOM_")) {
				sBinder = sService.get().onBind(intent);
				for (ServiceConnection connection : app.getBoundServiceConnections())
					if (!sBindings.containsKey(connection))
						sBindings.put(connection, intent);
			}
			sService.withIntent(intent).startCommand(0, ++snStartId);
		}
	}

	/** The app unbinds a connection: the service hears of it as on a device. */
	static void unbound(ServiceConnection connection) {
		if (sBindings.containsKey(connection))
			sService.get().onUnbind(sBindings.remove(connection));
	}

	/** Runs a user's action, then idles; an exit ends it as in idle(). */
	public static void act(Runnable action) {
		try {
			action.run();
		} catch (Exit e) {
			sbExited = true;
		}
		idle();
	}

	/** Launches an activity as the launcher would and idles. */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return controller.get();
	}

	/** Launches the activity that the app (from, or any of its activities) started last, or returns null when none. */
	public static Activity follow(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null)
			return null;
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return launch(cls, intent);
	}

	/** The visible texts of the activity and of every dialog it or its tabs show, one line each. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		texts(activity.getWindow().getDecorView(), sb);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.getOwnerActivity() != null
					&& (dialog.getOwnerActivity() == activity || dialog.getOwnerActivity().getParent() == activity)) {
				sb.append("[dialog]\n");
				texts(dialog.getWindow().getDecorView(), sb);
			}
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), sb);
	}
}
