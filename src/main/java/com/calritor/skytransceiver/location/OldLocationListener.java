/*
 * Receives fixes for LocationOldManager and keeps only the better ones. Each fix is checked by
 * isBetterLocation against the manager's current fix. An accepted fix replaces it, refreshes the
 * address and goes to the manager's listener. Provider enable, disable and status events are only
 * logged.
 */
package com.calritor.skytransceiver.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.zalmemex.tblock.android.util.Logger;

class OldLocationListener implements LocationListener {

	final LocationOldManager oldManager;

	OldLocationListener(LocationOldManager module) {
		oldManager = module;
	}

	public void onLocationChanged(Location location) {
	    // Determine whether one Location reading is better than the current Location fix
	    if ( oldManager.isBetterLocation(location, oldManager.currentLocation) ) {
	    	oldManager.currentLocation = location;
	    	oldManager.updateAddress();
	    	if(oldManager.listener != null ) oldManager.listener.onLocationChanged(oldManager.currentLocation);
	    }
	    // Logs the kept fix, which is unchanged when the new one was rejected.
	    Logger.debug(LocationOldManager.class.getSimpleName(), "onLocationChanged currentLocation=" + oldManager.currentLocation);
	}
	public void onProviderDisabled(String provider) {
		Logger.debug(LocationOldManager.class.getSimpleName(), "onProviderDisabled provider=" + provider);
	}
	public void onProviderEnabled(String provider) {
		Logger.debug(LocationOldManager.class.getSimpleName(), "onProviderEnabled provider=" + provider);
	}
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Logger.debug(LocationOldManager.class.getSimpleName(), "onStatusChanged provider=" + provider + ", status=" + status);
	}

}
