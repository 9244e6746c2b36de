/*
 * Header of a message exchanged with the license service, with every field kept as a string.
 * LicenseAuthTask sets each field except isError on the outgoing request, leaving app version,
 * location and language as empty strings. On a reply, handleResponse treats isError equal to "Y",
 * ignoring case, as an error reply, and any other value, including null, as a result.
 */
package com.zalmemex.tblock.android.databinding.message;

public class Header {
	private String api;
	private String os;
	private String osVersion;
	private String appId;
	private String appVersion;
	private String deviceModelName;
	private String locationInfo;
	private String lang;
	private String isError;

	public String getApi() {
		return api;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getDeviceModelName() {
		return deviceModelName;
	}

	public String getIsError() {
		return isError;
	}

	public String getLang() {
		return lang;
	}

	public String getLocationInfo() {
		return locationInfo;
	}

	public String getOs() {
		return os;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setApi(String api) {
		this.api = api;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setDeviceModelName(String deviceModelName) {
		this.deviceModelName = deviceModelName;
	}

	public void setIsError(String isError) {
		this.isError = isError;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setLocationInfo(String locationInfo) {
		this.locationInfo = locationInfo;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
}
