/*
 * Stand-in for Google Play Services (com.google.android.gms.common.ConnectionResult), which can't
 * be had for this build. Only the members the app uses.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
