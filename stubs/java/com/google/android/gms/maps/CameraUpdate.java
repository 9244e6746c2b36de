/*
 * Stand-in for Google Play Services Maps (com.google.android.gms.maps.CameraUpdate): a change of
 * the camera that the GoogleMap stand-in applies to its current position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	interface Change {
		CameraPosition apply(CameraPosition current);
	}

	final Change change;

	CameraUpdate(Change change) {
		this.change = change;
	}
}
