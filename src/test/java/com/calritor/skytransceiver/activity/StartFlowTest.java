/*
 * Drives WalkieTalkie's start-up screens one at a time. A test launches the app, reads the next
 * activity it started for result from its shadow, builds that activity from the intent, clicks its
 * buttons and returns its result to WalkieTalkie. The saved mode decides the first screen: mode
 * selection for 0, and login when no mode is saved. Choosing mode 1 leads through the service
 * agreement to the server search. Static fields on PlayerService, the agreement flag and nMode,
 * are checked alongside, so resetStatics runs before each test.
 */
package com.calritor.skytransceiver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.popup.CommonPopup;
import com.calritor.skytransceiver.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.calritor.skytransceiver.activity.AppUiTestSupport.launch;
import static com.calritor.skytransceiver.activity.AppUiTestSupport.returnResult;
import static com.calritor.skytransceiver.activity.AppUiTestSupport.savedMode;
import static com.calritor.skytransceiver.activity.AppUiTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start-up: the launcher start opens mode selection or login by the saved mode; mode selection
 * hands its choice back; the standard mode asks for the service agreement first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Before
    public void setUp() throws Exception {
        // Runs first in each test, so the static flags asserted below reflect only this test's
        // steps.
        AppUiTestSupport.resetStatics();
    }

    /**
     * Pops the next activity started for result and fails unless it is of the given class. Each
     * call consumes one start, so calls must follow the order WalkieTalkie starts them; a null
     * start fails with a NullPointerException.
     */
    private static ShadowActivity.IntentForResult opened(WalkieTalkie wt, Class<?> clazz) {
        ShadowActivity.IntentForResult next = shadowOf(wt).getNextStartedActivityForResult();
        assertEquals(clazz.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    @Test
    public void savedModeZeroOpensModeSelectionAndStandardModeNeedsTheAgreement() {
        // With mode 0 saved, the launch is expected to open mode selection.
        savedMode(0);
        WalkieTalkie wt = launch();
        ShadowActivity.IntentForResult next = opened(wt, selectMode.class);
        assertEquals(WalkieTalkie.REQUEST_SELECT_MODE, next.requestCode);

        selectMode select = Robolectric.buildActivity(selectMode.class, next.intent).setup().get();
        // The first mode button finishes the screen with result 1 and isClickBtn set, which tells
        // a click apart from the back key.
        select.findViewById(R.id.firstModeButton).performClick();
        Intent result = shadowOf(select).getResultIntent();
        assertTrue(select.isFinishing());
        assertEquals(1, result.getIntExtra(wtConst.RESULT, -1));
        assertTrue(result.getBooleanExtra("isClickBtn", false));

        // Feeds that result to WalkieTalkie as if mode selection had returned on its own.
        shadowOf(wt).receiveResult(next.intent, shadowOf(select).getResultCode(), result);
        ServiceAgreement agreement = started(wt, ServiceAgreement.class);
        // The agree button is enabled only while both the terms and the privacy boxes are checked.
        // Terms alone leaves it off, both turn it on, and unchecking terms turns it off again.
        assertFalse(agreement.findViewById(R.id.btnAgree).isEnabled());

        ((CheckBox) agreement.findViewById(R.id.termsCheck)).setChecked(true);
        assertFalse(agreement.findViewById(R.id.btnAgree).isEnabled());
        ((CheckBox) agreement.findViewById(R.id.privacyCheck)).setChecked(true);
        assertTrue(agreement.findViewById(R.id.btnAgree).isEnabled());
        ((CheckBox) agreement.findViewById(R.id.termsCheck)).setChecked(false);
        assertFalse(agreement.findViewById(R.id.btnAgree).isEnabled());
        ((CheckBox) agreement.findViewById(R.id.termsCheck)).setChecked(true);
        agreement.findViewById(R.id.btnAgree).performClick();
        assertTrue(shadowOf(agreement).getResultIntent().getBooleanExtra("isServiceAgreement", false));

        // agreed: the standard mode starts with the server search, as no server is known yet
        returnResult(wt, agreement);
        // Agreeing sets the static agreement flag and saves mode 1 under APPLICATION_MODE.
        assertTrue(PlayerService.isServiceAgreement);
        assertEquals(1, wt.getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, 0).getInt("APPLICATION_MODE", -1));
        next = opened(wt, CommonPopup.class);
        assertEquals(WalkieTalkie.REQUEST_SERVER_SEARCH, next.requestCode);
        // The server search is the popup of type 0, started with REQUEST_SERVER_SEARCH.
        assertEquals(0, next.intent.getBundleExtra(wtConst.BUNDLE).getInt(wtConst.POPUP_TYPE, -1));
    }

    @Test
    public void cancelledAgreementBringsModeSelectionBack() {
        savedMode(0);
        WalkieTalkie wt = launch();
        opened(wt, selectMode.class);
        // Sends the result the first mode button would give, without building mode selection.
        shadowOf(wt).receiveResult(new Intent(wt, selectMode.class), android.app.Activity.RESULT_OK,
                new Intent().putExtra(wtConst.RESULT, 1).putExtra("isClickBtn", true));
        ServiceAgreement agreement = started(wt, ServiceAgreement.class);

        // Cancelling the agreement sends WalkieTalkie back to mode selection instead of on to the
        // server search.
        agreement.findViewById(R.id.btnCancel).performClick();
        returnResult(wt, agreement);
        opened(wt, selectMode.class);
    }

    @Test
    public void agreementLinksShowTheTermsAndPrivacyPagesInTheDeviceLanguage() {
        // Built without an intent; under the test's default English locale the links load the _en
        // pages.
        ServiceAgreement agreement = Robolectric.buildActivity(ServiceAgreement.class).setup().get();
        agreement.findViewById(R.id.termsLink).performClick();
        ServiceAgreementInfo terms = started(agreement, ServiceAgreementInfo.class);
        assertEquals(terms.getString(R.string.terms_of_use),
                ((TextView) terms.findViewById(R.id.info_title)).getText().toString());
        assertEquals("http://www.terms-host.example/termofuse_en.html",
                shadowOf((WebView) terms.findViewById(R.id.webViewInfo)).getLastLoadedUrl());

        agreement.findViewById(R.id.privacyLink).performClick();
        ServiceAgreementInfo privacy = started(agreement, ServiceAgreementInfo.class);
        assertEquals(privacy.getString(R.string.privacy),
                ((TextView) privacy.findViewById(R.id.info_title)).getText().toString());
        assertEquals("http://www.terms-host.example/privacy_en.html",
                shadowOf((WebView) privacy.findViewById(R.id.webViewInfo)).getLastLoadedUrl());
        // The info screen's cancel button simply finishes it.
        privacy.findViewById(R.id.btnCancel).performClick();
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void backOnModeSelectionReturnsNoChoice() {
        selectMode select = Robolectric.buildActivity(selectMode.class).setup().get();
        // Back returns result 0 without the isClickBtn extra, unlike the mode button.
        select.onBackPressed();

        Intent result = shadowOf(select).getResultIntent();
        assertEquals(0, result.getIntExtra(wtConst.RESULT, -1));
        assertFalse(result.hasExtra("isClickBtn"));
    }

    @Test
    public void launchWithoutSavedModeOpensLoginWhoseModeLinkLeadsToModeSelection() {
        // With no mode saved, the launch opens login with EXIT_TYPE set and PlayerService.nMode at
        // 2.
        WalkieTalkie wt = launch();
        ShadowActivity.IntentForResult next = opened(wt, login.class);
        assertEquals(WalkieTalkie.REQUEST_LOGIN, next.requestCode);
        Bundle args = next.intent.getBundleExtra(wtConst.BUNDLE);
        assertTrue(args.getBoolean("EXIT_TYPE", false));
        assertEquals(2, PlayerService.nMode);

        login screen = Robolectric.buildActivity(login.class, next.intent).setup().get();
        // The mode link ends login. Once its result is back, WalkieTalkie opens mode selection and
        // nMode is then 0.
        screen.findViewById(R.id.selectMode).performClick();
        returnResult(wt, screen);
        opened(wt, selectMode.class);
        assertEquals(0, PlayerService.nMode);
    }
}
