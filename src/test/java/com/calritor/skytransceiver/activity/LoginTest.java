/*
 * Checks the login activity on its own and the full sign-in that WalkieTalkie starts through it.
 * The helpers follow the user's path: loginScreen takes the login intent WalkieTalkie started for
 * a result and builds it, enterAddress answers the address popup, type fills both fields, and
 * signIn clicks login and returns its result to WalkieTalkie. Tests that join a channel first give
 * the player a controller with the licence check off, then poll with waitUntil, since joining, the
 * channel switch and the lock all finish later through the main looper. tearDown stops every
 * player so none outlives its test.
 */
package com.calritor.skytransceiver.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.core.PTTStaticFunction;
import com.calritor.skytransceiver.popup.CommonPopup;
import com.calritor.skytransceiver.service.PlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

import static com.calritor.skytransceiver.activity.AppUiTestSupport.launch;
import static com.calritor.skytransceiver.activity.AppUiTestSupport.returnResult;
import static com.calritor.skytransceiver.activity.AppUiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login screen and the sign-in it starts through the stand-in gateway (stubs/server), the
 * user entering the gateway's address with the user-call address popup.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        AppUiTestSupport.resetStatics();
        // Every test here may reach the shared servers through the launched screen, so they are
        // brought up before each one.
        StubServers.shared();
    }

    @After
    public void tearDown() {
        // Stops all players, then runs the main looper for half a second with a condition that
        // never holds, so the stop messages drain before the next test resets the statics.
        PTTContextManager.getInstance().requestPlayerStopAll();
        waitUntil(() -> false, 500);
    }

    /**
     * Takes the next activity WalkieTalkie started for a result and fails unless it is login; the
     * intent is consumed, so a second call only passes if login was started again.
     */
    private static login loginScreen(WalkieTalkie wt) {
        ShadowActivity.IntentForResult next = shadowOf(wt).getNextStartedActivityForResult();
        assertEquals(login.class.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(login.class, next.intent).setup().get();
    }

    /** Types the user-call address into the popup the IP button opens, as the user does. */
    private static void enterAddress(login screen, String address) {
        // The IP button must open CommonPopup with popup type 16; its answer is then faked with
        // RESULT_OK and a Bundle holding POPUP_USERIP under wtConst.RESULT, which is the shape the
        // login screen reads.
        screen.findViewById(R.id.popupButton).performClick();
        ShadowActivity.IntentForResult popup = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CommonPopup.class.getName(), popup.intent.getComponent().getClassName());
        assertEquals(16, popup.intent.getBundleExtra(wtConst.BUNDLE).getInt(wtConst.POPUP_TYPE));
        Bundle result = new Bundle();
        result.putString("POPUP_USERIP", address);
        shadowOf(screen).receiveResult(popup.intent, Activity.RESULT_OK, new Intent().putExtra(wtConst.RESULT, result));
    }

    /** Signs in from the login screen the launch opened, at the stand-in gateway's address. */
    private static void signIn(WalkieTalkie wt, String id, String password) {
        // Order matters: the address must be in place before the click, and returnResult can only
        // run after the click has set login's result.
        login screen = loginScreen(wt);
        enterAddress(screen, "127.0.0.1");
        type(screen, id, password);
        screen.findViewById(R.id.loginButton).performClick();
        returnResult(wt, screen);
    }

    /**
     * Both fields are set every time, so passing an empty string clears a field left filled by an
     * earlier call.
     */
    private static void type(login screen, String id, String password) {
        ((EditText) screen.findViewById(R.id.user_id)).setText(id);
        ((EditText) screen.findViewById(R.id.user_password)).setText(password);
    }

    @Test
    public void loginIsEnabledOnlyWithIdAndPasswordAndHandsBackTheHash() {
        // Built with no intent, outside WalkieTalkie, so only the screen's own checks are tested
        // here.
        login screen = Robolectric.buildActivity(login.class).setup().get();
        // The button is enabled only when both fields hold text: it is checked here with neither,
        // with the id only, with the password only, then with both.
        assertFalse(screen.findViewById(R.id.loginButton).isEnabled());
        type(screen, "alice", "");
        assertFalse(screen.findViewById(R.id.loginButton).isEnabled());
        type(screen, "", "alice-pw");
        assertFalse(screen.findViewById(R.id.loginButton).isEnabled());
        type(screen, "alice@example.com", "alice-pw");
        assertTrue(screen.findViewById(R.id.loginButton).isEnabled());
        ((CheckBox) screen.findViewById(R.id.ck_save_pw)).setChecked(true);

        // With the save box checked, the click must both store the password and set a result
        // Bundle whose password entry is getEncryptPassword's hash, not the typed text.
        screen.findViewById(R.id.loginButton).performClick();
        Bundle result = shadowOf(screen).getResultIntent().getBundleExtra(wtConst.RESULT);
        assertTrue(result.getBoolean("REQUEST_LOGIN_BUTTON"));
        assertEquals("alice@example.com", result.getString("POPUP_USERID"));
        assertEquals("airpttgw.example.com", result.getString("POPUP_USERDOMAIN"));
        assertEquals(PTTStaticFunction.getEncryptPassword("alice-pw"), result.getString("POPUP_USERPASSWD"));

        // the saved password is not the typed text, and the next login sends the same hash with it
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WalkieTalkie_DATA", 0);
        // No stored preference value may equal the plain password, which shows the save box keeps
        // only the hash.
        assertFalse(prefs.getAll().containsValue("alice-pw"));
        // Turning the load flag on makes the next screen fill the password field from the saved
        // hash; only the id is typed there, and the handed-back value must still be the same hash,
        // not a hash of the hash.
        prefs.edit().putBoolean("tmp_LOAD_LOGIN_PW_SAVE_CHECK", true).commit();
        login next = Robolectric.buildActivity(login.class).setup().get();
        ((EditText) next.findViewById(R.id.user_id)).setText("alice@example.com");
        next.findViewById(R.id.loginButton).performClick();
        assertEquals(PTTStaticFunction.getEncryptPassword("alice-pw"),
                shadowOf(next).getResultIntent().getBundleExtra(wtConst.RESULT).getString("POPUP_USERPASSWD"));
    }

    @Test
    public void idWithoutHostAndNoAddressIsRefused() {
        // The id has no host part and no address was entered, so the click is refused: the screen
        // stays open and shows the no-use toast.
        login screen = Robolectric.buildActivity(login.class).setup().get();
        type(screen, "alice", "alice-pw");
        screen.findViewById(R.id.loginButton).performClick();

        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.IDS_NO_USE_ID_INFO), ShadowToast.getTextOfLatestToast());

        // corrected, the login hands back the hash of the password the field holds now
        type(screen, "alice@example.com", "alice-pw2");
        screen.findViewById(R.id.loginButton).performClick();
        Bundle result = shadowOf(screen).getResultIntent().getBundleExtra(wtConst.RESULT);
        // The hash returned is of the corrected password, so the refused attempt left no stale
        // value behind.
        assertEquals(PTTStaticFunction.getEncryptPassword("alice-pw2"), result.getString("POPUP_USERPASSWD"));
    }

    @Test
    public void autoLoginSignsInAtOnceWithTheStoredHash() {
        String hash = PTTStaticFunction.getEncryptPassword("alice-pw");
        // Stored id, address, password hash and the auto-login flag are what the screen reads as
        // it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("WalkieTalkie_DATA", 0).edit()
                .putString("tmp_userId", "alice").putString("tmp_userIP", "127.0.0.1")
                .putString("tmp_userPasswd", hash).putBoolean("tmp_LOAD_LOGIN_AUTO_CHECK", true).commit();

        // With auto-login on, setup alone finishes the screen and hands back the stored hash
        // unchanged, together with the stored address.
        login screen = Robolectric.buildActivity(login.class).setup().get();

        assertTrue(screen.isFinishing());
        Bundle result = shadowOf(screen).getResultIntent().getBundleExtra(wtConst.RESULT);
        assertTrue(result.getBoolean("REQUEST_LOGIN_BUTTON"));
        assertEquals(hash, result.getString("POPUP_USERPASSWD"));
        assertEquals("127.0.0.1", result.getString("POPUP_USERIP"));
    }

    @Test
    public void signInShowsServerAndChannelAndTheLockButtonTalks() throws Exception {
        WalkieTalkie wt = launch();
        PTTContext ctx = PTTContextManager.getInstance().getCurrentPTTContext();
        // Must come after launch, which creates the context's player, and before the sign-in,
        // whose join would otherwise stop at the licence check.
        AppUiTestSupport.licenceCheckPassed(ctx);

        signIn(wt, "carol", "carol-pw");
        // Polls for up to 15 seconds until the player has started and reports at least one person
        // on the channel.
        waitUntil(() -> ctx.playerIsStarted && ctx.player.getPeopleCount() >= 1, 15000);
        assertTrue("joined", ctx.playerIsStarted);
        // These credentials land on the server with id secure; the labels must then show the
        // default server name and the joined channel's name and number, and the name field the
        // profile name.
        assertEquals("secure", ctx.getServerInfo().serverId);
        assertEquals(wtConst.DEFAULT_SERVER_NAME, text(wt, R.id.tv_server_url));
        assertEquals(ctx.getChannelInfo().chName, text(wt, R.id.tv_channelName));
        assertEquals(ctx.getChannelInfo().chNo, text(wt, R.id.tv_channelnum));
        assertEquals("Carol", text(wt, R.id.et_username));
        // Settings link the homepage of the server's provision
        assertTrue(wt.findViewById(R.id.btn_setting).performClick());
        assertEquals("www.ptt-operator.example", text(AppUiTestSupport.started(wt, CommonPopup.class), R.id.tv_homepage));

        // holding the lock button takes the channel: the button animates while I hold it
        ImageButton lock = (ImageButton) wt.findViewById(R.id.btn_lock);
        assertTrue(lock.isEnabled());
        // Pressing down asks for the channel; the button's drawable becomes an AnimationDrawable
        // only once the lock is held, and the locker id is then the signed-in user.
        touch(lock, MotionEvent.ACTION_DOWN);
        waitUntil(() -> lock.getDrawable() instanceof AnimationDrawable, 5000);
        assertTrue(lock.getDrawable() instanceof AnimationDrawable);
        assertEquals("carol", ctx.getLockerID());

        // Releasing must stop the animation and leave the button enabled for the next press.
        touch(lock, MotionEvent.ACTION_UP);
        waitUntil(() -> !(lock.getDrawable() instanceof AnimationDrawable), 5000);
        assertFalse(lock.getDrawable() instanceof AnimationDrawable);
        assertTrue(lock.isEnabled());
    }

    @Test
    public void theEncryptedChannelIsJoinedOverTlsAndShowsTheEncryptIcon() throws Exception {
        WalkieTalkie wt = launch();
        PTTContext ctx = PTTContextManager.getInstance().getCurrentPTTContext();
        AppUiTestSupport.licenceCheckPassed(ctx);
        signIn(wt, "carol", "carol-pw");
        waitUntil(() -> ctx.playerIsStarted, 15000);
        // The first channel the sign-in joins is not encrypted, so the lock icon starts invisible.
        assertEquals(View.INVISIBLE, wt.findViewById(R.id.iv_security_lock).getVisibility());

        // the channel list's third channel, Encrypted (rtsps)
        assertTrue(wt.findViewById(R.id.rl_selectChannel).performClick());
        ShadowActivity.IntentForResult list = shadowOf(wt).getNextStartedActivityForResult();
        // The result is the list position: 2 picks the third channel, the encrypted one.
        shadowOf(wt).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putExtra(wtConst.RESULT, 2));
        StubServers servers = StubServers.shared();
        String secret = servers.data.channels.get("secret").path();
        // The join is confirmed from the relay's side, by its member list for that channel's path,
        // not only from the client's flag.
        waitUntil(() -> ctx.playerIsStarted && servers.relay.members(secret).contains("carol"), 15000);
        assertEquals("secret", ctx.getChannelInfo().chId);
        assertTrue(servers.relay.members(secret).contains("carol"));
        assertEquals(View.VISIBLE, wt.findViewById(R.id.iv_security_lock).getVisibility());
    }

    @Test
    public void launcherAppStartSignsInWithItsAccountAndLeavesLoginMode() {
        // Mode 0 is saved; the launch must change it to 2 once the launcher extras sign the user
        // in.
        AppUiTestSupport.savedMode(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WalkieTalkie.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("UserId", "carol");
        intent.putExtra("UserHashPwd", PTTStaticFunction.getEncryptPassword("carol-pw"));
        intent.putExtra("ServerAddress", "127.0.0.1");
        intent.putExtra("LauncherAppName", "Launcher");
        intent.putExtra("LauncherLoginOTP", "otp-1");
        // Built from the launcher intent's extras (id, hashed password, address, app name,
        // one-time password) instead of through launch.
        WalkieTalkie wt = Robolectric.buildActivity(WalkieTalkie.class, intent).setup().get();

        PTTContext ctx = PTTContextManager.getInstance().getCurrentPTTContext();
        // Waits until the channel config has arrived, which is the sign-in finishing.
        waitUntil(() -> ctx.getStmConfig() != null && ctx.getStmConfig().channelInfoList.size() > 0, 8000);
        assertEquals("secure", ctx.getServerInfo().serverId);
        assertEquals("carol", ctx.getServerInfo().userId);
        assertEquals(2, wt.getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, 0).getInt("APPLICATION_MODE", -1));
        assertEquals("otp-1", PlayerService.strLauncherOTP);
        ShadowActivity.IntentForResult next = shadowOf(wt).getNextStartedActivityForResult();
        // Another popup may have been started, but it must not be login.
        assertTrue(next == null || !login.class.getName().equals(next.intent.getComponent().getClassName()));
    }

    @Test
    public void wrongPasswordWarnsAndOpensLoginAgain() {
        WalkieTalkie wt = launch();
        login screen = loginScreen(wt);
        enterAddress(screen, "127.0.0.1");
        type(screen, "carol", "not-her-password");
        // The wrong password only fails at the server, so the warning toast is polled for for up
        // to 8 seconds.
        screen.findViewById(R.id.loginButton).performClick();
        returnResult(wt, screen);

        String warning = wt.getString(R.string.withdrawal_pass_warning);
        waitUntil(() -> ShadowToast.showedToast(warning), 8000);
        assertTrue(ShadowToast.showedToast(warning));
        // Asserts that login was started again for a result after the failure.
        loginScreen(wt);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sends one event at view point (1,1) with equal down and event times; the event is recycled
     * after dispatch, as MotionEvent.obtain requires.
     */
    private static void touch(android.view.View v, int action) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
