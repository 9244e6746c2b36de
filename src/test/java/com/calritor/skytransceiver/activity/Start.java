package com.calritor.skytransceiver.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.popup.CommonPopup;
import com.calritor.skytransceiver.service.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServers;

import static com.calritor.skytransceiver.activity.AppUiTestSupport.returnResult;
import static com.calritor.skytransceiver.activity.AppUiTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the app on its host here, Robolectric (run by ./start, not by the test run): starts the
 * stand-in servers, launches WalkieTalkie as the launcher does, does the host's part (creating the
 * service the app starts, handing results back), signs in the way the saved mode leads with the user
 * and password given (-Dstart.user, -Dstart.password), shows the main screen and joins the first channel.
 * After each step it prints the visible texts of the top screen and saves a screenshot under target/start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final File SHOTS = new File("target/start");
    private int step;

    @Test
    public void run() throws Exception {
        String user = System.getProperty("start.user", "alice");
        String password = System.getProperty("start.password", "alice-pw");
        StubServers servers = StubServers.shared();
        System.out.println("stand-in servers: gateway :" + servers.gatewayPort() + ", lookup/licence :"
                + servers.lookupPort() + ", UDP discovery :" + servers.udpPort() + ", RTSP " + servers.rtspPorts());

        // saved by an earlier run: the data format, and the app's debug mode (its settings turn it on),
        // so that its log tells the player's errors
        RuntimeEnvironment.getApplication().getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, 0).edit()
                .putInt("DATA_FORMAT_VERSION", 2).putBoolean("DEBUG_MODE", true).commit();
        // PlayerService.onBind returns null: Android then never calls onServiceConnected
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayerService.class));
        Intent launcher = new Intent(RuntimeEnvironment.getApplication(), WalkieTalkie.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WalkieTalkie wt = Robolectric.buildActivity(WalkieTalkie.class, launcher).setup().get();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null)
            Robolectric.buildService(PlayerService.class, service).create().startCommand(0, 1);
        show("launcher start", wt);

        Intent next = shadowOf(wt).getNextStartedActivity();
        if (next == null || !login.class.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("the saved mode led to " + (next == null ? "nothing" : next.getComponent()));
        login screen = Robolectric.buildActivity(login.class, next).setup().get();
        show("login screen", screen);

        // the gateway's address, typed into the address popup as a user does
        screen.findViewById(R.id.popupButton).performClick();
        Intent popupIntent = shadowOf(screen).getNextStartedActivity();
        CommonPopup popup = Robolectric.buildActivity(CommonPopup.class, popupIntent).setup().get();
        ((EditText) popup.findViewById(2131361933)).setText("127.0.0.1");
        show("address popup", popup);
        popup.findViewById(2131361934).performClick();
        returnResult(screen, popup);

        ((EditText) screen.findViewById(R.id.user_id)).setText(user);
        ((EditText) screen.findViewById(R.id.user_password)).setText(password);
        show("login filled in", screen);
        screen.findViewById(R.id.loginButton).performClick();
        returnResult(wt, screen);

        PTTContext ctx = PTTContextManager.getInstance().getCurrentPTTContext();
        waitUntil(() -> ctx.getChannelInfo() != null, 15000);
        show("main screen", wt);
        if (ctx.getChannelInfo() == null)
            throw new AssertionError("no channel: sign-in failed");
        StringBuilder channels = new StringBuilder();
        for (ChannelInfoPacket c : ctx.getStmConfig().channelInfoList)
            channels.append(channels.length() == 0 ? "" : ", ").append(c.chNo).append(' ').append(c.chName);
        System.out.println("   server: " + ctx.getServerInfo().server_name + "; channels: " + channels);

        // the app joins the first channel itself; its player runs the licence check first
        waitUntil(() -> licenceLog() != null, 15000);
        show("joining the first channel", wt);
        System.out.println("player: " + (licenceLog() == null ? "no licence answer" : licenceLog()));
        System.out.println("done");
    }

    private static String licenceLog() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg != null && item.msg.contains("E0014"))
                return item.msg.split("\n")[0];
        return null;
    }


    /** Prints the visible texts of the screen and saves its screenshot. */
    private void show(String what, Activity activity) throws Exception {
        waitUntil(() -> false, 300);
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        step++;
        System.out.println("== " + step + ". " + what + " (" + activity.getClass().getSimpleName() + ")");
        for (String t : texts)
            System.out.println("   " + t);
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        SHOTS.mkdirs();
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(SHOTS, step + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + png.getPath());
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown())
            return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() == 0 ? t.getHint() : t.getTransformationMethod() == null
                    ? t.getText() : t.getTransformationMethod().getTransformation(t.getText(), t);
            if (s != null && s.toString().trim().length() > 0)
                texts.add((t.getText().length() > 0 ? "" : "(hint) ") + s.toString().trim().replace('\n', ' '));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), texts);
    }
}
