/*
 * Runs the PTTLocationManager singleton against Robolectric's LocationManager to check that
 * simulated GPS fixes reach it and that the PlayerService.isGpsOn flag gates what it reports.
 * setUp resets the app, enables the GPS provider and then calls create(app). Each test sets
 * isGpsOn and calls connectLocation before any fix is simulated. setLocation injects a fix and
 * drains the main looper so the manager has seen it before the assertions run.
 */
package com.calritor.skytransceiver.location;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.service.ServiceTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PTTLocationManagerTest {

	private LocationManager locationManager;
	private PTTLocationManager manager;

	@Before
	public void setUp() throws Exception {
		// resetApp runs both here and in tearDown, so statics and the singleton's state from one
		// test do not carry into the next.
		ServiceTestSupport.resetApp();
		Application app = RuntimeEnvironment.getApplication();
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before create(app) runs, so it is already on when the manager
		// starts using it.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		manager = PTTLocationManager.getInstance();
		manager.create(app);
	}

	@After
	public void tearDown() throws Exception {
		ServiceTestSupport.resetApp();
	}

	private void setLocation(double latitude, double longitude, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		// The elapsed time follows the wall time in milliseconds scaled to nanoseconds: 1000 ms
		// gives 1,000,000,000 ns, so each later fix is also newer by this clock.
		location.setElapsedRealtimeNanos(time * 1000000L);
		shadowOf(locationManager).simulateLocation(location);
		// Idling the main looper delivers the posted location callback before the method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void locationsFromTheLocationManagerReachTheListener() {
		PlayerService.isGpsOn = true;
		manager.connectLocation();

		setLocation(37.5, 127.0, 1000L);
		assertEquals("37.5|127.0", manager.getCurrentLocationString("|"));

		// A later fix replaces the first one only through the update listener.
		setLocation(35.25, 139.75, 200000L);
		assertEquals("35.25|139.75", manager.getCurrentLocationString("|"));
	}

	@Test
	public void withGpsSwitchedOffNoLocationIsGiven() {
		PlayerService.isGpsOn = true;
		manager.connectLocation();
		setLocation(37.5, 127.0, 1000L);

		// The flag is switched off only after a fix has arrived, so the null and empty-string
		// results show the flag is checked when the location is queried.
		PlayerService.isGpsOn = false;
		assertNull(manager.getCurrentLocation());
		assertEquals("", manager.getCurrentLocationString("|"));
	}
}
