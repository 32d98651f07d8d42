/*
 * Stand-in for the licensing library's LicenseChecker, acting as a licence server that always
 * refuses: every check answers "not licensed". No key, setting or path makes it allow.
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	/** The server's response code for "not licensed". */
	private static final int NOT_LICENSED = 1;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.setLastVerifyResponse(NOT_LICENSED);
		callback.dontAllow();
	}

	public void onDestroy() {
	}
}
