/*
 * Stand-in for the licensing library's Policy (that library is not served by any registry).
 * Only what PlayerLicenseCheck uses.
 */
package com.android.vending.licensing;

public interface Policy {

	enum LicenseResponse {
		LICENSED, NOT_LICENSED, RETRY
	}

	LicenseResponse getLastResponse();
}
