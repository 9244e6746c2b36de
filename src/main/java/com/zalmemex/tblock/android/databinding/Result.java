/*
 * Success entry of a response; handleResponse compares its code with RC00001, ignoring case, to
 * decide authorization.
 */
package com.zalmemex.tblock.android.databinding;

public class Result {

	private String code;

	private String message;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
