package com.zalmemex.tblock.poa.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalmemex.tblock.poa.core.MediaFrame;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The PTT voice codec: SpeexEncoder turns each 320-byte PCM frame into a 20-byte Speex frame and
 * SpeexDecoder turns it back into 320 bytes that follow the input waveform.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeexCodecTest {

    static final int FRAMES = 25;

    /** A voiced-like signal: 140 Hz with falling harmonics under a slow envelope, 16-bit LE. */
    static byte[] voice(int frames) {
        byte[] pcm = new byte[frames * 320];
        for (int i = 0; i < frames * 160; i++) {
            double t = i / 8000.0;
            double env = 0.6 + 0.4 * Math.sin(2 * Math.PI * 3 * t);
            double s = 0;
            for (int h = 1; h <= 8; h++) {
                s += Math.sin(2 * Math.PI * 140 * h * t + h) / h;
            }
            int v = (int) (6000 * env * s);
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    /** Amplitude of the frequency f (Hz) over samples [from, to) by the Goertzel filter. */
    static double tone(byte[] pcm, double f, int from, int to) {
        double w = 2 * Math.PI * f / 8000.0, c = 2 * Math.cos(w), s1 = 0, s2 = 0;
        for (int i = from; i < to; i++) {
            double s0 = sample(pcm, i) + c * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        return Math.sqrt(s1 * s1 + s2 * s2 - c * s1 * s2) / (to - from);
    }

    static short sample(byte[] b, int i) {
        return (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
    }

    @Test
    public void speexFramesRoundTripTheVoice() throws Exception {
        SpeexEncoder encoder = new SpeexEncoder(true);
        Map params = encoder.prepare(new HashMap());
        assertEquals(320L, ((Number) params.get("inputSamples")).longValue());

        SpeexDecoder decoder = new SpeexDecoder();
        Map decoderParams = new HashMap();
        decoderParams.put("audioSampleRate", 8000);
        decoderParams.put("channelConfig", 4);
        decoderParams.put("encodedAudioType", 5);
        decoder.prepare(decoderParams);

        byte[] in = voice(FRAMES);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int f = 0; f < FRAMES; f++) {
                byte[] frame = new byte[320];
                System.arraycopy(in, f * 320, frame, 0, 320);
                EncodedOutput encoded = encoder.encode2(frame);
                assertNotNull(encoded);
                assertEquals(20, encoded.length);
                byte[] pcm = decoder.decodeFrame(new MediaFrame(encoded.data, 0, encoded.length, 775, f * 160L, null));
                assertEquals(320, pcm.length);
                out.write(pcm);
            }
        } finally {
            encoder.release();
            decoder.release();
        }

        // Speex keeps the spectrum rather than the exact waveform: the decoded voice must carry
        // the same harmonics at about the same level, and nothing between them.
        byte[] dec = out.toByteArray();
        int from = 800, to = FRAMES * 160 - 160;
        for (int h = 1; h <= 3; h++) {
            double ratio = tone(dec, 140 * h, from, to) / tone(in, 140 * h, from, to);
            assertTrue("harmonic " + h + " ratio " + ratio, ratio > 0.7 && ratio < 1.4);
        }
        double between = tone(dec, 210, from, to) / tone(in, 140, from, to);
        assertTrue("between " + between, between < 0.1);
    }
}
