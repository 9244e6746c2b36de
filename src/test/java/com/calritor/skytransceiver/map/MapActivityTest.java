/*
 * Opens the locker map through WalkieTalkie.showGoogleMapActivity and checks the started
 * MapActivity. It reads the intent that WalkieTalkie started and builds MapActivity from that same
 * intent. It then checks that the name is shown and that "lat|lon" is rendered in degrees, minutes
 * and seconds with a hemisphere letter, and that the PTT button finishes the screen.
 */
package com.calritor.skytransceiver.map;

import android.content.Intent;
import android.widget.TextView;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.activity.WalkieTalkie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The locker's map: opened from the main screen with the locker's name and "lat|lon", it shows
 * both, the position in degrees, minutes and seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Test
    public void showsTheLockerNameAndPositionAndCloses() {
        // get() without setup() only constructs the activity, which is enough to call
        // showGoogleMapActivity and read the intent it starts.
        WalkieTalkie wt = Robolectric.buildActivity(WalkieTalkie.class).get();
        wt.showGoogleMapActivity("Bob", "35.5|139.75");
        Intent intent = shadowOf(wt).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        assertEquals("Bob", ((TextView) map.findViewById(R.id.txtLockerName)).getText().toString());
        // Seconds are built with the default-locale format rather than written as a fixed string,
        // so the decimal separator matches on any locale.
        String seconds = String.format("%.2f", 0.0);
        // Worked values: 35.5 gives 35° and 0.5×60 = 30´; 139.75 gives 139° and 0.75×60 = 45´.
        // Neither has any seconds left over.
        assertEquals("35°30´" + seconds + "˝N 139°45´" + seconds + "˝E",
                ((TextView) map.findViewById(R.id.txtLockerLocation)).getText().toString());

        map.findViewById(R.id.pptButton).performClick();
        assertTrue(map.isFinishing());

        // south and west of the zero lines
        wt.showGoogleMapActivity("Bob", "-33.5|-70.25");
        map = Robolectric.buildActivity(MapActivity.class, shadowOf(wt).getNextStartedActivity()).setup().get();
        // Negative values lose their sign and take S or W instead: -33.5 gives 33°30´ S and -70.25
        // gives 70°15´ W.
        assertEquals("33°30´" + seconds + "˝S 70°15´" + seconds + "˝W",
                ((TextView) map.findViewById(R.id.txtLockerLocation)).getText().toString());
    }
}
