/*
 * Starts the stub servers once for the class, opens a fresh RtspClient to the "ops" channel's URL
 * before each test and disconnects it after. The test drives the RTSP requests in the order the
 * server expects. After each request it reads exactly one item back through expectResponse. The
 * helpers app, strings and cString share one layout: a 12-byte RTCP header, the control type at
 * byte 12, mode at byte 13, a big-endian body length at bytes 14 and 15, and the body from byte
 * 16.
 */
package com.zalmemex.tblock.poa.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/**
 * The PTT RTSP session against the stand-in server: OPTIONS, DESCRIBE, SETUP and PLAY on a channel
 * that wants Digest authentication, then PTT control as RTCP APP packets on interleaved channel 1.
 */
@RunWith(RobolectricTestRunner.class)
public class RtspClientTest {

    private static StubServers servers;
    private RtspClient rtsp;
    private String url;

    @BeforeClass
    public static void startServers() throws Exception {
        Properties cfg = new Properties();
        cfg.setProperty("stubs.gatewayPort", "0");
        cfg.setProperty("stubs.lookupPort", "0");
        cfg.setProperty("stubs.udpPort", "0");
        cfg.setProperty("stubs.rtspPort", "0");
        servers = StubServers.start(cfg);
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    @Before
    public void connect() {
        // The URL comes from the stub's channel data, so the test never depends on which port the
        // RTSP stub got.
        url = servers.data.channels.get("ops").url;
        rtsp = new RtspClient();
        assertTrue(rtsp.connect(null, -1, url, 3000, 0));
    }

    @After
    public void disconnect() {
        rtsp.disconnect();
    }

    /** An APP packet as the handlers build it: type, mode, body length, body after the header. */
    static RtcpPacket app(int type, byte[] body) {
        // For app(0x61, strings("alice", "Alice")) the body is 12 bytes, so the packet is 12 + 4 +
        // 12 = 28 bytes and payloadLength is 16.
        RtcpPacket packet = new RtcpPacket(12 + 4 + body.length);
        packet.setPacketType(RtcpPacket.PT_APP);
        packet.payloadOffset = 12;
        packet.payloadLength = 4 + body.length;
        // Byte 13, the mode, is left at 0.
        packet.data[12] = (byte) type;
        // Big-endian length of the body only: 12 bytes gives 0x00, 0x0C; 300 bytes would give
        // 0x01, 0x2C.
        packet.data[14] = (byte) (body.length >> 8);
        packet.data[15] = (byte) body.length;
        System.arraycopy(body, 0, packet.data, 16, body.length);
        return packet;
    }

    /**
     * Each value becomes its UTF-8 bytes plus a 0 terminator, so strings("alice", "Alice") is 5 +
     * 1 + 5 + 1 = 12 bytes.
     */
    static byte[] strings(String... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String v : values) {
            byte[] b = v.getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
            out.write(0);
        }
        return out.toByteArray();
    }

    /**
     * A frame arriving before the response makes receiveData return another code and fails the
     * first assertion.
     */
    private void expectResponse(String status) {
        assertEquals(RtspClient.RECV_RESPONSE, rtsp.receiveData());
        assertEquals(status, rtsp.statusCode);
    }

    @Test
    public void digestSessionPlaysAndCarriesPttControl() throws Exception {
        assertTrue(rtsp.options());
        // The first OPTIONS carries no credentials, so the Digest channel refuses it; the retry
        // after setCredentials must get 200.
        expectResponse("401");
        rtsp.setCredentials("alice", servers.data.channels.get("ops").password);
        assertTrue(rtsp.options());
        expectResponse("200");

        assertTrue(rtsp.describe("POA/1.8.3(SOS4;android/15)"));
        expectResponse("200");
        SdpDocument sdp = rtsp.getSdp();
        assertNotNull(sdp);
        // SETUP below asks for this track, so the SDP has to list it.
        assertNotNull(sdp.channels.get("trackID=1"));

        assertTrue(rtsp.setup("/trackID=1", 0));
        expectResponse("200");
        assertNotNull(rtsp.sessionId);

        // The join goes out right behind PLAY, so the server's APP reply follows the PLAY
        // response in the same stream: reading the response must leave it there.
        assertTrue(rtsp.play(0.0, 1.0f));
        // The join must be sent before the PLAY response is read, so that both wait in the stream
        // together.
        assertTrue(rtsp.sendInterleavedRtcp(1, app(0x61, strings("alice", "Alice"))));
        Thread.sleep(300);
        expectResponse("200");

        // The APP reply must come after the response, as an interleaved RTCP frame on channel 1.
        assertEquals(RtspClient.RECV_RTCP, rtsp.receiveData());
        assertEquals(1, rtsp.interleavedChannel);
        RtcpPacket joined = rtsp.getRtcpPacket();
        assertEquals(RtcpPacket.PT_APP, joined.parse());
        // The reply carries type 0x63 and echoes both strings, followed by a big-endian int of 1.
        assertEquals(0x63, joined.data[12] & 0xff);
        ByteBuffer body = ByteBuffer.wrap(joined.data, 16, joined.data.length - 16);
        assertEquals("alice", cString(body));
        assertEquals("Alice", cString(body));
        assertEquals(1, body.getInt());
    }

    /**
     * Reads bytes up to the NUL and leaves the position just past it. Positions index the backing
     * array directly, because wrap(data, 16, n) starts at 16 with no array offset. A body without
     * a NUL makes get throw BufferUnderflowException.
     */
    static String cString(ByteBuffer b) {
        int start = b.position();
        while (b.get() != 0) {
        }
        return new String(b.array(), start, b.position() - start - 1, StandardCharsets.UTF_8);
    }
}
