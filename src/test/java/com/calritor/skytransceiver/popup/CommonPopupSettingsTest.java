/*
 * Checks the settings screens of CommonPopup: each choice made in settings (type 4), its
 * more-settings child, the login child, the storage dialogs and the language list (type 7) is
 * written to the "WalkieTalkie_DATA" preferences and shown again when the screen is reopened. The
 * setting values also live as PlayerService statics that persist between tests, so setUp sets each
 * of them to a known value. Child popups are started by clicking the parent's buttons, fetched
 * with started, and their results are handed back with returnResult before the parent is checked.
 */
package com.calritor.skytransceiver.popup;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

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
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings (type 4), more settings (type 17) and the language list (type 7): each choice is saved
 * and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonPopupSettingsTest {

    WalkieTalkie host;
    /**
     * The what codes of messages reaching the WalkieTalkie handler; the language test looks for
     * 204 among them.
     */
    final List<Integer> walkieTalkieMessages = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        PopupTestSupport.resetStatics();
        currentContext(channel("lobby", "1", "Lobby", "rtsp://127.0.0.1:41554/ptt/lobby"));
        PTTContextManager.getInstance().setWalkieTalkieHander(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                walkieTalkieMessages.add(msg.what);
            }
        });
        host = host();
        // These statics outlive a single test, so each one is set to a fixed value before any
        // popup reads it.
        PlayerService.viewMode = 0;
        PlayerService.isNotSilentReconnect = false;
        PlayerService.isEarPhonePressHold = false;
        PlayerService.isAutoForeground = false;
        PlayerService.isUseDefinedPTTbtn = false;
        PlayerService.isGroupAutoEnable = true;
        PlayerService.pttButtonType = 1;
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; "WalkieTalkie_DATA" is the file the popups write their
        // choices to, as the assertions show.
        return host.getSharedPreferences("WalkieTalkie_DATA", 0);
    }

    private CommonPopup moreSettings() {
        CommonPopup settings = open(host, CommonPopup.class, popupType(4), 8);
        settings.findViewById(R.id.btn_more_settings).performClick();
        return started(settings, CommonPopup.class);
    }

    private static String text(CommonPopup popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    @Test
    public void eachSettingIsSavedAndShownAgainAfterReload() {
        CommonPopup settings = open(host, CommonPopup.class, popupType(4), 8);
        // "Normal" carries the label because viewMode was set to 0 in setUp.
        assertEquals("Normal", text(settings, R.id.btn_view_mode_normal));
        settings.findViewById(R.id.btn_view_mode_simple).performClick();
        assertEquals("Simple", text(settings, R.id.btn_view_mode_simple));

        settings.findViewById(R.id.btn_more_settings).performClick();
        CommonPopup more = started(settings, CommonPopup.class);
        more.findViewById(R.id.btn_silent_on).performClick();
        more.findViewById(R.id.btn_notify_on).performClick();
        more.findViewById(R.id.btn_auto_foreground_on).performClick();
        more.findViewById(R.id.btn_ptt_defined_on).performClick();
        more.findViewById(R.id.btn_group_off).performClick();
        ((RadioGroup) more.findViewById(R.id.radio_group_ptt_type)).check(R.id.radio_ptt_type_double);

        // The preferences are read while both popups are still open, so each choice is written at
        // the moment it is made.
        SharedPreferences p = prefs();
        assertEquals(1, p.getInt("VIEW_MODE", 0));
        assertTrue(p.getBoolean("not_silent", false));
        // btn_notify_on writes EARPHONE_PRESS_HOLD, the same key the earphone buttons use.
        assertTrue(p.getBoolean("EARPHONE_PRESS_HOLD", false));
        assertTrue(p.getBoolean("autoForeground", false));
        assertTrue(p.getBoolean("useDefinedPTTbtn", false));
        assertFalse(p.getBoolean("GROUP_ENABLE", true));
        assertEquals(2, p.getInt("buttonType", 0));

        // the service reads the settings back at its start with these loaders
        PlayerService.viewMode = 0;
        PlayerService.isNotSilentReconnect = false;
        PlayerService.isEarPhonePressHold = false;
        PlayerService.isAutoForeground = false;
        PlayerService.isUseDefinedPTTbtn = false;
        PlayerService.isGroupAutoEnable = true;
        PlayerService.pttButtonType = 1;
        // Whatever loadViewMode and loadSilentState return is not used here; the other four flags
        // are assigned from loadBoolean with the same defaults the assertions above used.
        CommonPopup.loadViewMode(host);
        CommonPopup.loadSilentState(host);
        PlayerService.isAutoForeground = CommonPopup.loadBoolean(host, "autoForeground", false);
        PlayerService.isUseDefinedPTTbtn = CommonPopup.loadBoolean(host, "useDefinedPTTbtn", false);
        PlayerService.isGroupAutoEnable = CommonPopup.loadBoolean(host, "GROUP_ENABLE", true);
        PlayerService.isEarPhonePressHold = CommonPopup.loadBoolean(host, "EARPHONE_PRESS_HOLD", false);

        settings = open(host, CommonPopup.class, popupType(4), 8);
        assertEquals("Simple", text(settings, R.id.btn_view_mode_simple));
        // After the reload only the selected view-mode button shows a label; the normal one is
        // blank.
        assertEquals("", text(settings, R.id.btn_view_mode_normal));
        settings.findViewById(R.id.btn_more_settings).performClick();
        more = started(settings, CommonPopup.class);
        assertEquals("ON", text(more, R.id.btn_silent_on));
        assertEquals("ON", text(more, R.id.btn_notify_on));
        assertEquals("ON", text(more, R.id.btn_earphone_on));
        assertEquals("ON", text(more, R.id.btn_auto_foreground_on));
        assertEquals("ON", text(more, R.id.btn_ptt_defined_on));
        assertEquals("OFF", text(more, R.id.btn_group_off));
        assertEquals(R.id.radio_ptt_type_double,
                ((RadioGroup) more.findViewById(R.id.radio_group_ptt_type)).getCheckedRadioButtonId());
    }

    @Test
    public void bothEarphoneButtonPairsToggleTheHoldSetting() {
        CommonPopup more = moreSettings();
        // The earphone and notify button pairs drive the same setting: turning one on shows "ON"
        // on the other, and btn_notify_off clears the flag that btn_earphone_off then shows.
        more.findViewById(R.id.btn_earphone_on).performClick();
        assertTrue(PlayerService.isEarPhonePressHold);
        assertTrue(prefs().getBoolean("EARPHONE_PRESS_HOLD", false));
        assertEquals("ON", text(more, R.id.btn_notify_on));
        more.findViewById(R.id.btn_notify_off).performClick();
        assertFalse(PlayerService.isEarPhonePressHold);
        assertEquals("OFF", text(more, R.id.btn_earphone_off));
    }

    @Test
    public void maxStorageIsSavedOnlyWithinTenMegabytesAndTheFreeSpace() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100000 total, free and available blocks are registered for the external storage
        // directory, which is marked as mounted just above.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // 100000 × 4096 is 409,600,000 bytes, and integer division by 1,048,576 turns that into
        // 390 MB.
        long free = 100000L * 4096;
        CommonPopup more = moreSettings();
        EditText size = (EditText) more.findViewById(R.id.et_max_storage);
        Button apply = (Button) more.findViewById(R.id.btn_storage_apply);
        // With no saved limit the field shows 100.
        assertEquals("100", size.getText().toString());

        size.setText("");
        // Apply is disabled while the field is empty.
        assertFalse(apply.isEnabled());
        size.setText("5");
        // 5 is below the 10 MB minimum.
        apply.performClick();
        assertEquals(more.getString(R.string.storage_min_size), ShadowToast.getTextOfLatestToast());
        // 390 + 1 = 391 MB, which exceeds the free space.
        size.setText(String.valueOf(free / (1024 * 1024) + 1));
        apply.performClick();
        assertEquals(more.getString(R.string.storage_exceeds_free), ShadowToast.getTextOfLatestToast());
        size.setText("-5");
        apply.performClick();
        assertEquals(more.getString(R.string.storage_invalid_value), ShadowToast.getTextOfLatestToast());
        // None of the three rejected values was saved, so the limit is still 100.
        assertEquals(100L, CommonPopup.loadMaxStorageSize(host));

        size.setText("50");
        apply.performClick();
        // 50 lies between 10 and 390 and is saved.
        assertEquals(50L, CommonPopup.loadMaxStorageSize(host));
    }

    @Test
    public void aNewStoragePathIsSavedOnlyAfterTheWarningIsConfirmed() {
        CommonPopup more = moreSettings();
        more.findViewById(R.id.btn_save_path).performClick();
        CommonPopup paths = started(more, CommonPopup.class);
        ListView list = (ListView) paths.findViewById(R.id.list_path);
        // The app's own folder is the last row of the path list; its index is kept so the same row
        // can be picked again later.
        int appFolder = list.getAdapter().getCount() - 1;
        View row = list.getAdapter().getView(appFolder, null, list);
        assertEquals(more.getString(R.string.storage_app_files), ((TextView) row.findViewById(R.id.tv_path)).getText().toString());
        row.performClick();
        returnResult(more, paths);

        CommonPopup warning = started(more, CommonPopup.class);
        warning.findViewById(R.id.btn_cancel).performClick();
        returnResult(more, warning);
        // Picking a path does not save it by itself; a warning popup follows, and cancelling it
        // leaves no storagePath key.
        assertFalse(prefs().contains("storagePath"));

        more.findViewById(R.id.btn_save_path).performClick();
        paths = started(more, CommonPopup.class);
        list = (ListView) paths.findViewById(R.id.list_path);
        list.getAdapter().getView(appFolder, null, list).performClick();
        returnResult(more, paths);
        warning = started(more, CommonPopup.class);
        warning.findViewById(R.id.btn_ok).performClick();
        returnResult(more, warning);
        // Confirming the warning stores filesDir as storagePath; loadStoragePath returns it as its
        // first element, and the button then reads "App folder".
        assertEquals(host.getFilesDir().toString(), prefs().getString("storagePath", ""));
        assertEquals(host.getFilesDir().toString(), CommonPopup.loadStoragePath(host)[0]);
        assertEquals("App folder", text(more, R.id.btn_save_path));
    }

    @Test
    public void autoLoginIsSavedForTheNextStart() {
        PlayerService.nMode = 2;
        PlayerService.requestIsAutoLogin = false;
        CommonPopup settings = open(host, CommonPopup.class, popupType(4), 8);
        settings.findViewById(R.id.btn_security).performClick();
        CommonPopup moreLogin = started(settings, CommonPopup.class);
        // btn_auto_login_on toggles the setting: the first click sets requestIsAutoLogin and
        // stores LOAD_LOGIN_AUTO_CHECK as true.
        moreLogin.findViewById(R.id.btn_auto_login_on).performClick();
        assertTrue(PlayerService.requestIsAutoLogin);
        assertTrue(prefs().getBoolean("LOAD_LOGIN_AUTO_CHECK", false));
        assertEquals("ON", text(moreLogin, R.id.btn_auto_login_on));
        moreLogin.findViewById(R.id.btn_auto_login_on).performClick();
        // The read uses true as its default, so the check only passes if the second click really
        // stored false.
        assertFalse(prefs().getBoolean("LOAD_LOGIN_AUTO_CHECK", true));
    }

    @Test
    public void choosingALanguageRelabelsTheSettingsAndTellsTheCaller() {
        PlayerService.lang = "en";
        CommonPopup settings = open(host, CommonPopup.class, popupType(4), 8);
        assertEquals("English", text(settings, R.id.btn_language));

        settings.findViewById(R.id.btn_language).performClick();
        CommonPopup languages = started(settings, CommonPopup.class);
        ListView list = (ListView) languages.findViewById(R.id.list_language);
        // The list holds five languages; row 2 is Japanese, "ja".
        assertEquals(5, list.getAdapter().getCount());
        list.getAdapter().getView(2, null, list).performClick();
        returnResult(settings, languages);

        assertEquals("ja", PlayerService.lang);
        assertEquals("ja", CommonPopup.loadLanguage(host));
        // After the child returns, settings relabels btn_language with the chosen language's own
        // name.
        assertEquals("日本語", text(settings, R.id.btn_language));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs the message the language change posted, so 204 is among the captured codes.
        assertTrue(walkieTalkieMessages.contains(204));

        settings.findViewById(R.id.btn_close).performClick();
        // After a language change, closing settings reports "Language" as its RESULT string.
        assertEquals("Language", shadowOf(settings).getResultIntent().getStringExtra(wtConst.RESULT));
    }

    @Test
    public void aChildPopupDoesNotLeaveItsTypeToTheParent() {
        CommonPopup settings = open(host, CommonPopup.class, popupType(4), 8);
        settings.findViewById(R.id.btn_language).performClick();
        CommonPopup languages = started(settings, CommonPopup.class);
        // popup_type is static and shared by every CommonPopup; the language child sets it to 7,
        // and returning to the parent must restore 4.
        assertEquals(7, CommonPopup.popup_type);
        languages.findViewById(R.id.btn_close).performClick();
        returnResult(settings, languages);
        assertEquals(4, CommonPopup.popup_type);
    }
}
