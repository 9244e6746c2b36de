/*
 * Stand-in for Google Play Services Maps (com.google.android.gms.maps.CameraUpdateFactory).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate(new CameraUpdate.Change() {
			public CameraPosition apply(CameraPosition c) {
				return new CameraPosition(latLng, c.zoom, c.tilt, c.bearing);
			}
		});
	}

	public static CameraUpdate zoomIn() {
		return new CameraUpdate(new CameraUpdate.Change() {
			public CameraPosition apply(CameraPosition c) {
				return new CameraPosition(c.target, c.zoom + 1, c.tilt, c.bearing);
			}
		});
	}

	/**
	 * The zoom is kept exactly as given, with no clamp to the map's zoom range as Maps applies.
	 */
	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate(new CameraUpdate.Change() {
			public CameraPosition apply(CameraPosition c) {
				return new CameraPosition(c.target, zoom, c.tilt, c.bearing);
			}
		});
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate(new CameraUpdate.Change() {
			public CameraPosition apply(CameraPosition c) {
				return position;
			}
		});
	}
}
