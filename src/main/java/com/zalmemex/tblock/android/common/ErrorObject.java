/*
 * Holds an error code and message pair; ApplLicenseAuthManager wraps one in a PoaException when a
 * license check fails, for example with code E0014.
 */
package com.zalmemex.tblock.android.common;

public class ErrorObject {
	public ErrorObject(String errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String errorCode;
	public String errorMessage;
}
