/*
 * Stand-in for Google Play Services (com.google.android.gms.location.LocationClient, the old fused
 * location API). It is built on android.location.LocationManager: connect() reports connected at
 * once, updates come from the GPS and network providers (the request's interval and displacement
 * apply; its priority is not used), and getLastLocation() gives the newest last-known fix of those
 * providers.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

	private final LocationManager locationManager;
	private final ConnectionCallbacks connectionCallbacks;
	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected = false;

	/**
	 * connectionFailedListener is ignored here, so onConnectionFailed never fires; the Play
	 * Services client reports failed connections through it.
	 */
	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
			OnConnectionFailedListener connectionFailedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.connectionCallbacks = connectionCallbacks;
	}

	public void connect() {
		if (!connected) {
			connected = true;
			connectionCallbacks.onConnected(null);
		}
	}

	public void disconnect() {
		for (android.location.LocationListener listener : listeners.values()) {
			locationManager.removeUpdates(listener);
		}
		listeners.clear();
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public Location getLastLocation() {
		checkConnected();
		Location result = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.getAllProviders().contains(provider)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (result == null || location.getTime() > result.getTime())) {
					result = location;
				}
			}
		}
		return result;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		checkConnected();
		removeLocationUpdates(listener);

		android.location.LocationListener systemListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		listeners.put(listener, systemListener);

		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.getAllProviders().contains(provider)) {
				// The request's fastestInterval is not passed on, while the fused API uses it to
				// cap how often updates arrive.
				locationManager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement,
						systemListener, Looper.getMainLooper());
			}
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener systemListener = listeners.remove(listener);
		if (systemListener != null) {
			locationManager.removeUpdates(systemListener);
		}
	}

	private void checkConnected() {
		if (!connected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
		}
	}
}
