/*
 * Tracks the device position through the Play services fused location client and keeps the latest
 * fix in a cached field. create stores the context and listener and builds the client.
 * connectLocation rebuilds the request from the interval, displacement and priority fields and
 * starts the connection; onConnected then subscribes for updates when enabled and seeds the cache.
 * onLocationChanged refreshes the cache and forwards each fix to the listener, while
 * disconnecting, disconnection and a failed connection all clear it. Readers get the cached fix
 * only while the network or GPS provider is enabled.
 */
package com.calritor.skytransceiver.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.zalmemex.tblock.android.util.Logger;

/**
 * Fused Location Provider 를 사용하는 위치 매니저.
 */
public class LocationFusedManager implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

    /**
     * Default request interval in milliseconds: 50 * 1000 = 50000, i.e. 50 seconds. The
     * fastest-interval default below uses the same value.
     */
    public static final int FUSED_UPDATE_TIME = 50 * 1000;
    public static final int FUSED_UPDATE_TIME_FAST = 50 * 1000;
    /**
     * Default smallest displacement, in meters, before an update is delivered.
     */
    public static final int FUSED_UPDATE_DISTANCE = 10;

    /**
     * Shared instance handed out by getInstance; the constructor is public, so callers can also
     * make separate instances.
     */
    private static LocationFusedManager instance = null;
    private LocationManager locationManager;
    private Context context;
    private OnLocationListener listener;
    /**
     * Cache of the latest fix, filled by onConnected, onLocationChanged and getCurrentLocation,
     * and cleared on disconnect, on disconnection or on a failed connection.
     */
    private Location lastLocation;
    private LocationClient locationClient;
    private LocationRequest locationRequest;
    /**
     * When false, onConnected reads the last known fix but registers no update subscription.
     */
    private boolean useLocationUpdates;
    /**
     * Settings read by buildLocationRequest; changing them affects only requests built afterwards.
     */
    private long interval = FUSED_UPDATE_TIME;
    private long fastestInterval = FUSED_UPDATE_TIME_FAST;
    private long displacement = FUSED_UPDATE_DISTANCE;
    private int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationFusedManager() {
        this.useLocationUpdates = true;
    }

    /**
     * Builds a fresh request from the four settings fields on each connectLocation, so the latest
     * setter values are picked up, but a request already registered with a connected client keeps
     * its old values.
     */
    private void buildLocationRequest() {
        this.locationRequest = LocationRequest.create();
        this.locationRequest.setInterval(this.interval);
        this.locationRequest.setFastestInterval(this.fastestInterval);
        this.locationRequest.setSmallestDisplacement(this.displacement);
        this.locationRequest.setPriority(this.priority);
    }

    public static LocationFusedManager getInstance() {
        if (instance == null) {
            instance = new LocationFusedManager();
        }
        return instance;
    }

    /**
     * 위치기반 추적을 시작한다.
     */
    public void connectLocation() {
        Logger.debug(this.getClass().getSimpleName(), "connectLocation");
        try {
            if (this.locationManager == null) {
                // Needs the context from create; without it this call throws, and the catch below
                // only logs, so tracking stays off.
                this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            }

            if (this.locationClient == null) {
                this.locationClient = new LocationClient(this.context, this, this);
            }

            // The request is rebuilt even when the client is already connected, but it is
            // registered only in onConnected, so new settings take effect only after a disconnect
            // and reconnect.
            buildLocationRequest();
            if (this.locationClient.isConnected() == false) {
                // Connecting is asynchronous; the request is registered later, in onConnected.
                this.locationClient.connect();
            }

        } catch (Exception ex) {
            Logger.error(this.getClass().getSimpleName(), "connectLocation Exception", ex);
        }
    }

    /**
     * 현재 위치정보 추적도구인 LocationFusedManager 를 Create 한다.
     *
     * @param context
     * @param listener
     */
    public void create(Context context, OnLocationListener listener) {
        this.context = context;
        this.listener = listener;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // Replaces any earlier client without disconnecting it; connectLocation reuses this client
        // instead of building its own.
        this.locationClient = new LocationClient(context, this, this);
    }

    /**
     * 위치기반 추적을 중지한다.
     */
    public void disconnectLocation() {
        Logger.debug(this.getClass().getSimpleName(), "disconnectLocation");
        if (this.locationClient != null && this.locationClient.isConnected()) {
            Logger.debug(this.getClass().getSimpleName(), "disconnectLocation isConnected.. removeLocationUpdates");
            // Updates are removed while the client is still connected, then the connection is
            // closed.
            this.locationClient.removeLocationUpdates(this);
            this.locationClient.disconnect();
        }
        // Cleared even when no client was connected, so the next read fetches from the client
        // again.
        this.lastLocation = null;
    }

    public Location getCurrentLocation() {
        Location result = null;
        try {
            // With both the network and GPS providers off, null is returned even when a fix is
            // cached.
            if (isLocationServiceEnabled() == false) {
                Logger.debug(this.getClass().getSimpleName(), "getCurrentLocation isLocationServiceEnabled = false");
            } else {
                // Falls back to the client's last known fix only when nothing is cached and the
                // client is connected; the fetched fix is then kept in the cache.
                if (this.lastLocation == null && this.locationClient != null && this.locationClient.isConnected()) {
                    this.lastLocation = this.locationClient.getLastLocation();
                }
                result = this.lastLocation;
            }
        } catch (Exception ex) {
            Logger.error(this.getClass().getSimpleName(), "getCurrentLocation Exception", ex);
        }
        return result;
    }

    public double[] getCurrentLocationInArray() {
        // Also stores the result back into the cache; returns {latitude, longitude}, or null when
        // there is no fix.
        this.lastLocation = getCurrentLocation();
        if (this.lastLocation != null) {
            double[] result = new double[2];
            result[0] = this.lastLocation.getLatitude();
            result[1] = this.lastLocation.getLongitude();
            return result;
        }
        return null;
    }

    public String getCurrentLocationString() {
    	return getCurrentLocationString(",");
    }
    
    public String getCurrentLocationString(String seperator) {
        this.lastLocation = getCurrentLocation();
        if (this.lastLocation != null) {
            // Example: latitude 37.5 and longitude 127.0 with separator "," give "37.5,127.0"; no
            // fix gives an empty string.
            return Double.toString(this.lastLocation.getLatitude()) + seperator + Double.toString(this.lastLocation.getLongitude());
        }
        return "";
    }

    public long getDisplacement() {
        return this.displacement;
    }

    public long getFastestInterval() {
        return this.fastestInterval;
    }

    public long getInterval() {
        return this.interval;
    }

    /**
     * Bypasses both the cache and the provider check and asks the client directly; null when the
     * client is not connected or the call throws.
     */
    public Location getLastLocation() {
        Location result = null;
        try {
            if (this.locationClient != null && this.locationClient.isConnected()) {
                result = this.locationClient.getLastLocation();
            }
        } catch (Exception ex) {
            Logger.error(this.getClass().getSimpleName(), "getLastLocation Exception", ex);
        }
        return result;
    }

    public int getPriority() {
        return this.priority;
    }

    /**
     * 현재 단말이 위치정보를 추적하고 있는지 상태값을 반환한다.
     *
     * @return 위치정보 추적여부
     */
    public boolean isConnectedLocation() {
        return this.locationClient != null && this.locationClient.isConnected();
    }
    
    public boolean isGPSServiceEnable() {
    	if (this.locationManager != null) {
    		return this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	} else {
    		return false;
    	}
    }
    
    public boolean isNetworkServiceEnable() {
    	if (this.locationManager != null) {
    		return this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	} else {
    		return false;
    	}
    }

    public boolean isLocationServiceEnabled() {
        if (this.locationManager != null) {
            boolean isNetworkProviderEnable = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // GPS is queried only when the network provider is off. Both checks give false until
            // create or connectLocation has fetched the manager.
            return isNetworkProviderEnable || this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            return false;
        }
    }

    public boolean isSupportedFusedLocation(Context context) {
        // True only for SUCCESS; any other status, such as missing or outdated Play services,
        // gives false.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * 위치정보가 변동되었을 떄 업데이트 여부를 반환한다.
     *
     * @return 사용여부
     */
    public boolean isUseLocationUpdates() {
        return this.useLocationUpdates;
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        Logger.debug(this.getClass().getSimpleName(), "onConnected");
        if (this.locationClient != null && this.locationClient.isConnected()) {
            if (this.useLocationUpdates) {
                // Registers with the request built by the latest connectLocation; this object
                // receives the updates in onLocationChanged.
                this.locationClient.requestLocationUpdates(this.locationRequest, this);
            }
            // Seeds the cache so readers have a position before the first update arrives; the
            // listener is told only after this.
            this.lastLocation = this.locationClient.getLastLocation();            
            if (this.listener != null) {
                this.listener.onLocationConnected();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.debug(this.getClass().getSimpleName(), "onConnectionFailed");
        // Only the cache is cleared; the listener gets no callback on failure.
        this.lastLocation = null;
    }

    @Override
    public void onDisconnected() {
        Logger.debug(this.getClass().getSimpleName(), "onDisconnected");
        this.lastLocation = null;

        if (this.listener != null) {
            this.listener.onLocationDisconnected();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.debug(this.getClass().getSimpleName(), "onLocationChanged. location=" + location);
        // Every fix replaces the cache with no quality check before it goes to the listener.
        this.lastLocation = location;

        if (this.listener != null) {
            this.listener.onLocationChanged(this.lastLocation);
        }
    }

    /**
     * 위도,경도 의 변동 최소거리를 할당한다.
     *
     * @param displacement 변동시 최소거리 (미터단위)
     */
    public void setDisplacement(long displacement) {
        // Zero means updates are not filtered by distance.
        this.displacement = displacement;
    }

    /**
     * 위치정보 추적 최소 주기를 할당한다.
     *
     * @param fastestInterval 추적 최소 주기
     */
    public void setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
    }

    /**
     * 위치정보 추적 주기를 할당한다.
     *
     * @param interval 추적 주기
     */
    public void setInterval(long interval) {
        // Milliseconds, as passed to LocationRequest.setInterval.
        this.interval = interval;
    }

    /**
     * 위치정보 추적 정확도를 할당한다.
     * <p/>
     * - PRIORITY_HIGH_ACCURACY : 정밀 추적 (가장 높은 정밀도로 위치를 추적한다.)
     * - PRIORITY_BALANCED_POWER_ACCURACY : 밸런스 추적 (가장 낮은 전류 소모로,정밀도는 떨어질수 있다.)
     *
     * @param priority 추적 정밀도
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * 위치정보가 변동되었을 떄 업데이트 사용여부를 할당한다.
     *
     * @param useLocationUpdates
     */
    public void setUseLocationUpdates(boolean useLocationUpdates) {
        this.useLocationUpdates = useLocationUpdates;
    }
}
