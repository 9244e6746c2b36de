/*
 * Callbacks a location manager sends on connect, on each new fix, and on disconnect.
 */
package com.calritor.skytransceiver.location;

import android.location.Location;

public interface OnLocationListener {
	
	public void onLocationConnected();
	public void onLocationChanged(Location location);	
	public void onLocationDisconnected();
	
}
