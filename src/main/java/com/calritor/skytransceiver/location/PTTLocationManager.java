/*
 * Front for the app's location use, wrapping one privately created LocationFusedManager and acting
 * as its listener. create passes the context to the fused manager only when Play services are
 * available, and otherwise shows a toast. connectLocation reconfigures and restarts tracking from
 * the PlayerService flags and the keep-alive time. Reads go through getCurrentLocation, which
 * starts tracking on demand, logs each result and yields nothing while the GPS flag is off. The
 * connection and fix callbacks are only logged.
 */
package com.calritor.skytransceiver.location;

import android.content.Context;
import android.location.Location;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationRequest;
import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.FileLogger;

public class PTTLocationManager implements OnLocationListener {

	private Context context;
	private LocationFusedManager fusedManager;

	public static PTTLocationManager instance = null;

	/**
	 * Uses its own fused manager, not LocationFusedManager.getInstance.
	 */
	private PTTLocationManager() {
		this.fusedManager = new LocationFusedManager();
	}

	public static PTTLocationManager getInstance() {
		if (null == instance) {
			instance = new PTTLocationManager();
		}
		return instance;
	}

	public static boolean isSupportedFusedLocation(Context context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	/**
	 * 위치기반 추적을 시작한다.
	 */
	public void connectLocation() {
		Logger.debug(this.getClass().getSimpleName(),
				"connectLocation isGpsOn=" + PlayerService.isGpsOn
						+ ", bLocationHighAccuracy="
						+ PlayerService.bLocationHighAccuracy);
		if (PlayerService.isGpsOn) {
			// Disconnects first because a connected client keeps its already registered request;
			// reconnecting registers the new settings.
			if (this.fusedManager.isConnectedLocation()) {
				Logger.debug(this.getClass().getSimpleName(),
						"connectLocation isConnectedLocation is true");
				this.fusedManager.disconnectLocation();
			}

			int keepAliveTime = PTTContextManager.getInstance()
					.getKeepAliveTime();
			// The keep-alive time is treated as seconds and truncated to int. Example: 65 gives
			// (65 - 5) * 0.85 = 51, so updates come every 51000 ms.
			int interval = (int) ((keepAliveTime - 5) * 0.85);
			Logger.debug(this.getClass().getSimpleName(),
					"connectLocation keepAliveTime=" + keepAliveTime
							+ ", interval=" + interval);
			// Both branches set the same interval, fastest interval, zero displacement and update
			// flag; only the priority differs.
			if (PlayerService.bLocationHighAccuracy) {
				this.fusedManager
						.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				this.fusedManager.setInterval(interval * 1000);
				this.fusedManager.setFastestInterval(interval * 1000);
				this.fusedManager
						.setDisplacement(0L);
				this.fusedManager.setUseLocationUpdates(true);
			} else {
				this.fusedManager
						.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
				this.fusedManager.setInterval(interval * 1000);
				this.fusedManager.setFastestInterval(interval * 1000);
				this.fusedManager
						.setDisplacement(0L);
				this.fusedManager.setUseLocationUpdates(true);
			}

			this.fusedManager.connectLocation();
		}
	}

	public void create(Context context) {
		this.context = context;
		FileLogger.write("Location", "create",
				"supported=" + isSupportedFusedLocation(context));
		if (isSupportedFusedLocation(context)) {
			// Without Play services the fused manager never gets a context or listener, so its
			// later connect attempts fail inside its own catch and only log.
			this.fusedManager.create(context, this);
		} else {
			showToast(R.string.location_off_false, Toast.LENGTH_LONG);
		}
	}

	/**
	 * 위치기반 추적을 중지한다.
	 */
	public void disconnectLocation() {
		this.fusedManager.disconnectLocation();
	}

	/**
	 * 주어진 위, 경도 좌표와 현재 위치간 거리를 리턴한다. 단위 : 미터
	 *
	 * @param latitude
	 * @param longitude
	 * @return
	 */
	public float getCurrentDistanceBetween(double latitude, double longitude) {
		float result = 0f;
		double[] locationDouble = this.getCurrentLocationInArray();
		if (locationDouble != null && locationDouble.length > 1) {
			float[] distance = new float[2];
			Location.distanceBetween(latitude, longitude, locationDouble[0],
					locationDouble[1], distance);
			// Distance in meters; it is also 0 when there is no fix. The two-element array leaves
			// room for the bearing that distanceBetween writes at index 1.
			result = distance[0];
		}
		return result;
	}

	public Location getCurrentLocation() {
		Location result = null;
		if (PlayerService.isGpsOn) {
			if (this.fusedManager.isLocationServiceEnabled()) {
				if (this.fusedManager.isConnectedLocation() == false) {
					Logger.debug(this.getClass()
							.getSimpleName(),
							"getCurrentLocation isLocationServiceEnabled is true, isConnectedLocation is false");
					// Connecting is asynchronous, so the fix read just below may still be null on
					// this call.
					connectLocation();
				}
			}
			result = this.fusedManager.getCurrentLocation();
		}

		if (null != result) {
			// Each read goes to the file log with the flags, service state and connection state,
			// plus provider, coordinates and accuracy when a fix exists.
			FileLogger.write("Location", "get", PlayerService.isGpsOn + "",
					PlayerService.bLocationHighAccuracy + "",
					fusedManager.isLocationServiceEnabled() + "",
					fusedManager.isConnectedLocation() + "",
					result.getProvider(), result.getLatitude() + "",
					result.getLongitude() + "", result.getAccuracy() + "");
		} else {
			FileLogger.write("Location", "get", PlayerService.isGpsOn + "",
					PlayerService.bLocationHighAccuracy + "",
					fusedManager.isLocationServiceEnabled() + "",
					fusedManager.isConnectedLocation() + "", "null");
		}

		return result;
	}

	public double[] getCurrentLocationInArray() {
		Location currentLocation = getCurrentLocation();
		double result[] = null;
		if (currentLocation != null) {
			result = new double[2];
			result[0] = currentLocation.getLatitude();
			result[1] = currentLocation.getLongitude();
		}
		return result;
	}

	public String getCurrentLocationString() {
		return getCurrentLocationString(",");
	}

	/**
	 * 현재 위치정보를 스트링으로 반환한다.
	 *
	 * @return
	 */
	public String getCurrentLocationString(String seperator) {
		Location currentLocation = getCurrentLocation();
		// The result is an empty string, not null, when there is no fix or the GPS flag is off.
		String result = "";
		if (currentLocation != null) {
			result = Double.toString(currentLocation.getLatitude()) + seperator
					+ Double.toString(currentLocation.getLongitude());
		}
		return result;
	}

	@Override
	public void onLocationChanged(Location location) {
		Logger.debug(this.getClass().getSimpleName(), "onLocationChanged location=" + location );
		if (null != location) {
			FileLogger.write("Location", "Changed", location.getProvider(), location.getLatitude() + "", location.getLongitude() + "", location.getAccuracy() + "");
		} else {
			FileLogger.write("Location", "Changed", "null");
		}
	}

	@Override
	public void onLocationConnected() {
		Logger.debug(this.getClass().getSimpleName(), "onLocationConnected");
		FileLogger.write("Location", "Connected");
	}

	@Override
	public void onLocationDisconnected() {
		Logger.debug(this.getClass().getSimpleName(), "onLocationDisconnected");
		FileLogger.write("Location", "Disconnected");
	}

	public void showToast(int resId, int duration) {
		// Does nothing until create has set the context.
		if (this.context != null) {
			showToast(this.context.getString(resId), duration);
		}
	}

	public void showToast(String text, int duration) {
		Toast toast = Toast.makeText(this.context, text, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
