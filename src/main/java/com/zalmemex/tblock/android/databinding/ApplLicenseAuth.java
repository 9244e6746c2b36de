/*
 * Carries the body of a license authorization request: the key type, the value checked against it,
 * the license key and the application name. LicenseAuthTask fills all four fields and adds the
 * object to a Request before it is marshalled through the ApplLicenseAuthBinder path.
 */
package com.zalmemex.tblock.android.databinding;

public class ApplLicenseAuth {
	private String applLicenseAuthKeyCode;

	private String authValue;

	private String licenseKey;

	private String applName;

	public String getApplLicenseAuthKeyCode() {
		return applLicenseAuthKeyCode;
	}

	public String getApplName() {
		return applName;
	}

	public String getAuthValue() {
		return authValue;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setApplLicenseAuthKeyCode(String applLicenseAuthKeyCode) {
		this.applLicenseAuthKeyCode = applLicenseAuthKeyCode;
	}

	public void setApplName(String applName) {
		this.applName = applName;
	}

	public void setAuthValue(String authValue) {
		this.authValue = authValue;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}
}
