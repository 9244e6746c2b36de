/*
 * Runs the MediaCodec-based video encoder and decoder on Robolectric's codec shadow. The encoder
 * test registers an MPEG-4 encoder whose process step writes a config first and a frame on every
 * later call, sets the camera preview format, and collects what a PlaybackController's
 * encoded-data listener receives. The decoder test expects prepare to reject the video type it is
 * given with a CodecException. Registered codecs and the previewFormat static are reset after each
 * test.
 */
package com.zalmemex.tblock.poa.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;

import com.zalmemex.tblock.poa.core.DeviceCharacteristicHandler;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlaybackController;
import com.zalmemex.tblock.poa.core.listener.OnCaptureDataEncodedListener;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * The hardware video codecs on MediaCodec (Robolectric's codec runs the given process step).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeVideoCodecTest {

    /**
     * Codecs and previewFormat are static and would otherwise carry over into later tests;
     * previewFormat is put back to 17.
     */
    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
        ReflectionHelpers.setStaticField(DeviceCharacteristicHandler.class, "previewFormat", 17);
    }

    /** An MPEG-4 encoder's first output is its config, whose start codes are three bytes long. */
    @Test
    public void mpeg4EncoderDeliversItsConfigAndThenItsFrames() {
        final byte[] config = {0, 0, 1, (byte) 0xb0, 1, 0, 0, 1, (byte) 0xb5, 9, 0, 0, 1, 0x20, 8, (byte) 0x84};
        final byte[] frame = {0, 0, 1, (byte) 0xb6, 0x10, 0x20};
        // A 320 by 240 frame in 4:2:0 layout: 76800 luma bytes plus half as many chroma bytes
        // gives 115200, used for both the input and output buffer sizes.
        int size = 320 * 240 * 3 / 2;
        ShadowMediaCodec.addEncoder(NativeVideoEncoder.MIME_MPEG4, new ShadowMediaCodec.CodecConfig(size, size,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    boolean configDone;

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Consumes all of the input, then writes the config on the first call and
                        // a frame on every later call.
                        in.position(in.limit());
                        out.put(configDone ? frame : config);
                        configDone = true;
                    }
                }));
        // a camera that previews in YUV 4:2:0, which the encoder takes without conversion
        ReflectionHelpers.setStaticField(DeviceCharacteristicHandler.class, "previewFormat", 842094169);
        Controller.setAndroidContext(RuntimeEnvironment.getApplication());
        PlaybackController controller = PlaybackController.create(null, new Handler(Looper.getMainLooper()));
        controller.setSendMediaCodec("20");
        final List<byte[]> encoded = new ArrayList<>();
        controller.setOnCaptureDataEncodedListener(new OnCaptureDataEncodedListener() {
            @Override
            public void onCaptureDataEncoded(int dataType, byte[] buffer, int offset, int length, long timestamp) {
                // Copies only the reported range, so each entry keeps its bytes even if the same
                // buffer is written again.
                encoded.add(Arrays.copyOfRange(buffer, offset, offset + length));
            }
        });

        NativeVideoEncoder encoder = new NativeVideoEncoder(controller);
        encoder.prepare(null);
        // At most ten samples, stamped 0, 40, 80 ms and so on; the loop stops once two outputs
        // have arrived, and if fewer arrive, get(1) below fails.
        for (int i = 0; i < 10 && encoded.size() < 2; i++) {
            encoder.dispatchSample(encoder.getInputIndex(), new MediaFrame(new byte[size], 0, size, 776, 40L * i, null), null);
        }

        // the config goes out whole, then the first frame after it is skipped and the next delivered
        assertArrayEquals(config, encoded.get(0));
        assertArrayEquals(frame, encoded.get(1));
    }

    @Test
    public void decoderReportsAnUnsupportedCodecToItsCaller() {
        Map configuration = new HashMap();
        configuration.put("encodedVideoType", 5);
        try {
            new NativeVideoDecoder(null, null).prepare(configuration);
            fail("prepared an unsupported codec");
        } catch (CodecException e) {
            // Rejected at prepare with error code E0016 instead of failing later.
            assertEquals("E0016", e.errorObject.errorCode);
        }
    }
}
