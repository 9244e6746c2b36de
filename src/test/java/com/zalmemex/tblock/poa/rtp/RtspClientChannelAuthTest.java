package com.zalmemex.tblock.poa.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/**
 * The RTSP client against the stand-in PTT server (stubs.StubServers): a password channel answers 401
 * with a Digest challenge, and the client must get in with the channel password and read the Speex SDP,
 * as RtspSession.prepare does before it sets up the audio track.
 */
@RunWith(RobolectricTestRunner.class)
public class RtspClientChannelAuthTest {

    private static StubServers servers;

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

    @Test
    public void digestChallengeIsAnsweredWithTheChannelPasswordThenTheSdpIsRead() {
        String url = servers.data.channels.get("ops").url;
        RtspClient rtsp = new RtspClient();
        assertTrue(rtsp.connect("127.0.0.1", -1, url, 3000, 0));
        try {
            assertTrue(rtsp.options());
            assertEquals(RtspClient.RECV_RESPONSE, rtsp.receiveData());
            assertEquals("401", rtsp.statusCode);

            rtsp.setCredentials("user", servers.data.channels.get("ops").password);
            assertTrue(rtsp.options());
            assertEquals(RtspClient.RECV_RESPONSE, rtsp.receiveData());
            assertEquals("200", rtsp.statusCode);

            assertTrue(rtsp.describe());
            assertEquals(RtspClient.RECV_RESPONSE, rtsp.receiveData());
            assertEquals("200", rtsp.statusCode);
            SdpDocument sdp = rtsp.getSdp();
            assertNotNull(sdp);
            SdpMedia audio = (SdpMedia) sdp.channels.get("trackID=1");
            assertNotNull(audio);
            assertTrue(((String) audio.attributes.get("rtpmap")).contains("speex/8000"));

            assertTrue(rtsp.setup("/trackID=1", 0));
            assertEquals(RtspClient.RECV_RESPONSE, rtsp.receiveData());
            assertEquals("200", rtsp.statusCode);
        } finally {
            rtsp.disconnect();
        }
    }
}
