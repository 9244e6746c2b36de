/*
 * Tracks position through the platform LocationManager using the GPS and network providers, and
 * reverse-geocodes the current fix into a short address. create stores the context and listener
 * and makes the Geocoder. registerLocation then fetches the manager, seeds currentLocation and
 * currentAddress from the best enabled provider's last known fix, and subscribes to both providers
 * on the main looper. Incoming fixes go through OldLocationListener, which writes package-visible
 * fields here and calls updateAddress. unRegisterLocation removes the subscription, and the
 * connected flag follows only these two calls.
 */
package com.calritor.skytransceiver.location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.zalmemex.tblock.android.util.Logger;

import java.util.List;
import java.util.Locale;

public class LocationOldManager {
	
	/**
	 * Both providers request updates every 50 * 1000 = 50000 ms and after at least 10 m of
	 * movement.
	 */
	public static final int GPS_UPDATE_TIME = 50 * 1000;
	public static final int GPS_UPDATE_DISTANCE = 10;
	public static final int NETWORK_UPDATE_TIME = 50 * 1000;
	public static final int NETWORK_UPDATE_DISTANCE = 10;
	
	private static LocationOldManager instance = null; 
	
	/**
	 * These fields are package-private so OldLocationListener can read and replace currentLocation
	 * and use the listener.
	 */
	Context context;
	LocationManager locationManager = null;
	Location currentLocation = null;
	Address currentAddress = null;
	Geocoder geocoder = null;
	Locale locale = null;
	OnLocationListener listener;
	boolean connected = false;
	
	/**
	 * One listener object serves both providers, so a single removeUpdates call with it stops both
	 * subscriptions.
	 */
	LocationListener locationListener = new OldLocationListener(this);
	
	public LocationOldManager(){
		
	}
	
	/**
	 * 주어진 위,경도를 통해 주소를 검색한다.
	 * @param latitude
	 * @param longitude
	 * @return
	 */
	private Address getAddressFromLocation(double latitude, double longitude){
		Address result = null;
		try{
			if(geocoder != null ){
				Logger.debug(this.getClass().getSimpleName(),"getAddressFromLocation geoCoder.isPresent()=" + (Geocoder.isPresent()) + ", latitude=" + latitude + ", longitude=" + longitude);
				// Asks for at most one result. The method returns null when there is no geocoder,
				// when the list is empty, or on any exception.
				List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
				if(addresses.size() > 0){
					return addresses.get(0);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 주어진 주소정보를 formatting 한다.
	 * @param address
	 * @return
	 */
	private String formatAddress(Address address){
		StringBuffer addressBuffer = new StringBuffer();
		if(address!=null){
			try{
				// Parts are joined only when the first address line exists; otherwise the result
				// is empty. Example: admin area A, no locality, sub-locality C and thoroughfare D
				// give "A C D " with a trailing space.
				if( address.getAddressLine(0) != null ){
					if(address.getAdminArea() != null){
						addressBuffer.append(address.getAdminArea());
						addressBuffer.append(" ");
					}
					if(address.getLocality() != null){
						addressBuffer.append(address.getLocality());
						addressBuffer.append(" ");
					}
					if(address.getSubLocality() != null){
						addressBuffer.append(address.getSubLocality());
						addressBuffer.append(" ");
					}
					if(address.getThoroughfare() != null){
						addressBuffer.append(address.getThoroughfare());
						addressBuffer.append(" ");
					}
					Logger.debug(this.getClass().getSimpleName(),"getAddressString address=" + address);
					Logger.debug(this.getClass().getSimpleName(),"getAddressString addressBuffer=" + addressBuffer);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return addressBuffer.toString();
	}
	
	/* 위치 추적 시작 */
	private void startLocationUpdates(){
		Logger.debug(this.getClass().getSimpleName(), "startLoationUpdate");
		if(locationManager != null ){
			// Both providers feed the same listener on the main looper, so GPS and network fixes
			// compete in isBetterLocation.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_UPDATE_TIME, GPS_UPDATE_DISTANCE, this.locationListener  , Looper.getMainLooper());
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, NETWORK_UPDATE_TIME, NETWORK_UPDATE_DISTANCE, this.locationListener , Looper.getMainLooper());
		}
	}
	
	/**
	 * returns true if a new Locaion is better than the current one
	 * @param location
	 * @return
	 */
	boolean isBetterLocation(Location location, Location currentBestLocation){
		if(currentBestLocation == null){
			return true;
		}
		
		// A new location is always better than no location. otherwise, perform quality checks
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > 1000 * 60 * 2; 
		boolean isSignificantlyOlder = timeDelta < -(1000 * 60 * 2);
		boolean isNewer = timeDelta > 0;
		
		if(isSignificantlyNewer){
			return true;
		}else if(isSignificantlyOlder){
			return false;
		}
		
		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		
		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = this.equalStrings(location.getProvider(), currentBestLocation.getProvider());
		
		boolean result = isMoreAccurate
				|| (isNewer && !isLessAccurate)
				|| isNewer && ! isSignificantlyLessAccurate && isFromSameProvider;
		
		return result;
	}
	
	private boolean equalStrings(String newStr, String oldStr){
		// Null-tolerant comparison: two null providers count as the same.
		return (newStr == null ? oldStr == null : newStr.equals(oldStr));
	}
	
	/* 위치 추적 끝 */
	private void stopLocationUpdates(){
		Logger.debug(this.getClass().getSimpleName(), "stopLoationUpdate");
		// Relies on registerLocation having set locationManager.
		locationManager.removeUpdates(this.locationListener);
	}
	
	private String selectBestProvider(){
		String strProvider = null;
		try{
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.NO_REQUIREMENT);
			criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setSpeedRequired(false);
			criteria.setCostAllowed(true);
			// enabledOnly is true, so only a currently enabled provider is returned; the result is
			// null when none matches or on an exception.
			strProvider = locationManager.getBestProvider(criteria, true);			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return strProvider;
	}
	
	/**
	 * 위치를 변경하였을 경우 주소를 갱신한다.
	 * */
	final void updateAddress(){
		try{
			if(currentLocation != null){
				Address readAddress = getAddressFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
				// A failed lookup keeps the previous address instead of clearing it.
				if( readAddress != null ) currentAddress = readAddress;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	
	public static LocationOldManager getInstance(){
		if( instance == null ){
			instance = new LocationOldManager();
		}
		return instance;
	}
	
	public void create(Context context, OnLocationListener listener){
		this.context = context;
		this.listener = listener;
		locale = new Locale("KOREAN");
		// Geocoder results follow the device default locale.
		geocoder = new Geocoder(this.context, Locale.getDefault());
	}	
	
	public String getAddressString(double latitude, double longitude){
		String result = "";
		Address address = getAddressFromLocation(latitude, longitude);
		if( address!= null ) result = formatAddress(address);
		return result;
	}
	
	public String getAddressString(String location){
		String result = "";
		if( location != null && location.length() > 0 ){
			// Expects "latitude,longitude", as built by getCurrentLocationString(","). Any other
			// number of parts gives an empty string, and non-numeric parts throw
			// NumberFormatException from parseDouble.
			String values[] = location.split(",");
			if( values.length == 2 ){
				Address address = getAddressFromLocation(Double.parseDouble(values[0]), Double.parseDouble(values[1]));
				if( address!= null ) result = formatAddress(address);
			}
		}
		return result;
	}
	
	public String getCurrentAddressString(){
		// Formats the address kept by registerLocation and updateAddress; the result is empty
		// until one has been found.
		return formatAddress(currentAddress);
	}
	
	public Location getCurrentLocation(){
		Location result = null;
		if(isLocationServiceEnabled() == false ){
			Logger.debug(this.getClass().getSimpleName(), "getCurrentLocation isLocationServiceEnabled = false");
		} else {
			// When nothing is cached, the method seeds the cache from the best enabled provider's
			// last known fix and keeps it.
			if(currentLocation == null ){
				if( locationManager != null ){
					String providerString = this.selectBestProvider();
					currentLocation = locationManager.getLastKnownLocation(providerString);
				}
			}
			result = currentLocation;
		}
		
		return result;
	}
	
	public double[] getCurrentLocationInArray(){
		currentLocation = getCurrentLocation();
		double result[] = null;
		if( currentLocation != null ){
			result = new double[2];
			result[0] = currentLocation.getLatitude();
			result[1] = currentLocation.getLongitude();
		}
		return result;
	}
	
	public String getCurrentLocationString(){
		return getCurrentLocationString(",");
	}
	
	public String getCurrentLocationString(String seperator){
		currentLocation = getCurrentLocation();
		String result = null;
		if( currentLocation != null ){
			// No fix gives null here, not an empty string.
			result = Double.toString(currentLocation.getLatitude()) + seperator + Double.toString(currentLocation.getLongitude());
		}
		return result;
	}
	
	/**
	 * 현재 단말이 위치정보를 추적하고 있는지 상태값을 반환한다.
	 * @return 위치정보 추적여부
	 * */
	public boolean isConnectedLocation(){
		// Reflects only calls to registerLocation and unRegisterLocation, not whether a provider
		// is actually delivering fixes.
		return connected;
	}
	
	/**
	 * 위치서비스가 가능한지 여부
	 * @return boolean
	 */
	public boolean isLocationServiceEnabled(){
		if(locationManager != null){
			boolean isNetworkProviderEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			return isNetworkProviderEnable || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		return false;
	}
	
	/**
	 * 현재 위치를 추적한다.
	 * */
	public void registerLocation(){
		Logger.debug(this.getClass().getSimpleName(), "registerLocation");
		// The manager is fetched here, so isLocationServiceEnabled and getCurrentLocation report
		// nothing before the first registration; the context comes from create.
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		String bestProvider = this.selectBestProvider();		
		Logger.debug(this.getClass().getSimpleName(), "registerLocation bestProvider=" + bestProvider);
		if(bestProvider!=null){
			currentLocation = locationManager.getLastKnownLocation(bestProvider);
			// The address is resolved right away so getCurrentAddressString has a value before the
			// first update.
			updateAddress();
		}
		// Subscribes even when no provider was selected.
		startLocationUpdates();
		connected = true;
		Logger.debug(this.getClass().getSimpleName(), "registerLocation currentLocation=" + currentLocation + ", currentAddress=" + currentAddress);
	}
	
	/**
	 * 위치추적을 중지한다.
	 * */
	public void unRegisterLocation(){
		Logger.debug(this.getClass().getSimpleName(), "unRegisterLocation");
		this.stopLocationUpdates();
		connected = false;
	}

}
