/*
 * Stand-in for the licensing library's ServerManagedPolicy. The stand-in licence server always
 * refuses, so the last response is always NOT_LICENSED.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}

	@Override
	public LicenseResponse getLastResponse() {
		return LicenseResponse.NOT_LICENSED;
	}
}
