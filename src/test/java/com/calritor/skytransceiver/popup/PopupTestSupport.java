package com.calritor.skytransceiver.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.db.ChatDBHelper;
import com.calritor.skytransceiver.db.PTTDBHelper;
import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.packet.IxnoNor;
import com.calritor.skytransceiver.packet.ServerInfoPacket;
import com.calritor.skytransceiver.service.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the popup tests: fresh singletons, a current PTT context holding a server and
 * its channels, and a WalkieTalkie instance (attached, not created) that starts the popups the
 * way the app does.
 */
final class PopupTestSupport {

    private PopupTestSupport() {
    }

    static void resetStatics() throws Exception {
        setStatic(PTTContextManager.class, "instance", null);
        setStatic(PTTDBHelper.class, "instance", null);
        setStatic(ChatDBHelper.class, "instance", null);
        WalkieTalkie.instance = null;
        CommonPopup.popup_type = -1;
        CommonPopup.channel_type = CommonPopup.CHANNEL_CURRENT;
        CommonPopup.pttHistoryViewPosition = -1;
        PlayerService.lang = "en";
        PlayerService.nMode = 1;
        PlayerService.currentChannelChatViewing = true;
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static ChannelInfoPacket channel(String id, String no, String name, String url) {
        ChannelInfoPacket ch = new ChannelInfoPacket();
        ch.chId = id;
        ch.chNo = no;
        ch.chName = name;
        ch.chUrl = url;
        ch.description = name + " channel";
        return ch;
    }

    /** Makes context A current with a server holding the given channels; the first one is joined. */
    static PTTContext currentContext(ChannelInfoPacket... channels) {
        PTTContextManager manager = PTTContextManager.getInstance();
        manager.create(RuntimeEnvironment.getApplication());
        PTTContext ctx = manager.getCurrentPTTContext();

        ServerInfoPacket server = new ServerInfoPacket();
        server.server_name = "Open PTT";
        server.serverId = "open";
        server.server_url = "http://gateway.example:41022/open";
        server.userId = "alice";
        ctx.setServerInfo(server);

        IxnoNor config = new IxnoNor();
        for (ChannelInfoPacket ch : channels)
            config.channelInfoList.add(ch);
        ctx.setStmConfig(config);
        if (channels.length > 0)
            ctx.setChannelInfo(channels[0]);
        return ctx;
    }

    /** A WalkieTalkie that is attached but not created: the host the popups are started from. */
    static WalkieTalkie host() {
        ActivityController<WalkieTalkie> c = Robolectric.buildActivity(WalkieTalkie.class);
        WalkieTalkie.instance = c.get();
        return c.get();
    }

    static Bundle popupType(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt(wtConst.POPUP_TYPE, type);
        return bundle;
    }

    /** Starts clazz from the host through WalkieTalkie.startActivityForResult and builds it. */
    static <T extends Activity> T open(Activity host, Class<T> clazz, Bundle bundle, int requestCode) {
        WalkieTalkie.startActivityForResult(host, clazz, bundle, requestCode);
        return started(host, clazz);
    }

    /** Builds and shows the activity the given activity started last. */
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
}
