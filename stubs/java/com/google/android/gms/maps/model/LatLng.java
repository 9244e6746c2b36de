/*
 * Stand-in for Google Play Services Maps (com.google.android.gms.maps.model.LatLng).
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
		this.longitude = longitude;
	}
}
