/*
 * Stand-in for Google Play Services Maps (com.google.android.gms.maps.UiSettings): keeps the
 * switches the app sets.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	boolean myLocationButtonEnabled = true;
	boolean compassEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}
}
