/*
 * Pins how Util's SDP and line parsing behave at their edges: missing tokens, values at the end of
 * the text, and the end of the stream.
 */
package com.zalmemex.tblock.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of Util that the RTSP/SDP code branches on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void parseSdpGivesTheValueOrNullWhenTheTokenIsMissing() {
        // parseSDP returns the text after the token up to the delimiter, or up to the end when no
        // delimiter follows.
        String fmtp = "96 framesize:800-600;config=000001B0";
        assertEquals("800-600", Util.parseSDP(fmtp, "framesize:", ";"));
        // the last attribute runs to the end of the text
        assertEquals("000001B0", Util.parseSDP(fmtp, "config=", ";"));
        assertNull(Util.parseSDP(fmtp, "sprop-parameter-sets=", ";"));
        // The token may end mid-word: the value starts right after "H264" and keeps the slash,
        // giving "/90000".
        assertEquals("/90000", Util.parseSDP("a=rtpmap:96 H264/90000\r\n", "H264", "\r\n"));
    }

    @Test
    public void readLineEndsAtCrLfAndGivesEmptyAtEndOfStream() throws Exception {
        InputStreamReader reader = new InputStreamReader(
                new ByteArrayInputStream("RTSP/1.0 200 OK\r\nCSeq: 2\r\n\r\n".getBytes()));
        assertEquals("RTSP/1.0 200 OK", Util.readLine(reader));
        assertEquals("CSeq: 2", Util.readLine(reader));
        // The blank line ending the headers and the exhausted stream both give "", not null.
        assertEquals("", Util.readLine(reader));
        assertEquals("", Util.readLine(reader));
    }
}
