package com.calritor.skytransceiver.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.location.PTTLocationManager;
import com.calritor.skytransceiver.popup.CommonPopup;
import com.calritor.skytransceiver.service.PlayerService;
import com.zalmemex.tblock.poa.core.listener.OnKeepAliveReceivedListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServers;

import static com.calritor.skytransceiver.activity.AppUiTestSupport.launch;
import static com.calritor.skytransceiver.activity.AppUiTestSupport.returnResult;
import static com.calritor.skytransceiver.activity.AppUiTestSupport.savedMode;
import static com.calritor.skytransceiver.activity.AppUiTestSupport.started;
import static com.calritor.skytransceiver.activity.AppUiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the stand-in gateway provisions, from the app's start in standard mode: the server picked in the
 * server search brings its channel config, whose update requirement, channel notice, logo and location
 * updates the app acts on.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisionTest {

    StubServers servers;
    WalkieTalkie wt;
    PTTContext ctx;

    @Before
    public void setUp() throws Exception {
        AppUiTestSupport.resetStatics();
        servers = StubServers.shared();
        // Mode 1 is the standard mode, whose start leads to the server search that pick drives.
        savedMode(1);
        wt = launch();
        ctx = PTTContextManager.getInstance().getCurrentPTTContext();
        AppUiTestSupport.licenceCheckPassed(ctx);
    }

    @After
    public void tearDown() {
        PTTContextManager.getInstance().requestPlayerStopAll();
        // The condition is never true, so this call only lets time pass for the players to stop
        // before the next test.
        waitUntil(() -> false, 500);
    }

    /** The row of the named server in the server search, once the servers found are listed. */
    private static View row(ExpandableListView list, String name) {
        // Scans every group of the adapter, building each row view afresh, and returns null until
        // the named server is listed; a label matches when it ends with the name.
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            View row = list.getExpandableListAdapter().getGroupView(i, false, null, list);
            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().endsWith(name)) return row;
        }
        return null;
    }

    /** Picks the named server in the server search, as it lists the servers found, and waits for its channel config. */
    private void pick(String name) {
        // The body is empty: each pass pops one queued activity start, for result or not, until
        // both queues are drained, so the checks after pick only see starts that follow it.
        while (shadowOf(wt).getNextStartedActivity() != null || shadowOf(wt).getNextStartedActivityForResult() != null) {
        }
        assertTrue(wt.findViewById(R.id.btn_specific).performClick());
        CommonPopup search = started(wt, CommonPopup.class);
        ExpandableListView list = (ExpandableListView) search.findViewById(R.id.list_server);
        // Servers are found in the background, so this polls for up to 10 seconds until the row is
        // listed.
        waitUntil(() -> row(list, name) != null, 10000);
        row(list, name).performClick();
        // Hands the popup's result back to WalkieTalkie, which then connects to the chosen server.
        returnResult(wt, search);
        waitUntil(() -> ctx.getStmConfig() != null && ctx.getChannelInfo() != null, 10000);
        // Confirms the context holds the server that was clicked rather than another one found.
        assertEquals(name, ctx.getServerInfo().server_name);
    }

    @Test
    public void pickingTheServerThatNeedsANewerAppShowsTheForcedUpdate() {
        pick("Next PTT");
        ShadowActivity.IntentForResult update = shadowOf(wt).getNextStartedActivityForResult();
        assertEquals(WalkieTalkie.REQUEST_UPDATE_EXIT, update.requestCode);
        // The forced update request is expected to carry popup type 11.
        assertEquals(11, update.intent.getBundleExtra(wtConst.BUNDLE).getInt(wtConst.POPUP_TYPE));

        // Picking a server without the requirement afterwards must start the player and queue no
        // further update-exit request; the loop pops every remaining start for result.
        pick("Open PTT");
        waitUntil(() -> ctx.playerIsStarted, 10000);
        for (ShadowActivity.IntentForResult next; (next = shadowOf(wt).getNextStartedActivityForResult()) != null; )
            assertTrue(next.requestCode != WalkieTalkie.REQUEST_UPDATE_EXIT);
    }

    @Test
    public void aJoinedChannelShowsItsNoticeOnceAndTheMainScreenTheServersLogo() {
        pick("Open PTT");
        waitUntil(() -> ctx.playerIsStarted, 10000);
        // Extra time after the player starts, so the notice popup is queued before it is read.
        waitUntil(() -> false, 500);
        Intent notice = shadowOf(wt).getNextStartedActivity();
        assertNotNull("the notice", notice);
        assertEquals(12, notice.getBundleExtra(wtConst.BUNDLE).getInt(wtConst.POPUP_TYPE));
        // The notice text must match the lobby notification in the gateway data, or the empty
        // string if none is set there.
        assertEquals(servers.data.get("channel.lobby.notification", ""),
                notice.getBundleExtra(wtConst.BUNDLE).getString("POPUP_NOTI_CONTENT"));
        CommonPopup shown = Robolectric.buildActivity(CommonPopup.class, notice).setup().get();
        shown.findViewById(R.id.btn_ok).performClick();
        // Starting the player again after the notice was confirmed must not queue the notice a
        // second time.
        wt.onPlayerStart();
        assertNull(shadowOf(wt).getNextStartedActivity());

        // the logo the gateway serves, 96 by 32
        BitmapDrawable logo = (BitmapDrawable) wt.logoView.getDrawable();
        assertEquals(96, logo.getBitmap().getWidth());

    }

    @Test
    public void withGpsOnTheKeepAliveAcksCarryThePosition() {
        pick("Open PTT");
        // With one person in the channel, the first relay member read below is this client.
        waitUntil(() -> ctx.playerIsStarted && ctx.player.getPeopleCount() == 1, 10000);

        // GPS turned on in Settings, and a fix
        PlayerService.isGpsOn = true;
        // Stores the GPS setting just turned on in the static flag.
        CommonPopup.saveLocationSettings(wt);
        LocationManager locations = (LocationManager) wt.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Connects the app's location updates before the simulated fix is delivered.
        PTTLocationManager.getInstance().connectLocation();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(127.0);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        // Redraws the main screen from the context so the GPS icon reflects the new setting.
        wt.setUIDisplayAndButton(ctx);
        assertEquals(View.VISIBLE, wt.gpsIconView.getVisibility());

        // a keep-alive of the relay, as the engine hands it on: the ack carries the position
        String path = servers.data.channels.get("lobby").path();
        String me = servers.relay.members(path).get(0);
        ((OnKeepAliveReceivedListener) ReflectionHelpers.getField(ctx.player, "keepAliveListener")).onKeepAliveReceived(me, "");
        // The relay records the position as latitude and longitude joined by a comma, so 37.5 and
        // 127.0 give "37.5,127.0".
        waitUntil(() -> "37.5,127.0".equals(servers.relay.location(path, me)), 5000);
        assertEquals("37.5,127.0", servers.relay.location(path, me));
    }
}
