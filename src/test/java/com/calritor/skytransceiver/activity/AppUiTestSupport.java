package com.calritor.skytransceiver.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.service.PlayerService;
import com.zalmemex.tblock.poa.core.PlayerControllerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the screen tests: fresh singletons, the player service created as the app
 * creates it, and WalkieTalkie started as the launcher starts it.
 */
final class AppUiTestSupport {

    private AppUiTestSupport() {
    }

    static void resetStatics() throws Exception {
        for (String c : new String[] {"com.calritor.skytransceiver.core.PTTContextManager",
                "com.calritor.skytransceiver.core.PTTWakeLockManager", "com.calritor.skytransceiver.core.PTTKeyEvent",
                "com.calritor.skytransceiver.db.PTTDBHelper", "com.calritor.skytransceiver.db.ChatDBHelper",
                "com.calritor.skytransceiver.audio.PTTAudioManager", "com.calritor.skytransceiver.audio.PTTBeepManager",
                "com.calritor.skytransceiver.bluetooth.PTTBluetoothManager",
                "com.calritor.skytransceiver.service.PlayerService"}) {
            Field f = Class.forName(c).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        WalkieTalkie.instance = null;
        PlayerService.requestIsAutoLogin = false;
        PlayerService.isServiceAgreement = false;
        PlayerService.lang = "en";
        PlayerService.strLauncherOTP = "";
        Robolectric.buildService(PlayerService.class).create();
        PlayerService.storage_path = new File(PlayerService.instance.getFilesDir(), "ptt").getAbsolutePath();
    }

    /** Saved state of a previous run: the application mode, with the data format already current. */
    static void savedMode(int mode) {
        RuntimeEnvironment.getApplication().getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, 0).edit()
                .putInt("APPLICATION_MODE", mode).putInt("DATA_FORMAT_VERSION", 2).commit();
    }

    /** WalkieTalkie started as the launcher (and the notification) start it. */
    static WalkieTalkie launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WalkieTalkie.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return Robolectric.buildActivity(WalkieTalkie.class, intent).setup().get();
    }

    /** The activity the given one started last, built and shown. */
    static <T extends Activity> T started(Activity from, Class<T> clazz) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError("nothing was started");
        if (!clazz.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("started " + intent.getComponent().getClassName());
        return Robolectric.buildActivity(clazz, intent).setup().get();
    }

    /** Hands the finished child's result back to the activity that started it. */
    static void returnResult(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    /**
     * The stand-in licence server refuses every player (the check stays in force): the context's player is
     * given a controller with its licence check off here, so that the join begins behind it.
     */
    static void licenceCheckPassed(PTTContext ctx) {
        Object controller = PlayerControllerFactory.getPlayerController(null,
                (Handler) ReflectionHelpers.getField(ctx.playerHandler, "recordHandler"),
                (Context) ReflectionHelpers.getField(ctx.playerHandler, "context"));
        ReflectionHelpers.setField(controller, "licenseCheckEnabled", false);
        ReflectionHelpers.setField(ctx.player, "controller", controller);
    }

    /** Runs the main looper, its clock following the wall clock, until the condition holds. */
    static void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
