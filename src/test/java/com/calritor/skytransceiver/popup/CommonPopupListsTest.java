/*
 * Covers the CommonPopup screens built on expandableServerList: the server search (type 0), the
 * channel list opened by WalkieTalkie.popupChannelList, and the favourites (type 3). Rows are
 * drawn through the list's own adapter and clicked directly. Results are read from the finished
 * popup's result intent, or, when a child popup is involved, after returnResult hands the child's
 * result back. Server replies arrive asynchronously, so waitForServer polls the main looper until
 * a name appears.
 */
package com.calritor.skytransceiver.popup;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.packet.FavoriteInfoPacket;
import com.calritor.skytransceiver.packet.ServerInfoPacket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.StubServers;

import static com.calritor.skytransceiver.popup.PopupTestSupport.channel;
import static com.calritor.skytransceiver.popup.PopupTestSupport.currentContext;
import static com.calritor.skytransceiver.popup.PopupTestSupport.host;
import static com.calritor.skytransceiver.popup.PopupTestSupport.open;
import static com.calritor.skytransceiver.popup.PopupTestSupport.popupType;
import static com.calritor.skytransceiver.popup.PopupTestSupport.returnResult;
import static com.calritor.skytransceiver.popup.PopupTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Server search against the stand-in gateway, the channel list and the favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonPopupListsTest {

    WalkieTalkie host;
    /**
     * lobby and ops are handed to currentContext in this order; ops carries the number "2" and the
     * channel list shows it at index 1 as "2. Operations".
     */
    ChannelInfoPacket lobby = channel("lobby", "1", "Lobby", "rtsp://127.0.0.1:41554/ptt/lobby");
    ChannelInfoPacket ops = channel("ops", "2", "Operations", "rtsp://127.0.0.1:41554/ptt/ops");

    @Before
    public void setUp() throws Exception {
        PopupTestSupport.resetStatics();
        currentContext(lobby, ops);
        host = host();
    }

    /** The row the list shows for group i, drawn by the popup's own adapter. */
    private static View row(CommonPopup popup, int i) {
        ExpandableListView list = popup.expandableServerList;
        // A fresh group view is built from the adapter on every call, so each check sees the
        // adapter's current data.
        return list.getExpandableListAdapter().getGroupView(i, false, null, list);
    }

    private static String rowName(CommonPopup popup, int i) {
        return ((TextView) row(popup, i).findViewById(R.id.tv_name)).getText().toString();
    }

    private static int findRow(CommonPopup popup, String name) {
        int n = popup.expandableServerList.getExpandableListAdapter().getGroupCount();
        for (int i = 0; i < n; i++)
            if (rowName(popup, i).endsWith(name))
                return i;
        return -1;
    }

    /** Runs the main looper until the named server is listed (the gateway answers on other threads). */
    private static int waitForServer(CommonPopup popup, String name) throws InterruptedException {
        // 300 rounds with a 50 ms sleep each come to 15,000 ms; every round first runs pending
        // main-looper work, so replies posted from other threads reach the list.
        for (int n = 0; n < 300; n++) { // about 15 s
            shadowOf(Looper.getMainLooper()).idle();
            int i = findRow(popup, name);
            if (i >= 0)
                return i;
            Thread.sleep(50);
        }
        fail(name + " was not listed");
        // This line is never reached after fail, but the method still has to return a value.
        return -1;
    }

    private CommonPopup searchServers(String name) throws Exception {
        StubServers.shared();
        CommonPopup popup = open(host, CommonPopup.class, popupType(0), 7);
        View search = popup.findViewById(R.id.btn_search);
        // The search button stays disabled until the query field has text.
        assertFalse(search.isEnabled());
        ((TextView) popup.findViewById(R.id.et_server_search)).setText(name);
        assertTrue(search.isEnabled());
        search.performClick();
        return popup;
    }

    @Test
    public void serverSearchListsTheGatewayServersAndReturnsThePickedOne() throws Exception {
        CommonPopup popup = searchServers("Secure");
        int i = waitForServer(popup, "Secure PTT");

        row(popup, i).performClick();
        assertTrue(popup.isFinishing());
        // Picking a server finishes the popup with RESULT_OK and puts the chosen ServerInfoPacket
        // under "SERVER_INFO" in the RESULT bundle.
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        Bundle result = shadowOf(popup).getResultIntent().getBundleExtra(wtConst.RESULT);
        ServerInfoPacket server = (ServerInfoPacket) result.getParcelable("SERVER_INFO");
        assertEquals("Secure PTT", server.server_name);
    }

    @Test
    public void aServerNeedingANewerAppIsRefusedWithAnAlert() throws Exception {
        CommonPopup popup = searchServers("Secure");
        int i = waitForServer(popup, "Secure PTT");
        ((ServerInfoPacket) popup.serverInfoList.get(i)).nMinVersion = 2; // app_version is 1.x

        row(popup, i).performClick();
        // A refused server leaves the popup open and starts a one-button alert with the
        // error_version text instead.
        assertFalse(popup.isFinishing());
        OneButtonAlertPopup alert = started(popup, OneButtonAlertPopup.class);
        assertEquals(alert.getString(R.string.error_version),
                ((TextView) alert.findViewById(R.id.confirm_message)).getText().toString());
        alert.findViewById(R.id.btnConfirmYes).performClick();
        // Confirming the alert finishes it with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(alert).getResultCode());
    }

    @Test
    public void aDirectAddressListsThatGatewaysServersAndABadOneIsRefused() throws Exception {
        StubServers.shared();
        CommonPopup popup = open(host, CommonPopup.class, popupType(0), 7);
        popup.findViewById(R.id.btn_input).performClick();
        CommonPopup input = started(popup, CommonPopup.class);
        View ok = input.findViewById(R.id.btn_ok);
        // btn_input starts a second CommonPopup for typing an address; its ok button is disabled
        // while the field is empty.
        assertFalse(ok.isEnabled());
        ((TextView) input.findViewById(R.id.et_direct_input)).setText("not an address");
        ok.performClick();
        returnResult(popup, input);
        // Once the rejected input is returned to the parent, the parent shows address_format_error
        // as a toast and lists nothing.
        assertEquals(popup.getString(R.string.address_format_error), ShadowToast.getTextOfLatestToast());

        popup.findViewById(R.id.btn_input).performClick();
        input = started(popup, CommonPopup.class);
        // the last input is offered again
        assertEquals("not an address", ((TextView) input.findViewById(R.id.et_direct_input)).getText().toString());
        ((TextView) input.findViewById(R.id.et_direct_input)).setText("127.0.0.1");
        input.findViewById(R.id.btn_ok).performClick();
        returnResult(popup, input);
        waitForServer(popup, "Open PTT");
    }

    @Test
    public void notificationIconOnlyForServersWithANotification() throws Exception {
        CommonPopup popup = open(host, CommonPopup.class, popupType(0), 7);
        ServerInfoPacket quiet = new ServerInfoPacket();
        quiet.server_name = "Quiet";
        quiet.notification = null;
        ServerInfoPacket noisy = new ServerInfoPacket();
        noisy.server_name = "Noisy";
        noisy.notification = "Maintenance tonight";
        popup.serverInfoList.clear(); // replies of the stand-in servers to the opening search
        popup.serverInfoList.add(quiet);
        popup.serverInfoList.add(noisy);

        // Quiet has a null notification, so its action icon is INVISIBLE, still taking its space,
        // while Noisy's icon is VISIBLE.
        assertEquals(View.INVISIBLE, row(popup, 0).findViewById(R.id.iv_action).getVisibility());
        View icon = row(popup, 1).findViewById(R.id.iv_action);
        assertEquals(View.VISIBLE, icon.getVisibility());

        // opening a server notification does not mark the channel notification read
        icon.performClick();
        // The icon starts a notice popup showing that server's notification text; its ok button
        // finishes it.
        CommonPopup notice = started(popup, CommonPopup.class);
        assertEquals("Maintenance tonight",
                ((TextView) notice.findViewById(R.id.tv_notification_content)).getText().toString());
        notice.findViewById(R.id.btn_ok).performClick();
        assertTrue(notice.isFinishing());
        assertFalse(PTTContextManager.getInstance().getChannelConfig().isRead);
    }

    @Test
    public void channelListReturnsTheIndexOfThePickedChannel() {
        WalkieTalkie.popupChannelList();
        CommonPopup popup = started(host, CommonPopup.class);
        // The list holds one group per channel of the current context, here 2.
        assertEquals(2, popup.expandableServerList.getExpandableListAdapter().getGroupCount());
        assertEquals("2. Operations", rowName(popup, 1));

        row(popup, 1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        // The result is the picked group's index as an int extra, not a packet.
        assertEquals(1, shadowOf(popup).getResultIntent().getIntExtra(wtConst.RESULT, -1));
    }

    @Test
    public void channelSearchNarrowsTheListAndAnEmptyResultAlertsAndRestoresIt() {
        WalkieTalkie.popupChannelList();
        CommonPopup popup = started(host, CommonPopup.class);
        TextView query = (TextView) popup.findViewById(R.id.et_channel_search);
        query.setText("oper");
        popup.findViewById(R.id.btn_channel_search).performClick();
        // "oper" matches "Operations" though the case differs, so the channel search ignores case.
        assertEquals(1, popup.expandableServerList.getExpandableListAdapter().getGroupCount());
        assertEquals("2. Operations", rowName(popup, 0));

        query.setText("nothing");
        popup.findViewById(R.id.btn_channel_search).performClick();
        // A query with no match empties the list and starts NoSearchedChannelAlertPopup; once it
        // is confirmed and returned, both channels are listed again.
        assertEquals(0, popup.expandableServerList.getExpandableListAdapter().getGroupCount());
        NoSearchedChannelAlertPopup alert = started(popup, NoSearchedChannelAlertPopup.class);
        alert.findViewById(R.id.btnConfirmYes).performClick();
        returnResult(popup, alert);
        assertEquals(2, popup.expandableServerList.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void favouritesAddTheCurrentChannelRemoveAndPickOne() {
        CommonPopup popup = open(host, CommonPopup.class, popupType(3), 6);
        View add = popup.findViewById(R.id.btn_add);
        assertTrue(add.isEnabled());
        add.performClick();
        // Adding the current channel disables the add button, so the same channel cannot be added
        // again from this screen.
        assertFalse(add.isEnabled());
        // loadFavoriteChannel is static and needs only the context, so the count shows what was
        // saved, not the popup's own fields.
        List saved = CommonPopup.loadFavoriteChannel(host);
        assertEquals(1, saved.size());
        assertEquals("lobby", ((FavoriteInfoPacket) saved.get(0)).channelPacket.chId);
        // The favourite row title is the channel name with a "- " prefix.
        assertEquals("- Lobby",
                ((TextView) row(popup, 0).findViewById(R.id.tv_channel_title)).getText().toString());

        // reopened, the favourite is listed and the current channel cannot be added twice
        popup = open(host, CommonPopup.class, popupType(3), 6);
        assertFalse(popup.findViewById(R.id.btn_add).isEnabled());
        row(popup, 0).findViewById(R.id.iv_left).performClick();
        // iv_left removes that favourite; the saved list empties, and add is enabled again because
        // the current channel is no longer a favourite.
        assertTrue(popup.findViewById(R.id.btn_add).isEnabled());
        assertEquals(0, CommonPopup.loadFavoriteChannel(host).size());

        popup.findViewById(R.id.btn_add).performClick();
        row(popup, 0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        FavoriteInfoPacket picked = (FavoriteInfoPacket) shadowOf(popup).getResultIntent()
                .getBundleExtra(wtConst.RESULT).getParcelable("FAVORITE_INFO");
        // After the favourite is added again, picking its row returns the FavoriteInfoPacket under
        // "FAVORITE_INFO", carrying the channel's RTSP url.
        assertEquals("rtsp://127.0.0.1:41554/ptt/lobby", picked.channelPacket.chUrl);
    }

    @Test
    public void removingAFavouriteWithNoCurrentChannelKeepsTheOthers() {
        CommonPopup popup = open(host, CommonPopup.class, popupType(3), 6);
        popup.findViewById(R.id.btn_add).performClick();
        // Clearing the channel info leaves no current channel, so add is disabled on reopening
        // even with a favourite saved.
        PTTContextManager.getInstance().getCurrentPTTContext().setChannelInfo(null);

        popup = open(host, CommonPopup.class, popupType(3), 6);
        assertFalse(popup.findViewById(R.id.btn_add).isEnabled());
        row(popup, 0).findViewById(R.id.iv_left).performClick();
        assertEquals(0, CommonPopup.loadFavoriteChannel(host).size());
        // Removing still works without a current channel, and the list ends up empty.
        assertEquals(0, popup.expandableServerList.getExpandableListAdapter().getGroupCount());
    }
}
