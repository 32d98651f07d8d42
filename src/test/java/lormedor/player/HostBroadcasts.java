package lormedor.player;

import android.content.Intent;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part: a device copies a broadcast's intent (through a parcel) when it is sent, while
 * Robolectric delivers the sender's own Intent object later. The service and the screens reuse one
 * Intent for their broadcasts, so each broadcast is sent here as the copy a device would deliver.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostBroadcasts extends ShadowContextImpl
{
	@Implementation
	protected void sendBroadcast(Intent intent)
	{
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		super.sendBroadcast(Intent.CREATOR.createFromParcel(parcel));
		parcel.recycle();
	}
}
