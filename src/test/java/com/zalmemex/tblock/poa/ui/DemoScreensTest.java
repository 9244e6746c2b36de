/*
 * Builds each demo activity with Robolectric, clicks its controls and checks the results through
 * shadows, stored preferences and PlayerController states. setUp points every test at the lobby
 * channel of the shared stub servers and clears PoaConfig.playUri; storeUri writes the URI that
 * the players read. Tests that play first turn off each controller's licence check and then click
 * play. They then poll with await until playing sees state 1003 on the expected URI.
 * ActivityController drives the lifecycle steps that check that leaving a screen stops its
 * players.
 */
package com.zalmemex.tblock.poa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalmemex.tblock.poa.core.controller.PlayerController;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.LicenceHandler;
import stubs.StubServers;

/**
 * The library's demo screens open under Robolectric and their controls reach their code; the
 * players play the URI the settings screens store, aimed at the stand-in RTSP server.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoScreensTest {

    String lobbyUri;

    @Before
    public void setUp() throws Exception {
        // Every test starts from the lobby channel's URL, taken from the shared stub servers.
        lobbyUri = StubServers.shared().data.channels.get("lobby").url;
        // the players need OpenGL ES 2.0, which the factory grants to emulator builds
        ShadowBuild.setFingerprint("generic/sdk/generic:15/test/1:userdebug/test-keys");
        // Cleared so the PlayerUI test shows that the URI is loaded from preferences, not left
        // over from an earlier test in the same JVM.
        PoaConfig.playUri = "";
    }

    void storeUri(String uri) {
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so an activity built right after
        // reads the new value.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
                .putString("dataSourceURI1", uri).commit();
    }

    /**
     * Polls for up to 20 seconds. Each round idles the main looper so that tasks posted to it run,
     * then checks the condition and sleeps 20 ms.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /** Begins behind the licence check: the stand-in refuses every key (see ApplLicenseAuthManagerTest). */
    static PlayerController behindLicenceCheck(PlayerController controller) {
        // The private field is set by reflection, so renaming licenseCheckEnabled breaks these
        // tests at run time, not at compile time.
        ReflectionHelpers.setField(controller, "licenseCheckEnabled", false);
        return controller;
    }

    /** Started (1003) on the URI. */
    static Callable<Boolean> playing(final PlayerController controller, final String uri) {
        return new Callable<Boolean>() {
            // A player in state 1003 on another URI does not count, so a stale source can't
            // satisfy the wait.
            public Boolean call() { return uri.equals(controller.getDataSourceUri()) && controller.getState() == 1003; }
        };
    }

    static boolean change(EditTextPreference preference, String text) {
        // The text goes into the dialog's edit box and straight to the change listener. The
        // listener's return value tells whether the value is accepted.
        preference.getEditText().setText(text);
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, text);
    }

    @Test
    public void settingsScreensStoreTheUriUnderTheKeyThePlayersRead() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // An accepted change must also be stored under the key the players read.
        assertTrue(change(settings.uriPreference, lobbyUri));
        assertEquals(lobbyUri, SettingsActivity.getConfigString(settings, "dataSourceURI1", null));

        // an empty URI is refused and the stored one stays
        assertFalse(change(settings.uriPreference, ""));
        // The refusal is shown as a toast, read back through ShadowToast.
        assertEquals("You should set announceUri", ShadowToast.getTextOfLatestToast());
        assertEquals(lobbyUri, SettingsActivity.getConfigString(settings, "dataSourceURI1", null));

        // the URI screen shows the stored value and stores its own edit under the same key
        UriSettingsActivity uriSettings = Robolectric.buildActivity(UriSettingsActivity.class).setup().get();
        // The second screen's summary shows the value stored by the first, so both screens use the
        // same preferences.
        assertEquals(lobbyUri, uriSettings.uriPreference.getSummary());
        String opsUri = lobbyUri.replace("lobby", "ops");
        assertTrue(change(uriSettings.uriPreference, opsUri));
        // Read through the first screen, proving the edit landed under the shared key.
        assertEquals(opsUri, SettingsActivity.getConfigString(settings, "dataSourceURI1", null));

        // Back leads to the player
        settings.onBackPressed();
        // Robolectric records the started activity instead of launching it. The next one must be
        // the player, and the settings screen must finish itself.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(PlayerUI.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void multiPlayerPlayStartsEveryPlayerOnTheStoredUri() throws Exception {
        storeUri(lobbyUri);
        ActivityController<MultiPlayerActivity> screen = Robolectric.buildActivity(MultiPlayerActivity.class).setup();
        MultiPlayerActivity activity = screen.get();
        // Before play, the layout holds one child.
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.layout3)).getChildCount());
        for (PlayerController controller : activity.controllers) {
            // This has to happen before the click, since play starts the checks.
            behindLicenceCheck(controller);
        }

        activity.findViewById(R.id.play_button).performClick();

        for (PlayerController controller : activity.controllers) {
            // Each player is awaited in turn, so the total wait can reach 20 seconds per player.
            await(playing(controller, lobbyUri));
        }

        // back on the screen after leaving it: the playing set is stopped before new players come
        PlayerController[] playing = activity.controllers.clone();
        screen.pause().stop().restart();
        for (int i = 0; i < playing.length; i++) {
            assertTrue(activity.controllers[i] != playing[i]);
            assertTrue(playing[i].getState() != 1003);
        }
    }

    @Test
    public void playerUiPlaysTheStoredUriAndItsChannelConnects() throws Exception {
        storeUri(lobbyUri);
        ActivityController<PlayerUI> screen = Robolectric.buildActivity(PlayerUI.class).setup();
        PlayerUI player = screen.get();
        // Setup alone loads the stored URI into PoaConfig.playUri, which setUp had cleared.
        assertEquals(lobbyUri, PoaConfig.playUri);
        behindLicenceCheck(player.playerController);
        // The channel has its own controller, so its licence check is turned off as well.
        ChannelSession channel = player.channelAdapter.sessions.get(0);
        behindLicenceCheck(channel.getController());

        player.playButton.performClick();
        await(playing(player.playerController, lobbyUri));

        // getView builds the first channel row with a fresh ListView as parent; the connect button
        // is the row's second child.
        View row = player.channelAdapter.getView(0, null, new ListView(player));
        Button connect = (Button) ((LinearLayout) row).getChildAt(1);
        connect.performClick();
        // The label flips at once, while playing is only reached later and is awaited.
        assertEquals("disconnect", connect.getText().toString());
        await(playing(channel.getController(), lobbyUri));

        player.settingsButton.performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(player).getNextStartedActivity().getComponent().getClassName());

        // closing the screen stops the channel's player along with the main one
        screen.pause().stop().destroy();
        // Destroying the screen must also leave the channel's controller out of state 1003.
        assertTrue(channel.getController().getState() != 1003);
    }

    @Test
    public void echoCancelScreenOpens() {
        EchoCancelTestActivity echo = Robolectric.buildActivity(EchoCancelTestActivity.class).setup().get();
        // The only check is that the screen survives setup without finishing itself.
        assertFalse(echo.isFinishing());
    }

    @Test
    public void licenceCheckButtonShowsTheStandInsRefusal() throws Exception {
        storeUri(lobbyUri);
        final LicenseCheckActivity licence = Robolectric.buildActivity(LicenseCheckActivity.class).setup().get();

        // The check button is found as the first child of the result view's parent. performClick
        // returns true only when a click listener ran.
        assertTrue(((LinearLayout) licence.resultView.getParent()).getChildAt(0).performClick());

        // Waits for any text at all, since the result arrives after the stub server answers.
        await(new Callable<Boolean>() {
            public Boolean call() { return licence.resultView.getText().length() > 0; }
        });
        String shown = licence.resultView.getText().toString();
        // The shown text is passed as the message, so a failure prints what the screen actually
        // said.
        assertTrue(shown, shown.startsWith("E0014 : License Check Error : " + LicenceHandler.REFUSED));
    }
}
