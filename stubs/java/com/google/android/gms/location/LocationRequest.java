/*
 * Stand-in for Google Play Services (com.google.android.gms.location.LocationRequest): holds the
 * settings that the LocationClient stand-in hands to android.location.LocationManager.
 */
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	long interval = 60 * 60 * 1000;
	long fastestInterval = interval / 6;
	float smallestDisplacement = 0f;
	int priority = PRIORITY_BALANCED_POWER_ACCURACY;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		if (millis < 0) {
			throw new IllegalArgumentException("invalid interval: " + millis);
		}
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		if (millis < 0) {
			throw new IllegalArgumentException("invalid interval: " + millis);
		}
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		if (meters < 0) {
			throw new IllegalArgumentException("invalid displacement: " + meters);
		}
		smallestDisplacement = meters;
		return this;
	}

	/**
	 * Only these two priorities pass here; the Play Services class also accepts its low-power and
	 * no-power priorities, which throw in this stub.
	 */
	public LocationRequest setPriority(int priority) {
		if (priority != PRIORITY_HIGH_ACCURACY && priority != PRIORITY_BALANCED_POWER_ACCURACY) {
			throw new IllegalArgumentException("invalid quality: " + priority);
		}
		this.priority = priority;
		return this;
	}
}
