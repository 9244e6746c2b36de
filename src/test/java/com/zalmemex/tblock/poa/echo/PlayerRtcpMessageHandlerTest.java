/*
 * Exercises PlayerRtcpMessageHandler on a lobby channel of the stub servers that has a lock
 * password, with alice as the controller's own RTSP session and bob as a second bare RtspClient.
 * setUp plays both sessions, feeds alice's RTCP packets to the handler from a reader thread and
 * installs a shadow microphone that yields continuous voice at capture pace. The tests send a lock
 * request through the handler and read what bob receives, or have bob take the lock and send
 * encoded voice, which must come back as decoded PCM to the track-data listener. Bundles carry a
 * 4-byte sample count, three 2-byte frame lengths, a 2-byte zero and the frames.
 */
package com.zalmemex.tblock.poa.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.zalmemex.tblock.poa.codec.EncodedOutput;
import com.zalmemex.tblock.poa.codec.SpeexEncoder;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlaybackController;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.core.listener.OnTrackDataRenderedListener;
import com.zalmemex.tblock.poa.rtp.RtcpPacket;
import com.zalmemex.tblock.poa.rtp.RtspClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.StubServers;

/**
 * PTT floor control and voice through the player's RTCP handler, on a channel of the stand-in
 * server shared with a second member ("bob", driven directly through an RtspClient): our lock
 * request, the grant that starts the recorder and sends Speex voice as APP 0x26 bundles of three
 * frames, and bob's voice decoded and handed to the player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRtcpMessageHandlerTest {

    private StubServers servers;
    private PlayerController controller;
    private PlayerRtcpMessageHandler handler;
    private RtspClient alice;
    private RtspClient bob;
    private Thread reader;
    private final LinkedBlockingQueue<byte[]> rendered = new LinkedBlockingQueue<>();

    /** 140 Hz with harmonics, as a microphone would deliver voice: 16-bit LE, 8 kHz. */
    static byte[] voice(int samples, int start) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // start offsets the time, so consecutive calls continue one waveform without a phase
            // jump between reads.
            double t = (start + i) / 8000.0, s = 0;
            for (int h = 1; h <= 6; h++) {
                s += Math.sin(2 * Math.PI * 140 * h * t + h) / h;
            }
            // The peak stays in 16-bit range: the harmonic weights add up to 1 + 1/2 + ... + 1/6 ≈
            // 2.45, and 6000 × 2.45 ≈ 14700, below 32767.
            int v = (int) (6000 * s);
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    static RtspClient play(RtspClient rtsp, String url) {
        // Each request is followed by a receiveData that must see its response, in the RTSP order
        // OPTIONS, DESCRIBE, SETUP, PLAY, and PLAY must answer 200.
        assertTrue(rtsp.connect(null, -1, url, 3000, 0));
        assertTrue(rtsp.options());
        assertEquals(RtspClient.RECV_RESPONSE, rtsp.receiveData());
        assertTrue(rtsp.describe("POA/1.8.3(SOS4;android/15)"));
        assertEquals(RtspClient.RECV_RESPONSE, rtsp.receiveData());
        assertTrue(rtsp.setup("/trackID=1", 0));
        assertEquals(RtspClient.RECV_RESPONSE, rtsp.receiveData());
        assertTrue(rtsp.play(0.0, 1.0f));
        assertEquals(RtspClient.RECV_RESPONSE, rtsp.receiveData());
        assertEquals("200", rtsp.statusCode);
        // The long timeout keeps waits for channel traffic from timing out inside nextApp's 15 s
        // window.
        rtsp.setSoTimeout(20000);
        return rtsp;
    }

    /** An APP packet from bob: type, mode 0, body length, body. */
    static RtcpPacket app(int type, byte[] body) {
        // Layout: byte 12 is the type, byte 13 the mode left at 0, bytes 14 and 15 the body length
        // big-endian, then the body from byte 16, for 16 + body bytes in all.
        RtcpPacket packet = new RtcpPacket(16 + body.length);
        packet.setPacketType(RtcpPacket.PT_APP);
        packet.payloadOffset = 12;
        packet.payloadLength = 4 + body.length;
        packet.data[12] = (byte) type;
        packet.data[14] = (byte) (body.length >> 8);
        packet.data[15] = (byte) body.length;
        System.arraycopy(body, 0, packet.data, 16, body.length);
        return packet;
    }

    static void str(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
        // Each string ends in a NUL byte, so an empty string is a single 0.
        out.write(0);
    }

    /** The next APP packet of the given type that bob receives. */
    static RtcpPacket nextApp(RtspClient rtsp, int type) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            int r = rtsp.receiveData();
            // A negative result means the session failed, and fails the test at once rather than
            // looping until the deadline.
            assertTrue("receive " + r, r >= 0);
            // Other RTCP packets and APP packets of other types are read and dropped until the
            // wanted type shows up.
            if (r == RtspClient.RECV_RTCP && rtsp.getRtcpPacket().parse() == RtcpPacket.PT_APP
                    && (rtsp.getRtcpPacket().data[12] & 0xff) == type) {
                return rtsp.getRtcpPacket();
            }
        }
        throw new AssertionError("no APP 0x" + Integer.toHexString(type));
    }

    private Map<String, Object> lockRequest(String lockPassword) {
        Map<String, Object> m = new HashMap<>();
        m.put("SenderID", "alice");
        m.put("SenderName", "Alice");
        m.put("LockPassword", lockPassword);
        return m;
    }

    @Before
    public void setUp() throws Exception {
        // The lobby as the data file has it, with a lock password for the floor.
        File data = File.createTempFile("ptt", ".properties");
        data.deleteOnExit();
        byte[] lines = Files.readAllBytes(Paths.get("stubs/data/ptt.properties"));
        // The test data file is copied with one extra line appended, so the shared file on disk is
        // never changed.
        Files.write(data.toPath(), (new String(lines, StandardCharsets.UTF_8) + "\nchannel.lobby.lockPassword=floor\n").getBytes(StandardCharsets.UTF_8));
        Properties cfg = new Properties();
        cfg.setProperty("stubs.data", data.getPath());
        cfg.setProperty("stubs.gatewayPort", "0");
        cfg.setProperty("stubs.lookupPort", "0");
        cfg.setProperty("stubs.udpPort", "0");
        cfg.setProperty("stubs.rtspPort", "0");
        servers = StubServers.start(cfg);
        String url = servers.data.channels.get("lobby").url;

        // The microphone: voice at the real capture pace.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int position = 0;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // position carries on across reads, so the microphone yields one continuous
                // waveform.
                byte[] pcm = voice(sizeInBytes / 2, position);
                position += sizeInBytes / 2;
                System.arraycopy(pcm, 0, audioData, offsetInBytes, pcm.length);
                try {
                    // Sleeps as long as the audio takes to play: 320 bytes are 160 samples, which
                    // at 8 kHz last 20 ms, and 320 / 16 = 20.
                    Thread.sleep(sizeInBytes / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });

        Controller.setAndroidContext(RuntimeEnvironment.getApplication());
        controller = PlaybackController.create(null, new Handler(Looper.getMainLooper()));
        controller.setSendMediaCodec("05");
        controller.setSosModel(400);
        controller.setSendAudioSampleRate(8000);
        controller.setUserId("alice");
        controller.setUserName("Alice");
        controller.setOnTrackDataRenderedListener(new OnTrackDataRenderedListener() {
            @Override
            public void onTrackDataRendered(int track, int session, byte[] buffer, int offset, int size, long ts, int index) {
                if (track == 1 && buffer != null && size > 0) {
                    byte[] pcm = new byte[size];
                    System.arraycopy(buffer, offset, pcm, 0, size);
                    rendered.add(pcm);
                }
            }

            @Override
            public void onTrackDataRendered(int track, int session, byte[] buffer, int offset, int size, long ts) {
                onTrackDataRendered(track, session, buffer, offset, size, ts, 0);
            }
        });

        alice = play(controller.getRtsp(), url);
        handler = new PlayerRtcpMessageHandler(new Handler(Looper.getMainLooper()), controller);
        // The handler is prepared with alice's RtspClient under the key RTSP and started before
        // the reader thread begins passing it packets.
        controller.setRtcpMessageHandler(handler);
        Map prepare = new HashMap();
        prepare.put("RTSP", alice);
        handler.prepare(prepare);
        handler.start();
        // What the RTSP session does with the channel's RTCP: each APP packet goes to the handler.
        reader = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                int r = alice.receiveData();
                // A negative result, such as after disconnect in tearDown, ends the loop along
                // with the interrupt.
                if (r < 0) {
                    break;
                }
                if (r == RtspClient.RECV_RTCP) {
                    // Each RTCP packet is passed on with code 255; other results are left alone.
                    handler.receive(null, 0, 0, 0L, 255, alice.getRtcpPacket());
                }
            }
        }, "alice-rtcp");
        reader.start();

        Map<String, Object> join = new HashMap<>();
        join.put("UserID", "alice");
        join.put("UserName", "Alice");
        // Alice's join goes in as a map through receive with code 97, before bob joins, so bob
        // later gets the joined message.
        handler.receive(null, 0, 0, 0L, 97, join);

        bob = play(new RtspClient(), url);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        str(body, "bob");
        str(body, "Bob");
        // Bob's join: APP 0x61 whose body is his ID and name, each NUL-terminated.
        assertTrue(bob.sendInterleavedRtcp(1, app(0x61, body.toByteArray())));
        // bob's joined message comes after alice's join has been announced to him
        RtcpPacket joined = nextApp(bob, 0x63);
        assertNotNull(joined);
    }

    @After
    public void tearDown() throws Exception {
        // The handler stops first; disconnecting both sessions then makes the reader's receive
        // fail, and interrupt plus join let it end within 5 s.
        handler.stop();
        alice.disconnect();
        bob.disconnect();
        reader.interrupt();
        reader.join(5000);
        servers.stop();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void grantedLockRecordsAndSendsVoiceInBundlesOfThree() {
        // Code 17 with the matching password "floor" asks for the lock on alice's behalf.
        handler.receive(null, 0, 0, 0L, 17, lockRequest("floor"));

        // The server tells every member that alice holds the channel.
        RtcpPacket locked = nextApp(bob, 0x12);
        // The 5 bytes from offset 16, the start of the body, must spell alice.
        assertEquals("alice", new String(locked.data, 16, 5, StandardCharsets.UTF_8));

        RtcpPacket voice = nextApp(bob, 0x26);
        ByteBuffer b = ByteBuffer.wrap(voice.data, 12, voice.data.length - 12);
        // Skips the type and mode bytes at offsets 12 and 13 before the body length.
        b.get();
        b.get();
        int bodyLength = b.getShort();
        b.getInt();
        assertEquals(20, b.getShort());
        assertEquals(20, b.getShort());
        assertEquals(20, b.getShort());
        assertEquals(0, b.getShort());
        // Body length 72 = a 4-byte sample count, three 2-byte lengths, a 2-byte zero and three
        // 20-byte frames.
        assertEquals(4 + 6 + 2 + 60, bodyLength);
        assertEquals(1703, controller.getChannelLockStatus());
    }

    @Test
    public void refusedLockLeavesTheFloorFreeForTheNextRequest() throws Exception {
        handler.receive(null, 0, 0, 0L, 17, lockRequest("wrong"));
        // A wrong password gives status 1701 as soon as receive returns.
        assertEquals(1701, handler.getStatus());
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 s until the status falls back to 1700, which the next
        // request needs.
        while (handler.getStatus() != 1700 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(1700, handler.getStatus());

        handler.receive(null, 0, 0, 0L, 17, lockRequest("floor"));
        RtcpPacket locked = nextApp(bob, 0x12);
        assertEquals("alice", new String(locked.data, 16, 5, StandardCharsets.UTF_8));
    }

    @Test
    public void voiceOfTheLockerIsDecodedForThePlayer() throws Exception {
        ByteArrayOutputStream lock = new ByteArrayOutputStream();
        str(lock, "bob");
        str(lock, "Bob");
        // Bob's lock body: ID, name, an SDP audio description, an empty string and the password,
        // each NUL-terminated, then 8 zero bytes.
        str(lock, "m=audio 8008 RTP/AVP 97\r\na=rtpmap:97 speex/8000\r\na=fmtp:97 mode=3\r\na=ptime:60\r\n");
        str(lock, "");
        str(lock, "floor");
        lock.write(new byte[8]);
        assertTrue(bob.sendInterleavedRtcp(1, app(0x11, lock.toByteArray())));
        // Waits for the lock announcement so voice is only sent once bob holds the channel.
        nextApp(bob, 0x12);

        SpeexEncoder encoder = new SpeexEncoder(true);
        encoder.prepare(new HashMap());
        try {
            long deadline = System.currentTimeMillis() + 10000;
            int sample = 0;
            // Sends bundles until six decoded frames have reached the listener or 10 s pass.
            while (rendered.size() < 6 && System.currentTimeMillis() < deadline) {
                ByteArrayOutputStream voice = new ByteArrayOutputStream();
                // The bundle starts with the sample count so far as a big-endian 4-byte int, then
                // 0, 160, 320 and so on.
                voice.write(ByteBuffer.allocate(4).putInt(sample).array());
                byte[][] frames = new byte[3][];
                for (int i = 0; i < 3; i++) {
                    EncodedOutput out = encoder.encode2(voice(160, sample));
                    frames[i] = out.data;
                    sample += 160;
                    // A 0 byte and then the length byte form each 2-byte length, which stays
                    // correct because every frame is shorter than 256 bytes.
                    voice.write(0);
                    voice.write(out.length);
                }
                voice.write(new byte[2]);
                for (byte[] f : frames) {
                    voice.write(f);
                }
                assertTrue(bob.sendInterleavedRtcp(1, app(0x26, voice.toByteArray())));
                // Three 20 ms frames cover 60 ms, so bundles go out at about the pace of live
                // voice.
                Thread.sleep(60);
            }
        } finally {
            encoder.release();
        }
        assertEquals(1702, controller.getChannelLockStatus());
        byte[] pcm = rendered.poll(5, TimeUnit.SECONDS);
        assertNotNull("no PCM reached the player", pcm);
        assertEquals(320, pcm.length);
        // decoded voice, not silence
        long energy = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            short s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            energy += (long) s * s;
        }
        // Mean square over the 160 samples must exceed 1000000, that is, an RMS above 1000, far
        // above silence.
        assertTrue("energy " + energy, energy / 160 > 1000000L);
    }
}
