package lormedor.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioTrack;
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
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's behaviour where Robolectric's own differs from a device (robolectric.properties
 * registers these): TabHost and its tabs run their real code, a tab's activity has its real
 * parent, telephony reports the call state to a new listener later, not inside listen(), a
 * broadcast's intent is copied (through a parcel) when it is sent, as a device does (the service and
 * the screens reuse one Intent for their broadcasts), unbinding tells the service, not the
 * connection, which a device tells only when the service's process dies, and a track's write
 * takes time for the sound it is given.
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
		protected void sendBroadcast(Intent intent, String sPermission) {
			Parcel parcel = Parcel.obtain();
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			super.sendBroadcast(Intent.CREATOR.createFromParcel(parcel), sPermission);
			parcel.recycle();
		}

		@Implementation
		@Override
		protected void unbindService(ServiceConnection connection) {
			Host.unbound(connection);
		}
	}

	/**
	 * A device's track takes a block's bytes as fast as it plays them, so a stream that comes in
	 * faster keeps the player's queue full; Robolectric's takes them at once, and the queue then
	 * keeps running empty, each time posting the player's 30-second stall check, which fires when a
	 * test moves the looper clock on. Here a write takes a tenth of the time its sound lasts: the
	 * queue stays full while a stream plays, and its ~11 seconds of sound still play out in about
	 * one when the stream ends.
	 */
	@Implements(AudioTrack.class)
	public static class Track extends ShadowAudioTrack {
		@RealObject
		private AudioTrack mTrack;

		@Implementation
		@Override
		protected int native_write_byte(byte[] data, int nOffset, int nSize, int nFormat, boolean bBlocking) {
			int nWritten = super.native_write_byte(data, nOffset, nSize, nFormat, bBlocking);
			try {
				Thread.sleep(nWritten * 100L / (mTrack.getSampleRate() * mTrack.getChannelCount() * 2));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return nWritten;
		}
	}
}
