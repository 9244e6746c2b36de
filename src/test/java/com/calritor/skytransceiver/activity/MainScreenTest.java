/*
 * Checks each main-screen button on a screen launched in standard mode over a prepared context.
 * setUp gives the current context a server, a three-channel config with the second channel
 * current, then launches WalkieTalkie and empties the started-activity queues, so assertOpened
 * sees only starts caused by the test's own clicks. Tests assert on the context, toasts, the audio
 * manager or the started intent. The language test walks through the settings and language popups,
 * then relaunches with English resources to show the choice is read back from storage.
 */
package com.calritor.skytransceiver.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.EditText;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.packet.IxnoNor;
import com.calritor.skytransceiver.packet.ServerInfoPacket;
import com.calritor.skytransceiver.popup.ChannelMembersPopup;
import com.calritor.skytransceiver.popup.CommonPopup;
import com.calritor.skytransceiver.popup.ExitPopup;
import com.calritor.skytransceiver.popup.TwoButtonEditPopup;
import com.calritor.skytransceiver.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.calritor.skytransceiver.activity.AppUiTestSupport.launch;
import static com.calritor.skytransceiver.activity.AppUiTestSupport.savedMode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's buttons, each on a standard-mode screen whose context A holds a server with
 * three channels, the second one current.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    WalkieTalkie wt;
    PTTContext ctx;

    @Before
    public void setUp() throws Exception {
        AppUiTestSupport.resetStatics();
        // Mode 1 is the standard mode: the name button reads Save and nothing but the launch's own
        // starts are queued.
        savedMode(1);
        PTTContextManager manager = PTTContextManager.getInstance();
        manager.create(RuntimeEnvironment.getApplication());
        ctx = manager.getCurrentPTTContext();
        ServerInfoPacket server = new ServerInfoPacket();
        server.server_name = "Open PTT";
        server.serverId = "open";
        server.server_url = "http://127.0.0.1:41022/api/service/open";
        server.userId = "alice";
        ctx.setServerInfo(server);
        IxnoNor config = new IxnoNor();
        config.channelInfoList.add(channel("lobby", "1", "Lobby"));
        config.channelInfoList.add(channel("ops", "2", "Operations"));
        config.channelInfoList.add(channel("team", "3", "Team"));
        ctx.setStmConfig(config);
        // Index 1 makes Operations current, so one step left reaches the lobby and one step right
        // the team channel.
        ctx.setChannelInfo(config.channelInfoList.get(1));

        wt = launch();
        drainStarted();
    }

    private static ChannelInfoPacket channel(String id, String no, String name) {
        ChannelInfoPacket ch = new ChannelInfoPacket();
        ch.chId = id;
        ch.chNo = no;
        ch.chName = name;
        // The stream URL is built from the channel id, so every channel has a distinct one.
        ch.chUrl = "rtsp://127.0.0.1:41554/ptt/" + id;
        return ch;
    }

    /**
     * Clears both queues of activities started by the launch before any test clicks.
     */
    private void drainStarted() {
        while (shadowOf(wt).getNextStartedActivityForResult() != null) {
        }
        while (shadowOf(wt).getNextStartedActivity() != null) {
        }
    }

    /**
     * View.performClick returns true only if a click listener ran, so this also fails when a
     * button has no listener.
     */
    private void click(int id) {
        assertTrue(wt.findViewById(id).performClick());
    }

    /** The popup the click opened: its class, request code and POPUP_TYPE. */
    private void assertOpened(Class<? extends Activity> clazz, int requestCode, Object popupType) {
        // Consumes one queued start, so consecutive calls check consecutive clicks in order.
        ShadowActivity.IntentForResult next = shadowOf(wt).getNextStartedActivityForResult();
        assertNotNull("nothing was opened", next);
        assertEquals(clazz.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        if (popupType != null) {
            // Compared through Bundle.get, so the expected value's boxed type must match the one
            // put in; null skips the check for popups without a type.
            assertEquals(popupType, next.intent.getBundleExtra(wtConst.BUNDLE).get(wtConst.POPUP_TYPE));
        }
    }

    @Test
    public void previousAndNextChannelMoveAlongTheList() {
        // From the second channel, left moves to the first.
        click(R.id.btn_changeChannel_left);
        assertEquals("lobby", ctx.getChannelInfo().chId);

        // at the first channel there is no previous one
        ctx.setChannelInfo(ctx.getStmConfig().channelInfoList.get(0));
        // At the first channel, left does nothing; right then moves one step from there.
        click(R.id.btn_changeChannel_left);
        assertEquals("lobby", ctx.getChannelInfo().chId);

        click(R.id.btn_changeChannel_right);
        assertEquals("ops", ctx.getChannelInfo().chId);
    }

    @Test
    public void channelNumberInputJoinsThatChannelOrSaysItIsMissing() {
        click(R.id.btn_go_to_channel);
        assertOpened(TwoButtonEditPopup.class, WalkieTalkie.REQUEST_INPUT_CHANNEL_NUMBER, wtConst.POPUP_TYPE_CHANNEL_NUM);

        // The result text is matched against channel numbers: "3" is the team channel's number, so
        // it is joined.
        shadowOf(wt).receiveResult(new Intent(wt, TwoButtonEditPopup.class), Activity.RESULT_OK,
                new Intent().putExtra(wtConst.RESULT, "3"));
        assertEquals("team", ctx.getChannelInfo().chId);

        // No channel has number 9, so the current channel stays and the missing-channel toast
        // shows.
        shadowOf(wt).receiveResult(new Intent(wt, TwoButtonEditPopup.class), Activity.RESULT_OK,
                new Intent().putExtra(wtConst.RESULT, "9"));
        assertEquals("team", ctx.getChannelInfo().chId);
        assertEquals(wt.getString(R.string.S225), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupButtonsOpenTheirPopups() {
        // Each button opens CommonPopup with its own request code and popup type; each
        // assertOpened consumes the start of the click before it.
        click(R.id.btn_favorite);
        assertOpened(CommonPopup.class, WalkieTalkie.REQUEST_FAVORITE, 3);
        click(R.id.btn_ptt);
        assertOpened(CommonPopup.class, WalkieTalkie.REQUEST_PTT, 5);
        click(R.id.btn_chat);
        assertOpened(CommonPopup.class, WalkieTalkie.REQUEST_CHAT, 6);
        click(R.id.btn_members_list);
        assertOpened(CommonPopup.class, WalkieTalkie.REQUEST_MEMBER_LIST, 21);
        click(R.id.rl_selectChannel);
        assertOpened(CommonPopup.class, WalkieTalkie.REQUEST_CHANNEL_LIST, 2);
        click(R.id.btn_specific);
        assertOpened(CommonPopup.class, WalkieTalkie.REQUEST_SERVER_SEARCH, 0);
    }

    @Test
    public void settingsOpenOnlyWithAProfileName() {
        // With no profile user name, the click opens nothing.
        click(R.id.btn_setting);
        assertNull(shadowOf(wt).getNextStartedActivityForResult());

        ctx.getStmConfig().profileInfoPacket.userName = "Alice";
        click(R.id.btn_setting);
        assertOpened(CommonPopup.class, WalkieTalkie.REQUEST_SETTINGS, 4);
    }

    @Test
    public void speakerButtonTogglesTheSpeakerphone() {
        AudioManager am = (AudioManager) wt.getSystemService(Context.AUDIO_SERVICE);
        // Compared with the starting state instead of a fixed value, so the test does not depend
        // on the speakerphone's initial setting; two clicks must restore it.
        boolean before = am.isSpeakerphoneOn();

        click(R.id.btn_speaker);
        assertEquals(!before, am.isSpeakerphoneOn());
        click(R.id.btn_speaker);
        assertEquals(before, am.isSpeakerphoneOn());
    }

    @Test
    public void dualChannelButtonSwitchesToTheOtherContext() {
        // The click must make the other context current, both on the screen and in the manager.
        click(R.id.btn_dual_change_channel);

        assertNotEquals("A", wt.pttContext.ctxId);
        assertEquals(wt.pttContext, PTTContextManager.getInstance().getCurrentPTTContext());
    }

    @Test
    public void connectButtonStartsTheChannelAndDisconnectStopsIt() {
        // The player is not started, so this click starts it and shows a ProgressDialog, which may
        // appear only after the main looper runs.
        click(R.id.btn_disconnect);
        // the player is asked to start, under the progress dialog
        AppUiTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 3000);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // Marking the player started by hand sends the next click down the stop path, which must
        // clear the flag.
        ctx.playerIsStarted = true;
        click(R.id.btn_disconnect);
        AppUiTestSupport.waitUntil(() -> !ctx.playerIsStarted, 3000);
        assertTrue(!ctx.playerIsStarted);
    }

    @Test
    public void userNameIsSavedWithoutCommasAndStars() {
        EditText name = (EditText) wt.findViewById(R.id.et_username);
        name.setText("Al,ice*");
        // Commas and stars are removed before saving: "Al,ice*" becomes "Alice" in both the
        // context and the field, with the saved toast.
        click(R.id.btn_save);

        assertEquals("Alice", ctx.getUserName());
        assertEquals("Alice", name.getText().toString());
        assertEquals(wt.getString(R.string.S393), ShadowToast.getTextOfLatestToast());

        // a blank name cannot be saved
        name.setText("  ");
        assertTrue(!wt.findViewById(R.id.btn_save).isEnabled());
    }

    private String text(int id) {
        return ((android.widget.TextView) wt.findViewById(id)).getText().toString();
    }

    @Test
    public void theNameButtonReadsSaveInStandardModeAndLogOutInLoginMode() {
        assertEquals("Save", text(R.id.btn_save));
        // a name from the profile can't be changed in standard mode, but Log out can always be tapped
        ctx.getStmConfig().profileInfoPacket.userName = "Alice";
        // startWalkieTalkie switches the screen's mode: in mode 1 a profile name disables the
        // button; in mode 2 it reads Log out, stays enabled and opens ExitPopup; back in mode 1 it
        // reads Save again.
        wt.startWalkieTalkie(1);
        assertTrue(!wt.findViewById(R.id.btn_save).isEnabled());
        wt.startWalkieTalkie(2);
        assertEquals("Log out", text(R.id.btn_save));
        assertTrue(wt.findViewById(R.id.btn_save).isEnabled());
        click(R.id.btn_save);
        assertOpened(ExitPopup.class, WalkieTalkie.REQUEST_LOGOUT, null);
        wt.startWalkieTalkie(1);
        assertEquals("Save", text(R.id.btn_save));
    }

    /**
     * The order here fixes the order of the labels passed to assertWords.
     */
    private static final int[] WORDS = {R.id.btn_go_to_channel, R.id.btn_bluetooth, R.id.btn_speaker, R.id.btn_disconnect,
            R.id.btn_specific, R.id.btn_one_to_many, R.id.btn_favorite, R.id.btn_setting, R.id.btn_members_list};

    /**
     * Walks the view ids, not the given words, so a call needs at least nine labels.
     */
    private void assertWords(String... words) {
        for (int i = 0; i < WORDS.length; i++) {
            assertEquals(words[i], text(WORDS[i]));
        }
    }

    /** Settings, its language list, the given entry; the settings popup is left open. */
    private CommonPopup chooseLanguage(int position) {
        // Opens settings (the caller must set a profile name first), then the language popup from
        // it, taps the row at the given position and hands the result back to settings.
        click(R.id.btn_setting);
        CommonPopup settings = AppUiTestSupport.started(wt, CommonPopup.class);
        assertTrue(settings.findViewById(R.id.btn_language).performClick());
        CommonPopup languages = AppUiTestSupport.started(settings, CommonPopup.class);
        android.widget.ListView list = (android.widget.ListView) languages.findViewById(R.id.list_language);
        list.getAdapter().getView(position, null, list).performClick();
        AppUiTestSupport.returnResult(settings, languages);
        // Idling runs the relabelling posted to the main looper, so the labels can be checked on
        // return.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void aLanguageChosenInSettingsRelabelsTheMainScreenAndTheScreensOpenedAfter() {
        ctx.getStmConfig().profileInfoPacket.userName = "Alice";
        // Position 4 is Spanish: settings, the main screen and a settings popup opened afterwards
        // are all relabelled.
        CommonPopup settings = chooseLanguage(4);
        assertEquals("Cerrar", ((android.widget.TextView) settings.findViewById(R.id.btn_close)).getText().toString());
        assertEquals("Hablar", text(R.id.btn_ptt));
        assertEquals("Guardar", text(R.id.btn_save));
        String[] spanish = {"Número de canal", "Bluetooth", "Altavoz", "Conectar", "Servidores", "Colgar", "Favoritos",
                "Ajustes", "Miembros"};
        assertWords(spanish);
        click(R.id.btn_setting);
        assertEquals("Cerrar", ((android.widget.TextView) AppUiTestSupport.started(wt, CommonPopup.class)
                .findViewById(R.id.btn_close)).getText().toString());

        // a relaunch in a new process, whose resources start in English, reads the saved language
        PlayerService.lang = "en";
        // Resetting PlayerService.lang and the resources to English leaves the saved choice as the
        // only way the new screen can still show Spanish.
        android.content.res.Configuration english = new android.content.res.Configuration();
        english.locale = java.util.Locale.ENGLISH;
        wt.getApplicationContext().getResources().updateConfiguration(english, null);
        wt = launch();
        drainStarted();
        assertWords(spanish);

        // Position 0 gives the Korean labels, position 1 the English ones.
        chooseLanguage(0);
        assertWords("채널 번호", "블루투스", "스피커", "연결", "서버", "통화 종료", "즐겨찾기", "설정", "참여자");
        chooseLanguage(1);
        assertEquals("PTT", text(R.id.btn_ptt));
        assertEquals("Chat", text(R.id.btn_chat));
        assertWords("Channel number", "Bluetooth", "Speaker", "Connect", "Servers", "End call", "Favourites", "Settings",
                "Members");
    }

    @Test
    public void logoutAsksFirstAndThenOpensLogin() {
        // nMode 2 turns the name button into Log out, which asks first through ExitPopup in its
        // logout view mode.
        PlayerService.nMode = 2;
        click(R.id.btn_save);
        ShadowActivity.IntentForResult next = shadowOf(wt).getNextStartedActivityForResult();
        assertEquals(ExitPopup.class.getName(), next.intent.getComponent().getClassName());
        assertEquals("TWO_BTN_LOGOUT", next.intent.getBundleExtra(wtConst.BUNDLE).getString("TWO_BTN_VIEW_MODE"));

        // Confirming with RESULT_OK clears the context's server info and opens login with
        // REQUEST_LOGIN.
        shadowOf(wt).receiveResult(next.intent, Activity.RESULT_OK, new Intent());
        assertNull(ctx.getServerInfo());
        assertOpened(login.class, WalkieTalkie.REQUEST_LOGIN, null);
    }
}
