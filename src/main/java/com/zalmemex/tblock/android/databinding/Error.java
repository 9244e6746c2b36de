/*
 * Error entry of a response whose header flag isError equals "Y";
 * ApplLicenseAuthManager.handleResponse casts the first response item to this type in that case.
 */
package com.zalmemex.tblock.android.databinding;

public class Error {

	private String errorCode;

	private String errorMessage;

	private String errorTrace;

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getErrorTrace() {
		return errorTrace;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setErrorTrace(String errorTrace) {
		this.errorTrace = errorTrace;
	}
}
