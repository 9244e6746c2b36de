/*
 * Drives the app's popup activities under Robolectric: each test opens a popup the way the app
 * does, clicks its buttons and checks the result code, the result intent and the PlayerService
 * flags the popup changes. A popup started from another popup is fetched from the starter's next
 * started intent by started. Its result reaches the starter only when returnResult hands it over,
 * so every chain is walked one level at a time. Before each test the shared statics are reset and
 * a current context holding two channels is built, with the first channel joined.
 */
package com.calritor.skytransceiver.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.calritor.skytransceiver.popup.PopupTestSupport.channel;
import static com.calritor.skytransceiver.popup.PopupTestSupport.currentContext;
import static com.calritor.skytransceiver.popup.PopupTestSupport.host;
import static com.calritor.skytransceiver.popup.PopupTestSupport.open;
import static com.calritor.skytransceiver.popup.PopupTestSupport.popupType;
import static com.calritor.skytransceiver.popup.PopupTestSupport.returnResult;
import static com.calritor.skytransceiver.popup.PopupTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The confirm, exit, delete and text entry popups, each opened by the call its starter makes and
 * answered through its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupDialogsTest {

    /**
     * The activity the popups are started from, built fresh in setUp and also stored in
     * WalkieTalkie.instance, so static starters such as popupPrivateChannel open their popup from
     * it.
     */
    WalkieTalkie host;
    /**
     * Current PTT context of the test; the forced update test writes the upgrade URL into its
     * config before asking the host for the popup.
     */
    PTTContext ctx;

    /**
     * resetStatics must run before currentContext and host, or they would reuse singletons and
     * screens left over from an earlier test; isGpsOn is cleared afterwards so the location test
     * starts with location off.
     */
    @Before
    public void setUp() throws Exception {
        PopupTestSupport.resetStatics();
        // The order matters: the first channel is the joined one, so the password popup shows "1.
        // Lobby" and a channel number of "1" names the current channel.
        ctx = currentContext(channel("lobby", "1", "Lobby", "rtsp://127.0.0.1:41554/ptt/lobby"),
                channel("ops", "2", "Operations", "rtsp://127.0.0.1:41554/ptt/ops"));
        host = host();
        PlayerService.isGpsOn = false;
    }

    /**
     * Opens popup type 4 with request code 8 through the host; every test that clicks btn_gps_on,
     * btn_exit, btn_security or btn_delete_info starts from this popup.
     */
    private CommonPopup settings() {
        return open(host, CommonPopup.class, popupType(4), 8);
    }

    @Test
    public void confirmPopupYesTurnsLocationOnAndNoLeavesItOff() {
        // No is tried first, so the false check proves that the cancelled confirm leaves location
        // off rather than merely never having been answered.
        CommonPopup settings = settings();
        settings.findViewById(R.id.btn_gps_on).performClick();
        ConfirmPopup confirm = started(settings, ConfirmPopup.class);
        assertEquals(settings.getString(R.string.gps_confirm_message),
                ((TextView) confirm.findViewById(R.id.confirm_message)).getText().toString());

        confirm.findViewById(R.id.btnConfirmNo).performClick();
        assertTrue(confirm.isFinishing());
        // Robolectric does not route a finished child's result on its own; without this call the
        // settings popup would never see the answer.
        returnResult(settings, confirm);
        assertFalse(PlayerService.isGpsOn);

        // started consumes the intent it reads, so a second click is needed to get a fresh
        // ConfirmPopup for the Yes path.
        settings.findViewById(R.id.btn_gps_on).performClick();
        confirm = started(settings, ConfirmPopup.class);
        confirm.findViewById(R.id.btnConfirmYes).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        returnResult(settings, confirm);
        assertTrue(PlayerService.isGpsOn);
        // Yes also persists the choice: locationUsing in the WalkieTalkie_DATA preferences must be
        // true, not only the static flag.
        assertTrue(settings.getSharedPreferences("WalkieTalkie_DATA", 0).getBoolean("locationUsing", false));
    }

    @Test
    public void exitPopupYesClosesTheSettingsAndNoKeepsThem() {
        // The exit answer travels one level up: No must leave the settings popup running, while
        // Yes finishes it with RESULT_OK for its own starter.
        CommonPopup settings = settings();
        settings.findViewById(R.id.btn_exit).performClick();
        ExitPopup exit = started(settings, ExitPopup.class);
        assertEquals(exit.getString(R.string.popup_exit_message),
                ((TextView) exit.findViewById(R.id.txtExitMesg)).getText().toString());

        exit.findViewById(R.id.btnConfirmNo).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(exit).getResultCode());
        returnResult(settings, exit);
        assertFalse(settings.isFinishing());

        settings.findViewById(R.id.btn_exit).performClick();
        exit = started(settings, ExitPopup.class);
        exit.findViewById(R.id.btnConfirmYes).performClick();
        returnResult(settings, exit);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void logoutConfirmedInMoreLoginIsPassedUpAsLogout() {
        // resetStatics sets nMode to 1; with 2 the security button opens a second CommonPopup that
        // offers logout, and it must be set before the settings popup is built.
        PlayerService.nMode = 2;
        CommonPopup settings = settings();
        settings.findViewById(R.id.btn_security).performClick();
        CommonPopup moreLogin = started(settings, CommonPopup.class);
        moreLogin.findViewById(R.id.btn_logout).performClick();
        ExitPopup exit = started(moreLogin, ExitPopup.class);
        assertEquals(exit.getString(R.string.dialog_logout_msg),
                ((TextView) exit.findViewById(R.id.txtExitMesg)).getText().toString());

        exit.findViewById(R.id.btnConfirmYes).performClick();
        // The "Logout" result is relayed twice: from the exit popup to the login popup, then from
        // that popup to settings, which finishes with the same string.
        returnResult(moreLogin, exit);
        assertEquals("Logout", shadowOf(moreLogin).getResultIntent().getStringExtra(wtConst.RESULT));
        returnResult(settings, moreLogin);
        assertTrue(settings.isFinishing());
        assertEquals("Logout", shadowOf(settings).getResultIntent().getStringExtra(wtConst.RESULT));
    }

    @Test
    public void deleteInfoYesReturnsSelectModeAndNoReturnsNothing() {
        // Confirming the deletion must move viewMode from 1 to 0 and return "selectMode";
        // answering No returns RESULT_CANCELED and keeps settings open.
        PlayerService.viewMode = 1;
        CommonPopup settings = settings();
        settings.findViewById(R.id.btn_delete_info).performClick();
        DeleteInfoPopup delete = started(settings, DeleteInfoPopup.class);
        delete.findViewById(R.id.btnConfirmNo).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(delete).getResultCode());
        returnResult(settings, delete);
        assertFalse(settings.isFinishing());

        settings.findViewById(R.id.btn_delete_info).performClick();
        delete = started(settings, DeleteInfoPopup.class);
        delete.findViewById(R.id.btnConfirmYes).performClick();
        returnResult(settings, delete);
        assertEquals("selectMode", shadowOf(settings).getResultIntent().getStringExtra(wtConst.RESULT));
        assertEquals(0, PlayerService.viewMode);
    }

    @Test
    public void passwordEntryRefusesEmptyInputAndReturnsThePassword() {
        // Started from WalkieTalkie.instance, which host() set, so the popup is read from the
        // host's started intents.
        WalkieTalkie.popupPrivateChannel();
        TwoButtonEditPopup edit = started(host, TwoButtonEditPopup.class);
        assertEquals("1. Lobby", ((TextView) edit.findViewById(R.id.channelName)).getText().toString());
        Button ok = (Button) edit.findViewById(R.id.btn_confirm);
        EditText field = (EditText) edit.findViewById(R.id.editText);
        // The field starts empty, so the confirm button begins disabled and follows the text from
        // then on: enabled for "lobby", disabled again for "".
        assertFalse(ok.isEnabled());

        // a password that happens to equal the channel id is still a password
        field.setText("lobby");
        assertTrue(ok.isEnabled());
        field.setText("");
        assertFalse(ok.isEnabled());
        field.setText("lobby");
        ok.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("lobby", shadowOf(edit).getResultIntent().getStringExtra(wtConst.RESULT));
    }

    @Test
    public void channelNumberEntryReturnsANewNumberAndCancelsTheCurrentOne() {
        // Here POPUP_TYPE carries a string constant, whereas the settings popup gets an int
        // through popupType.
        Bundle bundle = new Bundle();
        bundle.putString(wtConst.POPUP_TYPE, wtConst.POPUP_TYPE_CHANNEL_NUM);
        // Opened through WalkieTalkie.startActivityForResult with the request code the host uses
        // for channel number input, as the app does.
        TwoButtonEditPopup edit = open(host, TwoButtonEditPopup.class, bundle, WalkieTalkie.REQUEST_INPUT_CHANNEL_NUMBER);
        ((EditText) edit.findViewById(R.id.editText)).setText("2");
        edit.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("2", shadowOf(edit).getResultIntent().getStringExtra(wtConst.RESULT));

        // Same bundle, but "1" is the joined channel's number, so the popup cancels and sets no
        // result intent at all.
        edit = open(host, TwoButtonEditPopup.class, bundle, WalkieTalkie.REQUEST_INPUT_CHANNEL_NUMBER);
        ((EditText) edit.findViewById(R.id.editText)).setText("1");
        edit.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertNull(shadowOf(edit).getResultIntent());
    }

    @Test
    public void forcedUpdateCannotBeClosedAndOkOpensTheUpgradePage() {
        // The URL set here must come back unchanged as the data of the ACTION_VIEW intent that OK
        // starts.
        ctx.getStmConfig().provisionInfoPacket.upgradeURL = "http://update.example/skytransceiver";
        host.updatePopupCreate();
        CommonPopup update = started(host, CommonPopup.class);
        // With the close button gone, OK or Cancel are the only ways out of the forced update
        // popup.
        assertEquals(View.GONE, update.findViewById(R.id.btn_close).getVisibility());
        update.findViewById(R.id.btn_ok).performClick();
        Intent page = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://update.example/skytransceiver", page.getDataString());
        assertTrue(update.isFinishing());

        host.updatePopupCreate();
        update = started(host, CommonPopup.class);
        // Unlike the channel number cancel, Cancel here still sets a result intent along with
        // RESULT_CANCELED.
        update.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(update).getResultCode());
        assertNotNull(shadowOf(update).getResultIntent());
    }
}
