package lormedor.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.TabHost;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's behaviour where Robolectric's own differs from a device (robolectric.properties
 * registers these): TabHost and its tabs run their real code, a tab's activity has its real
 * parent, telephony reports the call state to a new listener later, not inside listen(), a
 * broadcast's intent is copied (through a parcel) when it is sent, as a device does (the service and
 * the screens reuse one Intent for their broadcasts), and unbinding tells the service, not the
 * connection, which a device tells only when the service's process dies.
 */
public class HostShadows {

	@Implements(TabHost.class)
	public static class Tabs extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpec {
	}

	@Implements(Activity.class)
	public static class Parent extends ShadowActivity {
		@RealObject
		private Activity mActivity;

		@Implementation
		@Override
		protected Activity getParent() {
			try {
				// Activity's own field: an app's activity may declare a field of that name too
				Field parent = Activity.class.getDeclaredField("mParent");
				parent.setAccessible(true);
				return (Activity) parent.get(mActivity);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class Sandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	@Implements(TelephonyManager.class)
	public static class Telephony extends ShadowTelephonyManager {
		@Implementation
		@Override
		protected void listen(PhoneStateListener listener, int flags) {
			new Handler(Looper.getMainLooper()).post(() -> super.listen(listener, flags));
		}
	}

	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class Contexts extends ShadowContextImpl {
		@Implementation
		@Override
		protected void sendBroadcast(Intent intent) {
			Parcel parcel = Parcel.obtain();
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			super.sendBroadcast(Intent.CREATOR.createFromParcel(parcel));
			parcel.recycle();
		}

		@Implementation
		@Override
		protected void unbindService(ServiceConnection connection) {
			Host.unbound(connection);
		}
	}
}
