/*
 * Runs an Android licensing check and reports its outcome to one registered listener through a
 * Handler. licensing() builds a fresh ServerManagedPolicy and LicenseChecker and starts
 * checkAccess. The inner callback then updates the shared flags and posts a message with what 16,
 * which the Handler turns into onLicenseCheckComplete. Because the Handler is created with no
 * explicit Looper, it belongs to the thread that constructed this object, so the listener runs
 * there whichever thread the callback arrives on. Set the listener before calling licensing() or
 * the result is dropped, and call onDestroy() to release the checker.
 */
package lormedor.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ServerManagedPolicy;

import lormedor.player.common.PlayerNetwork;

public class PlayerLicenseCheck {

	private Context mContext = null;
	private MyLicenseCheckerCallback mLicenseCheckerCallback = null;
	private LicenseChecker mChecker = null;
	private ServerManagedPolicy mServerManagedPolicy = null;
	/**
	 * True while a check is in flight, so licensing() ignores repeated calls until one of the
	 * callbacks clears it.
	 */
	private boolean mbLicensing = false;
	/**
	 * Set to true only by allow(); the other callbacks and onDestroy() reset it to false.
	 */
	private boolean    mbLVLPassed = false;
	public interface OnLicenseCheckListener
	{
		void onLicenseCheckComplete(int nMsgId, int nResult, int nStatus);
	}

	PlayerLicenseCheck(Context ctx)
	{
		mContext = ctx;
	}

	public boolean getLVLPassed(){
		return mbLVLPassed;
	}

	public int getLastVerifyResponse(){
		// -1 means no check has been started yet; otherwise this is the code last passed to
		// setLastVerifyResponse, which starts at 0.
		return (mLicenseCheckerCallback != null) ? mLicenseCheckerCallback.getLastVerifyResponse() : -1;
	}

	public void onDestroy(){
		if(mChecker != null){
			mChecker.onDestroy();
			mChecker = null;
		}
		mbLVLPassed = false;
	}
	private void doCheck()
	{
		mChecker.checkAccess(mLicenseCheckerCallback);
	}
	public void licensing()
	{
		if (mbLicensing == false) {
			// A checker left over from an earlier, finished check is released before a new one
			// replaces it.
			if(mChecker != null){
				onDestroy();
			}
			mbLicensing = true;
			String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			mLicenseCheckerCallback = new MyLicenseCheckerCallback();
			mServerManagedPolicy = new ServerManagedPolicy(mContext,
					new AESObfuscator(SALT, mContext.getPackageName(), deviceId));
			mChecker = new LicenseChecker(mContext, mServerManagedPolicy, BASE64_PUBLIC_KEY);
			doCheck();
		}
	}

	private Handler            mHandler = new Handler(){
		@Override
		public void handleMessage(Message m){
			// Only what 16 is handled. arg1 is 0 for allow, 1 for dontAllow and 2 for
			// applicationError, and arg2 carries the retry flag or the error ordinal.
			switch(m.what){
			case 16:
				if(mOnLicenseCheckListener != null){
					mOnLicenseCheckListener.onLicenseCheckComplete(m.what, m.arg1, m.arg2);
				}
				break;
			default:
				super.handleMessage(m);
			break;
			}
		}
	};

	private OnLicenseCheckListener   mOnLicenseCheckListener;
	public void 	setOnLicenseCheckListener(OnLicenseCheckListener lis)
	{
		mOnLicenseCheckListener = lis;
	}

	private class MyLicenseCheckerCallback implements LicenseCheckerCallback
	{
		private int		mnLastVerifyResponseCode = 0;
		@Override
		public void allow() {
			mbLicensing = false;
			mbLVLPassed = true;
			Message m = mHandler.obtainMessage(16, 0, 0);
			mHandler.sendMessage(m);
		}

		@Override
		public void dontAllow() {
			mbLicensing = false;
			mbLVLPassed = false;

			// Retry is allowed when offline or when the server asked for a retry
			boolean    bAllowRetry = PlayerNetwork.isNetworkAvailable(mContext) && ((mServerManagedPolicy == null) || (mServerManagedPolicy.getLastResponse() != Policy.LicenseResponse.RETRY)) ? false : true;
			if(mnLastVerifyResponseCode != 4){
			}
			// For example, with the network up and a last policy response of LICENSED or
			// NOT_LICENSED, arg2 is 0.
			Message m = mHandler.obtainMessage(16, 1, bAllowRetry ? 1 : 0);
			mHandler.sendMessage(m);
		}

		@Override
		public void applicationError(ApplicationErrorCode errorCode) {
			mbLicensing = false;
			mbLVLPassed = false;
			// The error code is sent as its enum ordinal, and the listener can map it back through
			// ApplicationErrorCode.values().
			Message m = mHandler.obtainMessage(16, 2, errorCode.ordinal());
			mHandler.sendMessage(m);
		}

		@Override
		public void setLastVerifyResponse(int nVerifyResponseCode) {
			mnLastVerifyResponseCode = nVerifyResponseCode;
		}

		public int getLastVerifyResponse() {
			return mnLastVerifyResponseCode;
		}
	}

	// Generate 20 random bytes, and put them here.
	private static final byte[] SALT = new byte[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
}
