/*
 * Stand-in for Google Play Services (com.google.android.gms.common.GooglePlayServicesUtil). The
 * location stand-ins are built on android.location.LocationManager, so "Play Services" are
 * available whenever the device has a location service.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return context.getSystemService(Context.LOCATION_SERVICE) != null
				? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
	}
}
