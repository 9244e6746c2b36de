package com.calritor.skytransceiver.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.packet.ErrorInfo;
import com.calritor.skytransceiver.packet.ServerInfoPacket;
import com.calritor.skytransceiver.service.PlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/**
 * The jobs of the PTT core against the stand-in servers (stubs/server): discovery, login, OTP, join,
 * recording, chat and the 1:1 group call. The service is started as the app starts it; the player's
 * licence check is turned off by reflection in this test alone where a test needs a player past it.
 */
@RunWith(RobolectricTestRunner.class)
public class PTTContextManagerTest {

    /** This class's own stand-ins on free ports, so that no other test's members share its channels. */
    private static StubServers servers;
    private PTTContextManager manager;
    private final List<Message> uiMessages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        System.setProperty(PTTHttpClient.DISCOVERY_HOST_PROPERTY, "127.0.0.1");
        if (servers == null) {
            java.util.Properties cfg = new java.util.Properties();
            for (String key : new String[] {"stubs.gatewayPort", "stubs.lookupPort", "stubs.udpPort", "stubs.rtspPort"}) {
                cfg.setProperty(key, "0");
            }
            servers = StubServers.start(cfg);
            // the secure server lists its channels out of order; the client sorts them
            List<String> channels = servers.data.services.get("secure").channels;
            channels.clear();
            channels.add("otp");
            channels.add("secret");
            channels.add("team");
        }
        for (String c : new String[] {"com.calritor.skytransceiver.core.PTTContextManager",
                "com.calritor.skytransceiver.core.PTTWakeLockManager", "com.calritor.skytransceiver.core.PTTKeyEvent",
                "com.calritor.skytransceiver.db.PTTDBHelper", "com.calritor.skytransceiver.db.ChatDBHelper",
                "com.calritor.skytransceiver.audio.PTTAudioManager", "com.calritor.skytransceiver.audio.PTTBeepManager",
                "com.calritor.skytransceiver.location.PTTLocationManager",
                "com.calritor.skytransceiver.bluetooth.PTTBluetoothManager",
                "com.calritor.skytransceiver.service.PlayerService"}) {
            Field f = Class.forName(c).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Robolectric.buildService(PlayerService.class).create();
        PlayerService.storage_path = new File(PlayerService.instance.getFilesDir(), "ptt").getAbsolutePath();
        manager = PTTContextManager.getInstance();
        manager.setWalkieTalkieHander(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                uiMessages.add(Message.obtain(msg));
            }
        });
    }

    /** Leaves every channel, so that no member of this test stays in the stand-in's rooms. */
    @After
    public void tearDown() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            boolean running = false;
            for (Object o : manager.getPTTContextList()) {
                PTTContext ctx = (PTTContext) o;
                ctx.retryHandlerStop();
                PTTPlayer p = ctx.player;
                if (p.starting || p.stopping || (p.controller != null && p.controller.getState() == 1003)) {
                    running = true;
                    if (!p.starting && !p.stopping) ctx.requestPlayerStop();
                }
            }
            if (!running) break;
            idle(200);
        }
    }

    // ---- jobs ------------------------------------------------------------------------------------

    @Test
    public void serverFindGetsServersOverHttpLookupAndUdp() throws Exception {
        // discovery goes to the fixed ports, where the shared stand-ins listen
        StubServers.shared();
        manager.clearServerInfoPacketList();
        manager.getCurrentPTTContext().startServerFind();

        waitUntil(() -> find("Open channels(127.0.0.1)", 0) != null && find("Secure PTT", 1) != null
                && find("Open channels", 0) != find("Open channels(127.0.0.1)", 0), 15000);
        // the UDP probe's reply (its sender added to the description), the local gateway over HTTP at
        // the set address, and the lookup server's licensed entry
        assertNotNull(find("Open channels(127.0.0.1)", 0));
        ServerInfoPacket open = find("Open channels", 0);
        assertEquals("Open channels", open.server_description);
        assertEquals("http://127.0.0.1:41022/api/service/open", open.server_url);
        assertEquals("9", find("Secure PTT", 1).authType);
    }

    @Test
    public void loginGetsChannelConfigWithSortedChannels() {
        PTTContext ctx = login("alice", "alice-pw");

        waitUntil(() -> lastUi(0) != null, 15000);
        assertNotNull("channel config reply", lastUi(0));
        List<ChannelInfoPacket> channels = ctx.getStmConfig().channelInfoList;
        assertEquals(3, channels.size());
        assertEquals("1", channels.get(0).chNo);
        assertEquals("2", channels.get(1).chNo);
        assertEquals("3", channels.get(2).chNo);
        assertEquals("Alice", ctx.getUserName());
        // every context gets the config, and the auto-connect channel is the first one
        assertEquals(3, manager.getPTTContext(PTTContextManager.CXT_ID_B).getStmConfig().channelInfoList.size());
        assertEquals("team", ctx.getChannelInfo().chId);
    }

    @Test
    public void loginWithWrongPasswordGetsErrorReplyAndFailure() {
        PTTContext ctx = login("alice", "not-her-password");

        waitUntil(() -> lastUi(-1) != null, 15000);
        Message fail = lastUi(-1);
        assertNotNull("failure message", fail);
        assertEquals(3, fail.arg1);
        assertEquals(401, fail.arg2);
        ErrorInfo error = PTTParserManager.getInstance().parserErrorInfo((String) fail.obj);
        assertEquals("E00004", error.code);
        assertTrue(ctx.getStmConfig() == null || ctx.getStmConfig().channelInfoList.isEmpty());
    }

    @Test
    public void otpChannelStartsWithStreamUrlCarryingTheOtp() {
        // the user was on the OTP channel (authType 1): the login goes on to it through the OTP request
        ChannelInfoPacket last = new ChannelInfoPacket();
        last.chUrl = servers.data.channels.get("otp").url;
        manager.getCurrentPTTContext().setChannelInfo(last);
        PTTContext ctx = login("alice", "alice-pw");

        waitUntil(() -> ctx.otpInfo != null && ctx.player.getController() != null
                && ctx.player.getController().getDataSourceUri() != null
                && ctx.player.getController().getDataSourceUri().contains("OTP="), 15000);
        assertEquals("1", ctx.getChannelInfo().authType);
        assertNotNull("OTP reply", ctx.otpInfo);
        assertEquals(last.chUrl + "?OTP=" + ctx.otpInfo.otp + "&OTP2=" + ctx.otpInfo.otp2,
                ctx.player.getController().getDataSourceUri());
    }

    @Test
    public void joinReachesStartedStateAndJoinedCount() throws Exception {
        PTTContext ctx = joinBehindLicenceCheck(PTTContextManager.CXT_ID_A, "alice", "alice-pw");

        assertTrue(ctx.playerIsStarted);
        assertEquals(1, ctx.player.getPeopleCount());
        assertEquals(1, ctx.playerInfo.getTotalPlayerCount());
    }

    @Test
    public void receivedVoiceBurstIsRecordedAsWavAndDbRow() throws Exception {
        PTTContext ctx = joinBehindLicenceCheck(PTTContextManager.CXT_ID_A, "alice", "alice-pw");
        ctx.getChannelInfo().isRecordable = true;

        // the engine's callbacks for another member's talk: lock, rendered PCM frames, unlock
        ctx.player.channelLockedListener.onChannelLocked("bob", "Bob", "", "", true, null, null, false);
        idle(600);
        byte[] buf = new byte[400];
        for (int i = 0; i < buf.length; i++) buf[i] = (byte) i;
        for (int i = 0; i < 5; i++) {
            ctx.player.trackRenderedListener.onTrackDataRendered(1, 7, buf, 40, 320, i * 20L, 1);
        }
        idle(100);
        ctx.player.channelUnlockedListener.onChannelUnlocked("bob", "Bob");
        idle(1000);

        Cursor c = ctx.playerHandler.pttDbHelper.getReadableDatabase().rawQuery("SELECT * FROM ptt", null);
        assertTrue("a ptt row", c.moveToLast());
        String path = c.getString(7);
        c.close();
        File wav = new File(path);
        assertTrue(path, wav.getName().endsWith(".wav") && wav.isFile());
        assertEquals(44 + 5 * 320, wav.length());
        RandomAccessFile in = new RandomAccessFile(wav, "r");
        byte[] head = new byte[45];
        in.readFully(head);
        in.close();
        assertEquals("RIFF", new String(head, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(head, 8, 4, "US-ASCII"));
        assertEquals(5 * 320, (head[40] & 0xff) | (head[41] & 0xff) << 8);
        assertEquals(40, head[44]); // frames start at the offset the engine gave
    }

    @Test
    public void chatMessageSentIsReceivedBySecondContext() throws Exception {
        PTTContext a = joinBehindLicenceCheck(PTTContextManager.CXT_ID_A, "alice", "alice-pw");
        PTTContext b = joinBehindLicenceCheck(PTTContextManager.CXT_ID_B, "bob", "bob-pw");
        // the second login handed its server to every context; the first keeps its own user
        a.setServerInfo(secureServer("alice", "alice-pw"));
        waitUntil(() -> a.player.getPeopleCount() == 2 && b.player.getPeopleCount() == 2, 20000);
        assertEquals(2, a.player.getPeopleCount());

        Bundle chat = new Bundle();
        chat.putString("senderId", a.getServerInfo().userId);
        chat.putString("senderName", a.getUserName());
        chat.putString("message", "hello bob");
        a.sendMessagePlayerHandler(9005, chat);

        waitUntil(() -> chatRows(b, "hello bob") > 0, 15000);
        assertEquals(1, chatRows(b, "hello bob"));
    }

    /**
     * Moves a joined context to the Secure PTT server's third channel, the encrypted one (rtsps). The app
     * starts no channel that its other context has joined, so the second member is started here.
     */
    private static void joinEncrypted(PTTContext ctx) {
        assertTrue(ctx.setChannelInfoPacket(2));
        assertTrue(ctx.getChannelInfo().isEncrypted);
        if (!ctx.startChannel()) ctx.requestPlayerStart();
    }

    @Test
    public void encryptedChannelCarriesALockWithVoiceBetweenTwoMembersOverTls() throws Exception {
        PTTContext a = joinBehindLicenceCheck(PTTContextManager.CXT_ID_A, "alice", "alice-pw");
        joinEncrypted(a);
        String secret = servers.data.channels.get("secret").path();
        waitUntil(() -> servers.relay.members(secret).size() == 1 && a.playerIsStarted, 15000);
        assertEquals("alice", servers.relay.members(secret).get(0));

        // bob, on another device, joins over TLS too and talks into his microphone (a tone, at the
        // capture pace); alice counts him and records what she hears
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] pcm, int offset, int size, boolean isBlocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    int v = (int) (6000 * Math.sin(i * 0.11));
                    pcm[offset + i] = (byte) v;
                    pcm[offset + i + 1] = (byte) (v >> 8);
                }
                android.os.SystemClock.sleep(size / 16);
                return size;
            }
        });
        com.zalmemex.tblock.poa.core.controller.PlayerController bob =
                com.zalmemex.tblock.poa.core.controller.PlaybackController.create(null, new Handler(Looper.getMainLooper()));
        org.robolectric.util.ReflectionHelpers.setField(bob, "licenseCheckEnabled", false);
        try {
            bob.setSosModel(400);
            bob.setSendMediaCodec("05");
            bob.setSendAudioSampleRate(8000);
            bob.setRecvBufferingTime(0);
            bob.setDataSourceUri(servers.data.channels.get("secret").url);
            bob.prepare(null);
            bob.start(0.0f);
            waitUntil(() -> bob.getState() == 1003, 10000);
            bob.joinChannel("bob", "Bob");
            waitUntil(() -> a.player.getPeopleCount() == 2, 10000);
            assertEquals(2, a.player.getPeopleCount());

            a.getChannelInfo().isRecordable = true;
            bob.requestChannelLock("bob", "Bob", "", "");
            waitUntil(() -> "bob".equals(a.getLockerID()), 10000);
            idle(1500);
            bob.requestChannelUnlock("bob", "Bob");
            waitUntil(() -> recordedBytes(a) > 0, 10000);
            assertTrue(recordedBytes(a) > 0);
        } finally {
            bob.stop();
            bob.release();
        }
    }

    @Test
    public void aRelayCertificateOtherThanTheGatewaysFailsTheJoin() throws Exception {
        PTTContext a = joinBehindLicenceCheck(PTTContextManager.CXT_ID_A, "alice", "alice-pw");
        // the certificate of another key than the relay's, as a gateway of another relay would send it
        a.getStmConfig().authPacket.crt = "MIIBgzCCASmgAwIBAgIJANivuriOD4wnMAoGCCqGSM49BAMCMCwxFjAUBgNVBAoTDUFub3RoZXIgcmVsYXkxEjAQBgNV"
                + "BAMTCTEyNy4wLjAuMTAgFw0yNjEyMTcwOTA5MjNaGA8yMTI2MTEyMzA5MDkyM1owLDEWMBQGA1UEChMNQW5vdGhlciByZWxheTESMBAGA1UEAxMJMTI3"
                + "LjAuMC4xMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEW1x6Aji176XvfSSa2Jaccr/5FOBMUIW2q6M+zt0RtuUxOg8ffTE3gYEoiHZEFjHAXqrlhI+H"
                + "gWAzW9qKB41GKqMyMDAwHQYDVR0OBBYEFBC+VCLgaONXgg4kTW6wiGapI6QyMA8GA1UdEQQIMAaHBH8AAAEwCgYIKoZIzj0EAwIDSAAwRQIgVIG6x5IA"
                + "u/WVxpZTNDP0xCKertbMoQXdYw5E+FbUVDsCIQDtngg/fIbAvgltorB0bs0XJIkcPs6oAe4WxD85Lm1YrA==";
        joinEncrypted(a);
        idle(3000);
        assertFalse(a.playerIsStarted);
        assertTrue(servers.relay.members(servers.data.channels.get("secret").path()).isEmpty());
    }

    @Test
    public void groupCallIsCreatedAcceptedAndEnded() throws Exception {
        PlayerService.isGroupAutoEnable = true;
        PTTContext a = joinBehindLicenceCheck(PTTContextManager.CXT_ID_A, "alice", "alice-pw");
        PTTContext b = joinBehindLicenceCheck(PTTContextManager.CXT_ID_B, "bob", "bob-pw");
        // the second login handed its server to every context; the first keeps its own user
        a.setServerInfo(secureServer("alice", "alice-pw"));
        waitUntil(() -> a.player.getPeopleCount() == 2 && b.player.getPeopleCount() == 2, 20000);

        a.getGroupChannel().createGroup("bob", "Bob");
        waitUntil(() -> a.getGroupChannel().isGroupChannelConnected() && !a.getGroupChannel().getGroupChannelConnecting()
                && b.getGroupChannel().isGroupChannelConnected(), 15000);
        assertTrue(a.getGroupChannel().isGroupChannelConnected());
        assertFalse(a.getGroupChannel().getGroupChannelConnecting());
        assertEquals(a.getGroupChannel().getGroupSessionID(), b.getGroupChannel().getGroupSessionID());
        assertEquals("alice", b.getGroupChannel().getGroupChannelUserID());

        // the peer talks in the call: the caller records it as a group recording (channel type 1)
        a.getChannelInfo().isRecordable = true;
        int session = a.getGroupChannel().getGroupSessionID();
        a.player.groupLockListener.OnLockedGroup("alice", "bob", "Bob", "", "", "", session);
        idle(600);
        byte[] buf = new byte[320];
        for (int i = 0; i < 3; i++) {
            a.player.trackRenderedListener.onTrackDataRendered(1, 7, buf, 0, 320, i * 20L, 2);
        }
        idle(100);
        a.player.groupLockListener.OnUnlockedGroup("alice", "bob", "Bob", session);
        idle(1000);
        Cursor c = a.playerHandler.pttDbHelper.getReadableDatabase().rawQuery(
                "SELECT filePath, channelType FROM ptt", null);
        assertTrue("a group recording row", c.moveToLast());
        assertEquals(44 + 3 * 320, new File(c.getString(0)).length());
        assertEquals(1, c.getInt(1));
        c.close();

        // the engine tells the caller that the peer left the channel: the caller ends the call with a
        // bye, and the peer is told and leaves the call too
        a.player.channelLeavedListener.onChannelLeaved("bob", "Bob", 1, 0);
        waitUntil(() -> !b.getGroupChannel().isGroupChannelConnected(), 15000);
        assertFalse(a.getGroupChannel().isGroupChannelConnected());
        assertFalse(b.getGroupChannel().isGroupChannelConnected());
        assertEquals("", b.getGroupChannel().getGroupChannelUserID());
    }

    // ---- rules the jobs rest on ---------------------------------------------------------------------

    @Test
    public void lockEventsWithEmptyLockerNameOrAStopBeforeCaptureStart() throws Exception {
        PTTContext ctx = joinBehindLicenceCheck(PTTContextManager.CXT_ID_A, "alice", "alice-pw");
        ctx.getChannelInfo().isRecordable = true;

        // a lock on our own id under an empty locker name still reaches the handler
        String me = ctx.player.controller.getUserId();
        ctx.player.channelLockedListener.onChannelLocked(me, "", "", "", true, null, null, false);
        idle(100);
        assertEquals(me, ctx.lockerId);

        // another member locks, and the player stops before the capture start (500 ms later) runs
        ctx.player.channelLockedListener.onChannelLocked("bob", "Bob", "", "", true, null, null, false);
        idle(50);
        ctx.player.stoppedListener.onStopped();
        idle(800);
        assertFalse(ctx.playerHandler.recording);
    }

    @Test
    public void failedGroupCreateInvitesNoOne() {
        PTTContext ctx = manager.getCurrentPTTContext();
        ctx.setServerInfo(secureServer("alice", "alice-pw"));
        PTTGroupChannel group = ctx.getGroupChannel();
        group.createGroup("bob", "Bob");
        Message m = Message.obtain(group.getHandler(), 12000);
        m.getData().putInt("ResponseCode", 486);
        m.getData().putInt("GroupSessionID", 9);
        m.sendToTarget();
        idle(100);
        assertFalse(group.isGroupChannelConnected());
        assertTrue(group.getGroupChannelConnecting());

        // the connect timeout then ends the attempt
        idle(5100);
        assertFalse(group.getGroupChannelConnecting());
    }

    @Test
    public void wakeLockFollowsTheModelLists() {
        com.calritor.skytransceiver.packet.IxnoNor cfg = new com.calritor.skytransceiver.packet.IxnoNor();
        cfg.provisionInfoPacket.wakeLockModels = "X-1, " + android.os.Build.MODEL;
        PTTWakeLockManager.getInstance().setValidWakeLocking(cfg);
        assertTrue(PTTWakeLockManager.getInstance().isWakeLocking);

        cfg.provisionInfoPacket.wakeLockModels = "X-1";
        PTTWakeLockManager.getInstance().setValidWakeLocking(cfg);
        assertFalse(PTTWakeLockManager.getInstance().isWakeLocking);
    }

    // ---- helpers ------------------------------------------------------------------------------------

    /** Logs in on the current context as the app's login does: the secure server, id and MD5 password. */
    private PTTContext login(String id, String password) {
        PTTContext ctx = manager.getCurrentPTTContext();
        ctx.setServerInfo(secureServer(id, password));
        assertTrue(ctx.requestChannelInfo());
        return ctx;
    }

    /**
     * Logs the given context in and joins its auto-connect channel, with a controller whose licence check
     * is off (the stand-in licence server always refuses): the start then begins behind the check. A
     * channel that another context has joined is not started by the login, so it is started here.
     */
    private PTTContext joinBehindLicenceCheck(String ctxId, String id, String password) throws Exception {
        PTTContext ctx = manager.getPTTContext(ctxId);
        ctx.player.controller = com.zalmemex.tblock.poa.core.PlayerControllerFactory.getPlayerController(
                null, ctx.playerHandler.recordHandler, ctx.playerHandler.context);
        Class<?> k = ctx.player.controller.getClass();
        while (k != null) {
            try {
                Field f = k.getDeclaredField("licenseCheckEnabled");
                f.setAccessible(true);
                f.setBoolean(ctx.player.controller, false);
                break;
            } catch (NoSuchFieldException e) {
                k = k.getSuperclass();
            }
        }
        uiMessages.clear();
        ctx.setServerInfo(secureServer(id, password));
        ctx.requestChannelInfo();
        waitUntil(() -> lastUi(0) != null, 15000);
        assertNotNull("login of " + id, lastUi(0));
        if (ctx.player.handler == null) {
            ctx.requestPlayerStart();
        }
        waitUntil(() -> ctx.playerIsStarted && ctx.playerInfo.getTotalPlayerCount() >= 1, 20000);
        return ctx;
    }

    private static ServerInfoPacket secureServer(String id, String password) {
        ServerInfoPacket s = new ServerInfoPacket();
        s.serverId = "secure";
        s.server_name = "Secure PTT";
        s.serverName = "Secure PTT";
        s.server_url = "http://127.0.0.1:" + servers.gatewayPort() + "/api/service/secure";
        s.authType = "9";
        s.auth_level = "1";
        s.userId = id;
        s.userPwd = PTTStaticFunction.getEncryptPassword(password);
        return s;
    }

    /** The first server found whose name or description is the text, licensed or not. */
    private ServerInfoPacket find(String text, int licensed) {
        for (Object o : manager.getServerInfoPacketList()) {
            ServerInfoPacket s = (ServerInfoPacket) o;
            if (s.isLicensed == licensed && (text.equals(s.server_name) || text.equals(s.server_description))) return s;
        }
        return null;
    }

    private Message lastUi(int what) {
        for (int i = uiMessages.size() - 1; i >= 0; i--) {
            if (uiMessages.get(i).what == what) return uiMessages.get(i);
        }
        return null;
    }

    /** The audio bytes of the context's last PTT recording, 0 without one. */
    private static long recordedBytes(PTTContext ctx) {
        Cursor c = ctx.playerHandler.pttDbHelper.getReadableDatabase().rawQuery("SELECT * FROM ptt", null);
        long bytes = c.moveToLast() ? new File(c.getString(7)).length() - 44 : 0;
        c.close();
        return bytes;
    }

    /** Received (not sent) chat rows of the context whose text is the given one. */
    private static int chatRows(PTTContext ctx, String text) {
        Cursor c = ctx.playerHandler.chatDbHelper.getReadableDatabase().rawQuery(
                "SELECT content FROM chat WHERE pttContextId = ? AND isSender = 0", new String[] {ctx.ctxId});
        int n = 0;
        while (c.moveToNext()) {
            if (text.equals(new String(android.util.Base64.decode(c.getString(0), android.util.Base64.DEFAULT)))) n++;
        }
        c.close();
        return n;
    }

    /** Runs the main looper, its clock following the wall clock, until the condition holds. */
    private static void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(20);
        }
    }

    private static void idle(long millis) {
        long start = System.currentTimeMillis();
        long last = start;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        } while (last - start < millis);
    }
}
