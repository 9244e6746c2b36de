/*
 * Stand-in for Google Play Services (com.google.android.gms.common.GooglePlayServicesClient):
 * the connection callbacks of the old LocationClient API.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
