/*
 * Opens the channel member popup through the same static WalkieTalkie.startActivity call the app
 * uses, after filling the current channel's member list with three entries. Each test reads the
 * popup's ListView adapter directly to count and name rows, and follows any child popup it starts,
 * an alert or a confirmation, by fetching it from the popup and then calling returnResult. Static
 * state is reset before the context is built.
 */
package com.calritor.skytransceiver.popup;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.member.MemberInfo;
import com.calritor.skytransceiver.member.MemberInfoList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.calritor.skytransceiver.popup.PopupTestSupport.channel;
import static com.calritor.skytransceiver.popup.PopupTestSupport.currentContext;
import static com.calritor.skytransceiver.popup.PopupTestSupport.host;
import static com.calritor.skytransceiver.popup.PopupTestSupport.returnResult;
import static com.calritor.skytransceiver.popup.PopupTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The member list of a channel with group calls, opened as WalkieTalkie opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelMembersPopupTest {

    /**
     * The host activity, the opened popup and its member ListView, filled in by setUp for each
     * test.
     */
    WalkieTalkie host;
    ChannelMembersPopup popup;
    ListView list;

    @Before
    public void setUp() throws Exception {
        // The context and its member list are reached through shared statics, so they are reset
        // before the three members are added; the count of 3 asserted below is exactly those
        // three.
        PopupTestSupport.resetStatics();
        PTTContext ctx = currentContext(channel("lobby", "1", "Lobby", "rtsp://127.0.0.1:41554/ptt/lobby"));
        MemberInfoList members = ctx.getMemberInfoList();
        members.addMemberInfo("alice", "Alice", MemberInfoList.MEMBER_STATUS_MY);
        members.addMemberInfo("bob", "Bob", MemberInfoList.MEMBER_STATUS_WATING);
        members.addMemberInfo("carol", "Carol", MemberInfoList.MEMBER_STATUS_WATING);
        host = host();
        // An empty Bundle is passed, yet the members still show, so the popup does not get them
        // from extras.
        WalkieTalkie.startActivity(host, ChannelMembersPopup.class, new Bundle());
        popup = started(host, ChannelMembersPopup.class);
        list = (ListView) popup.findViewById(R.id.memberListView);
    }

    private String name(int i) {
        // Adapter items are MemberInfo objects, so the shown name is read from userName and not
        // from a row view.
        return ((MemberInfo) list.getAdapter().getItem(i)).userName;
    }

    @Test
    public void showsTheMembersAndSearchesThem() {
        assertEquals(3, list.getAdapter().getCount());
        TextView query = (TextView) popup.findViewById(R.id.editMember);
        // The search button is disabled while the query is empty and enables as soon as text is
        // typed.
        assertFalse(popup.findViewById(R.id.btnSearch).isEnabled());
        query.setText("car");
        assertTrue(popup.findViewById(R.id.btnSearch).isEnabled());
        popup.findViewById(R.id.btnSearch).performClick();
        // "car" matches only "Carol" of Alice, Bob and Carol, so one row remains.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Carol", name(0));

        // no match: an alert, then the full list again
        query.setText("zzz");
        popup.findViewById(R.id.btnSearch).performClick();
        OneButtonAlertPopup alert = started(popup, OneButtonAlertPopup.class);
        assertEquals(popup.getString(R.string.not_exists_user_message),
                ((TextView) alert.findViewById(R.id.confirm_message)).getText().toString());
        alert.findViewById(R.id.btnConfirmYes).performClick();
        returnResult(popup, alert);
        // After the alert is confirmed and its result returned, the query is cleared and all 3
        // members are listed again.
        assertEquals("", query.getText().toString());
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void tappingAnotherMemberAsksBeforeACall() {
        // Bob's position is looked up by name, so the test does not rely on the order the adapter
        // keeps.
        int bob = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("Bob".equals(name(i)))
                bob = i;
        // The clicked view is built by the adapter for Bob's position, and 0 is passed as the row
        // id.
        list.performItemClick(list.getAdapter().getView(bob, null, list), bob, 0);
        ConfirmPopup confirm = started(popup, ConfirmPopup.class);
        assertEquals(popup.getString(R.string.group_call_confirm, "Bob"),
                ((TextView) confirm.findViewById(R.id.confirm_message)).getText().toString());
        confirm.findViewById(R.id.btnConfirmNo).performClick();
        returnResult(popup, confirm);
        // Declining the confirmation leaves no group call pending.
        assertFalse(popup.groupCallPending);
    }
}
