/*
 * Feeds hand-built messages straight into the main screen's handler and checks the toasts, opened
 * activities and tutorial views that follow. Each setUp resets the statics, saves mode 1 and gives
 * the current context one server and a config whose only channel is also the current one. Most
 * tests launch WalkieTalkie themselves, so they can change the context or preferences before the
 * screen first reads them. Effects of a handled message are checked at once; only results that
 * come back from a server request are polled for with waitUntil.
 */
package com.calritor.skytransceiver.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.packet.IxnoNor;
import com.calritor.skytransceiver.packet.ServerInfoPacket;
import com.calritor.skytransceiver.popup.CommonPopup;
import com.calritor.skytransceiver.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

import static com.calritor.skytransceiver.activity.AppUiTestSupport.launch;
import static com.calritor.skytransceiver.activity.AppUiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's answers to the service's events: failures, server error codes, the channel
 * config, the player's start and the tutorials.
 */
@RunWith(RobolectricTestRunner.class)
public class EventHandlerTest {

    /**
     * Assigned by launch inside each test, not in setUp, so a test can change the context or
     * preferences before the screen reads them.
     */
    WalkieTalkie wt;
    PTTContext ctx;

    @Before
    public void setUp() throws Exception {
        // Must run first: it clears the singletons, so the manager fetched next is created fresh
        // instead of holding the last test's contexts.
        AppUiTestSupport.resetStatics();
        // Saved mode 1 is what the failure test calls standard mode, where a failed request opens
        // nothing.
        AppUiTestSupport.savedMode(1);
        PTTContextManager manager = PTTContextManager.getInstance();
        manager.create(RuntimeEnvironment.getApplication());
        ctx = manager.getCurrentPTTContext();
        ServerInfoPacket server = new ServerInfoPacket();
        server.serverId = "open";
        server.server_url = "http://127.0.0.1:41022/api/service/open";
        server.userId = "alice";
        ctx.setServerInfo(server);
        IxnoNor config = new IxnoNor();
        ChannelInfoPacket lobby = new ChannelInfoPacket();
        lobby.chId = "lobby";
        lobby.chNo = "1";
        lobby.chName = "Lobby";
        lobby.chUrl = "rtsp://127.0.0.1:41554/ptt/lobby";
        // The lobby is both the config's only channel and the current channel; the empty-config
        // test clears this list while the lobby stays current.
        config.channelInfoList.add(lobby);
        ctx.setStmConfig(config);
        ctx.setChannelInfo(lobby);
    }

    /**
     * Calls handleMessage on the test thread instead of sending through the looper, so the
     * handler's work is done when this returns. A message without data keeps Message's empty
     * Bundle, so the handler's reads then find no keys.
     */
    private void handle(int what, int arg1, int arg2, Bundle data) {
        Message msg = Message.obtain(null, what, arg1, arg2);
        if (data != null) msg.setData(data);
        wt.handler.handleMessage(msg);
    }

    private ShadowActivity.IntentForResult nextOpened() {
        return shadowOf(wt).getNextStartedActivityForResult();
    }

    /**
     * Empties both queues of activities started so far (the launch may start some), so each later
     * check sees only what the handled message opened.
     */
    private void drainStarted() {
        while (nextOpened() != null) {
        }
        while (shadowOf(wt).getNextStartedActivity() != null) {
        }
    }

    @Test
    public void channelConfigRefusedWithAnErrorReplyWarnsOfTheAccount() throws Exception {
        // Brings up the shared test servers that the channel request below goes to.
        StubServers.shared();
        wt = launch();
        // the service asks for a login now, which the stored server entry does not know of
        ctx.getServerInfo().serverId = "secure";
        ctx.getServerInfo().server_url = "http://127.0.0.1:41022/api/service/secure";
        ctx.getServerInfo().authType = "";
        // The request goes over the network, so the warning toast arrives later through the main
        // looper; waitUntil runs it for up to 5 seconds before the assertion.
        ctx.requestChannelInfo();

        String warning = wt.getString(R.string.withdrawal_pass_warning);
        waitUntil(() -> ShadowToast.showedToast(warning), 5000);
        assertTrue(ShadowToast.showedToast(warning));
    }

    @Test
    public void serverErrorCodesShowTheirWarnings() {
        wt = launch();
        Bundle data = new Bundle();
        data.putString("errorCode", "E0029");
        // Message 1100 with an errorCode entry; the same Bundle is reused below, so putting E0032
        // replaces E0029 rather than adding a second code.
        handle(1100, 0, 0, data);
        assertEquals(wt.getString(R.string.channel_auth_failed), ShadowToast.getTextOfLatestToast());

        data.putString("errorCode", "E0032");
        handle(1100, 0, 0, data);
        assertEquals(wt.getString(R.string.channel_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedRequestSaysOfflineAndInLoginModeOpensLoginAgain() {
        wt = launch();
        drainStarted();
        // Message -1 with arg2 500 while the saved mode is unchanged: the offline toast shows and,
        // as the next assertion checks, no screen opens.
        handle(-1, 0, 500, null);
        assertEquals(wt.getString(R.string.server_offline), ShadowToast.getTextOfLatestToast());
        assertNull("standard mode stays", nextOpened());


        // the direct address finds nobody
        PlayerService.nMode = 2;
        // With nMode set to 2, message -1 with arg1 5 and arg2 404 shows a different toast, opens
        // login for a result and blanks the server label.
        handle(-1, 5, 404, null);
        assertEquals(wt.getString(R.string.group_chat_no_people), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult next = nextOpened();
        assertEquals(login.class.getName(), next.intent.getComponent().getClassName());
        assertEquals("", ((TextView) wt.findViewById(R.id.tv_server_url)).getText().toString());
    }

    @Test
    public void channelConfigWithoutChannelsSaysSoAndDisablesChannelStepping() {
        wt = launch();
        // Cleared after launch, so the channel arrows were set up from the one-channel list;
        // message 0 must disable them once it reads the empty list.
        ctx.getStmConfig().channelInfoList.clear();
        handle(0, 0, 0, null);

        assertEquals(wt.getString(R.string.acr2_tv56), ShadowToast.getTextOfLatestToast());
        assertFalse(wt.findViewById(R.id.btn_changeChannel_left).isEnabled());
        assertFalse(wt.findViewById(R.id.btn_changeChannel_right).isEnabled());
    }

    @Test
    public void playerStartShowsTheUnreadChannelNoticeAndTheLockTutorialUntilTheFirstLock() {
        // Both the notice text and the tutorial flag are set before launch, since the screen reads
        // them as it starts.
        ctx.getChannelInfo().notification = "Radio check at nine";
        PlayerService.isShowTutorailLockInfo = true;
        wt = launch();
        drainStarted();

        // Message 1105 must start CommonPopup with popup type 12 carrying the channel's notice
        // text, and attach the lock tutorial view to popupContainer.
        handle(1105, 0, 0, null);
        android.content.Intent notice = shadowOf(wt).getNextStartedActivity();
        assertEquals(CommonPopup.class.getName(), notice.getComponent().getClassName());
        Bundle args = notice.getBundleExtra(wtConst.BUNDLE);
        assertEquals(12, args.getInt(wtConst.POPUP_TYPE));
        assertEquals("Radio check at nine", args.getString("POPUP_NOTI_CONTENT"));
        assertNotNull(wt.lockInfoPopup);
        assertEquals(wt.popupContainer, wt.lockInfoPopup.getParent());

        // the first lock ends the lock tutorial for good
        handle(1122, 0, 0, null);
        assertNull(wt.lockInfoPopup.getParent());
        assertFalse(wt.getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME_TUTORIAL, 0)
                .getBoolean("isNeedToShowTutorialLockInfo", true));
    }

    @Test
    public void serverTutorialOfAFreshInstallClosesForGood() {
        // Clearing the main preferences removes the saved mode and data format, so the launch
        // follows the fresh-install path; the server tutorial appears only later on the main
        // looper, hence the two-second wait.
        RuntimeEnvironment.getApplication().getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, 0).edit().clear().commit();
        wt = launch();
        waitUntil(() -> wt.serverInfoPopup != null, 2000);
        assertEquals(wt.popupContainer, wt.serverInfoPopup.getParent());

        // Closing must both detach the popup and persist false for its flag, so it stays closed on
        // later launches.
        wt.serverInfoPopup.findViewById(R.id.btn_close).performClick();
        assertNull(wt.serverInfoPopup.getParent());
        assertFalse(wt.getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME_TUTORIAL, 0)
                .getBoolean("isNeedToShowTutorialServerInfo", true));
    }
}
