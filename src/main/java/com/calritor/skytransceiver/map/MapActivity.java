/*
 * Shows one location on a Google map, with a name and the coordinates in degrees, minutes and
 * seconds. onCreate reads a name and a "latitude|longitude" string from the launching intent's
 * bundle. It stores the parsed pair in the latitude and longitude fields and only then calls
 * initMap, which hands them to setupMap for the marker and camera. getDMSString is static, so
 * other code can format such a pair without opening the screen. The activity registers itself with
 * RootActivityManager in onCreate and removes itself in onDestroy.
 */
package com.calritor.skytransceiver.map;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.activity.RootActivityManager;
import com.calritor.skytransceiver.client.wtConst;

public class MapActivity extends FragmentActivity implements OnClickListener
{
	/**
	 * Set in onCreate from the intent; if no location arrives they keep their default 0.0, so the
	 * marker and camera go to 0,0.
	 */
	double    latitude, longitude;
	Button	  closeButton;
	
	private GoogleMap map     = null; 
	private UiSettings uiSettings;
   
	/**
	 * Builds text such as 37°33´59.40˝N from signed decimal degrees. The sign is dropped through
	 * Math.abs and shown as S or W for negative values and N or E otherwise. Whole degrees and
	 * minutes are truncated, and seconds keep two decimals in the default locale's number format.
	 * Example: 37.5665 gives 37 degrees; 0.5665 * 60 = 33.99 gives 33 minutes; and 0.99 * 60 =
	 * 59.40 seconds.
	 */
	private static String formatCoordinates(double lat, double lon) 
	{
		int latDeg  = (int)Math.abs(lat);
		int lonDeg  = (int)Math.abs(lon);
		double tempLat = (Math.abs(lat) - latDeg) * 60;
		double tempLon = (Math.abs(lon) - lonDeg) * 60;
		int latMin  = (int)(tempLat);
		int lonMin  = (int)(tempLon);
		
		String coordinate = "";
		
		coordinate += latDeg + "°" + latMin + "´" + String.format("%.2f",((tempLat - latMin) * 60)) + (lat < 0 ? "˝S" : "˝N") + " " + lonDeg + "°" + lonMin + "´" + String.format("%.2f",((tempLon - lonMin) * 60)) + (lon < 0 ? "˝W" : "˝E");
		
		return coordinate;		
	}	
	
	private void initMap()
    {
		// The map is fetched and set up only once; setupMap runs only when the fragment returns a
		// non-null map.
		if ( map == null ) 
        {
        	map = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if (map != null) 
            {
            	setupMap();
            }
        }
    }
	
	private void setupMap() 
    {
        uiSettings = map.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setCompassEnabled(true);
        map.setMyLocationEnabled(true);
       
        // The marker and camera use the fields filled in onCreate, so setupMap must run after they
        // are parsed.
        map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("Me"));
       
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        
        map.animateCamera(CameraUpdateFactory.zoomIn());
       
        // Zoom out to zoom level 10, animating with a duration of 2 seconds.
        map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
       
        // Construct a CameraPosition focusing on the location and animate the camera to that position.
        CameraPosition cameraPosition = new CameraPosition.Builder()
            .target(new LatLng(latitude, longitude))      // Sets the center of the map to the location
            .zoom(17)                   // Sets the zoom
            .bearing(0)                // Sets the orientation of the camera to north
            .tilt(0)                   // Sets the tilt of the camera to 0 degrees
            .build();                   // Creates a CameraPosition from the builder
        // The camera calls are issued in order: jump to the location, zoom in, zoom to level 10
        // over two seconds, then animate to zoom 17 facing north with no tilt.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
	
	/**
	 * Splits on the pipe, escaped because split takes a regex, and formats the two numbers with
	 * formatCoordinates. A string without a second part makes the index 1 lookup throw, and
	 * non-numeric parts make parseDouble throw.
	 */
	public static String getDMSString(String coord)
	{
		String strlatitude  = coord.split("\\|")[0];
		String strlongitude = coord.split("\\|")[1];
		Logger.debug(wtConst.TAGS, "strlatitude = " + strlatitude + " strlongitude = " + strlongitude);
		
		double latitude  = Double.parseDouble(strlatitude);
		double longitude = Double.parseDouble(strlongitude);
		Logger.debug(wtConst.TAGS, "latitude = " + latitude + " longitude = " + longitude);
		
		return formatCoordinates(latitude, longitude);
	}
	
	@Override
	public void finish()
	{
		// Markers are cleared only if the map was ever obtained.
		if ( map != null )
		{
			map.clear();
		}
		
		super.finish();
		// Called after super.finish so the closing screen fades out instead of using the default
		// transition.
		this.overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
	}
	
	@Override
	public void onClick( View v )
	{
		// Only the close button finishes the activity; clicks on other views are ignored.
		switch( v.getId() )
		{
			case R.id.pptButton:
				finish();
				break;
			default:
				break;
    	}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        Intent i = null;
        
        TextView lockerName     = (TextView)this.findViewById(R.id.txtLockerName);
		TextView lockerlocation = (TextView)this.findViewById(R.id.txtLockerLocation);
		closeButton 		    = (Button)    this.findViewById(R.id.pptButton);
		
		closeButton.setOnClickListener( this );
		RootActivityManager.putActivity(this);
 
		i = this.getIntent();
		if ( i != null )
		{
			Bundle b = i.getBundleExtra( wtConst.BUNDLE );
			if ( b != null )
			{
				String strLockerName 		= b.getString( "POPUP_LOCKER_NAME" );
				String strLockerlocation 	= b.getString( "POPUP_LOCKER_LOCATION" );
				Logger.debug(wtConst.TAGS, "lockerName = " + strLockerName + " location = " + strLockerlocation);
				
				lockerName.setText(strLockerName);
				
				// An empty location leaves the coordinate text and the fields untouched. Otherwise
				// the text must hold two numbers separated by a pipe, as in getDMSString.
				if ( strLockerlocation.length() != 0 )
				{
					String strlatitude  = strLockerlocation.split("\\|")[0];
					String strlongitude = strLockerlocation.split("\\|")[1];
					Logger.debug(wtConst.TAGS, "strlatitude = " + strlatitude + " strlongitude = " + strlongitude);
					
					latitude  = Double.parseDouble(strlatitude);
					longitude = Double.parseDouble(strlongitude);
					
					lockerlocation.setText(Html.fromHtml("<u>"+formatCoordinates(latitude, longitude)+"</u>"));
				}
			}
		}
        
        // Runs last so that setupMap sees the parsed coordinates.
        initMap();
    }
	
	@Override
    protected void onDestroy()
    {
        super.onDestroy();
        RootActivityManager.removeActivity(this); 
    }
}
