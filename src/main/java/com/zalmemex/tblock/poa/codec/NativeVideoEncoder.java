/*
 * Encodes raw camera frames to H.264 or MPEG-4 with Android MediaCodec and hands the output to a
 * Receiver and to the controller's encoded-data listener. prepare configures the encoder from the
 * controller's size, bitrate, frame rate and I-frame settings, trying semi-planar input first and
 * falling back to planar input with a TFT converter. It then starts the codec and allocates
 * buffers. getInputIndex blocks for an input buffer, which dispatchSample fills and queues before
 * dequeuing one output. getStatusString feeds zero frames until the first output appears and turns
 * it into decoderConfig and the SPS/PPS that dispatchSample depends on.
 */
package com.zalmemex.tblock.poa.codec;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.core.DeviceCharacteristicHandler;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.core.Receiver;
import com.zalmemex.tblock.poa.core.Statistics;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.CodecException;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.tools.TFT;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class NativeVideoEncoder extends VideoEncoder {
    public static String MIME_AVC = "video/avc";
    public static String MIME_MPEG4 = "video/mp4v-es";
    public static String MIME_VP8 = "video/x-vnd.on2.vp8";
    public static String MIME_3GPP = "video/3gpp";
    MediaCodec codec = null;
    public String mimeType = "";
    ByteBuffer[] inputBuffers = null;
    /**
     * This cached array is refreshed on INFO_OUTPUT_BUFFERS_CHANGED and on a format change.
     */
    ByteBuffer[] outputBuffers = null;
    /**
     * These are direct buffers sized to the first input buffer. When colorConverter2 is set, a
     * frame is written to colorOutputBuffer and transformed into colorInputBuffer before it is
     * queued.
     */
    ByteBuffer colorInputBuffer = null;
    ByteBuffer colorOutputBuffer = null;
    MediaCodec.BufferInfo bufferInfo = null;
    final int noBufferIndex = -1;

    /**
     * Both stay null until the first encoder output is parsed. While either is null,
     * dispatchSample treats an output as parameter sets rather than frame data.
     */
    byte[]	sps = null;
    byte[]	pps = null;
    FileOutputStream dumpStream = null;
    /**
     * Encoded output is copied here; the array is sized to the first output buffer's capacity.
     */
    byte[] outputData = null;
    /**
     * prepare sets this only when the input needs conversion. When it is null, frames are copied
     * into the codec unchanged.
     */
    TFT colorConverter2 = null;
    /**
     * This counts the encoded frames to drop after the parameter sets. It starts at 1, so the
     * first frame is dropped.
     */
    int skipFrames = 1;

    /**
     * Calling the constructors
     *
     * @param controller    Controller object
     */
    public NativeVideoEncoder(Controller controller) {
        this.controller = controller;
    }

    /**
     * To calculation frame interval
     *
     * @param frameRate      Frame rate
     * @return I-frame interval in seconds
     */
    private int frameIntervalSeconds(int frameRate) {
        // The interval is the rate divided by 30 in integer division, with a minimum of 1: 60
        // gives 2, 45 gives 1, and 15 gives 0, which is raised to 1.
        int changeIFrameIntervalToSec = frameRate / 30;
        if (changeIFrameIntervalToSec <= 0) changeIFrameIntervalToSec = 1;

        Logger.debug(getClass().getSimpleName(), "changeIFrameIntervalToSec : " + changeIFrameIntervalToSec);
        return changeIFrameIntervalToSec;
    }

    /**
     * Processing for allocating the data to be encoded using the installed encoder
     *
     * @param inputIndex     Input Index
     * @return Ouput index
     */
    @Override
    protected int dispatchSample(int inputIndex, MediaFrame packet, Receiver downstream) {
        // This start time feeds the per-call duration recorded in statistics at the end.
        long encodeStartTime = System.currentTimeMillis();
        if (inputIndex >= 0) {
            if (packet.data != null) {
                ByteBuffer buffer = inputBuffers[inputIndex];
                buffer.clear();
                buffer.position(0);
                // The whole array length is queued. A frame larger than the input buffer makes put
                // throw BufferOverflowException.
                int ccdLen = packet.data.length;

                if (colorConverter2 != null) {
                    colorOutputBuffer.clear();
                    colorOutputBuffer.position(0);
                    colorOutputBuffer.put(packet.data, 0, ccdLen);
                    // The converted bytes in colorInputBuffer, not the packet data, are what get
                    // copied into the input buffer.
                    colorConverter2.transformBuffers(colorOutputBuffer, ccdLen, colorInputBuffer, ccdLen);
                    buffer.put(colorInputBuffer.array(), 0, ccdLen);
                } else {
                    buffer.put(packet.data, 0, ccdLen);
                }
                // timeStamp is multiplied by 10 to make the presentation time, and frame outputs
                // divide by 10 again: 3300 is queued as 33000 and delivered as 3300.
                codec.queueInputBuffer(inputIndex, 0, ccdLen, 10L * packet.timeStamp, 0);
            }
        }

        // A timeout of 0 returns at once, so each call handles at most one output or status.
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
        if (outputBufferIndex >= 0) {
            ByteBuffer buffer = outputBuffers[outputBufferIndex];
            buffer.get(outputData, 0, bufferInfo.size);

            // The first output before the parameter sets are known is expected to be 00 00 00 01,
            // SPS, 00 00 00 01, PPS. getInt skips the leading start code, and the loop stops just
            // past the second one, or short of the end when there is none (an MPEG-4 config).
            // With a 10-byte SPS and a 4-byte PPS (size 22), pos is 18, so sps is 18-8=10 bytes
            // from offset 4 and pps is 22-18=4 bytes.
            if (sps == null || pps == null) {
                ByteBuffer buffer2 = ByteBuffer.wrap(outputData, 0, bufferInfo.size);
                int pos = buffer2.getInt();
                while(buffer2.remaining() >= 4 && (buffer2.get() != 0 || buffer2.get() != 0 || buffer2.get() != 0 || buffer2.get() != 1)){
                }
                pos = buffer2.position();
                sps = new byte[pos-8];
                System.arraycopy(outputData, 4, sps, 0, sps.length);
                pps = new byte[bufferInfo.size-pos];
                System.arraycopy(outputData, pos, pps, 0, pps.length);
                // Parameter-set output is delivered whole, start codes included, with the
                // presentation time left undivided. It is reported to the listener with type 2.
                long timestamp = bufferInfo.presentationTimeUs;
                if (downstream != null)
                    downstream.receive(buffer2.array(), 0, bufferInfo.size, timestamp, packet.dataType, packet.context);
                if (controller.getOnCaptureDataEncodedListener() != null)
                    controller.getOnCaptureDataEncodedListener().onCaptureDataEncoded(2, buffer2.array(), 0, bufferInfo.size, timestamp);
            } else {
                // configSent makes sure decoderConfig from getStatusString goes downstream only
                // once, before the first frame. It is sent from offset 4, which drops its leading
                // start code, with timestamp 0.
                if (!configSent) {
                    configSent = true;
                    if (downstream != null && decoderConfig != null)
                        downstream.receive(decoderConfig, 4, decoderConfig.length-4, 0, packet.dataType, packet.context);
                }
                long timestamp = bufferInfo.presentationTimeUs / 10L;
                int  headerSize = 0;

                // For type 3 (AVC), the 4-byte start code is stripped for downstream, while the
                // listener still gets the full buffer from offset 0.
                if (controller.videoEncodingType == 3) {
                    headerSize = 4;
                }
                // The dropped frame reaches neither downstream nor the listener.
                if (skipFrames > 0) {
                    skipFrames--;
                } else {
                    if (downstream != null)
                        downstream.receive(outputData, headerSize, bufferInfo.size-headerSize, timestamp, packet.dataType, packet.context);
                    if (controller.getOnCaptureDataEncodedListener() != null)
                        controller.getOnCaptureDataEncodedListener().onCaptureDataEncoded(2, outputData, 0, bufferInfo.size, timestamp);
                }
            }

            // The buffer is reset before release so that its next use reads from position 0.
            buffer.clear();
            buffer.position(0);
            codec.releaseOutputBuffer(outputBufferIndex, false);
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
            Logger.error(getClass().getSimpleName(), "encoder outputBufferIndex - INFO_OUTPUT_BUFFERS_CHANGED");
            outputBuffers = codec.getOutputBuffers();
        } else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat outputFormat = codec.getOutputFormat();
            Logger.error(getClass().getSimpleName(),
                    "encoder outputBufferIndex - INFO_OUTPUT_FORMAT_CHANGED format : " + outputFormat);

            // Both arrays are re-fetched so that later indexes address the codec's current
            // buffers.
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
        }
        if (Statistics.enabled)
            statistics.updateStatistics(1253, (int)(System.currentTimeMillis()-encodeStartTime));
        return outputBufferIndex;
    }

    /**
     * Prepare Codec object and initialize variable
     *
     * @param params	Unused
     * @return Always null
     */
    @Override
    public Map prepare(Map params) {
        try {
            // videoEncodingType 3 selects AVC and 2 selects MPEG-4. Any other value throws E0016
            // before a codec is created.
            if (controller.videoEncodingType != 3 && controller.videoEncodingType != 2) {
                throw new CodecException(new ErrorObject("E0016", "VideoEncoder prepare fail unsupported codec."));
            }

            switch (controller.videoEncodingType) {
                case 3:
                    mimeType = MIME_AVC;
                    break;
                case 2:
                    mimeType = MIME_MPEG4;
                    break;
            }

            try {
                // An existing codec is reused; release sets codec to null, so a prepare after
                // release creates a new one.
                if (codec == null) codec = MediaCodec.createEncoderByType(mimeType);
            } catch (Exception e) {
                e.printStackTrace();
                throw new PoaException(new ErrorObject("E0030", e.toString()));
            }
            int videoWidth  = controller.getVideoWidth();
            int videoHeight = controller.getVideoHeight();
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, videoWidth, videoHeight);
            int bitrate = controller.getVideoBitrate();
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            // The send rate is truncated and then raised to at least 1: 29.97 gives 29 and 0.5
            // gives 1.
            int frameRate = (int)controller.getSendFps() > 0? (int)controller.getSendFps() : 1;
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // The I-frame interval comes from getVideoIFrameRate through frameIntervalSeconds, not
            // from the send rate.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameIntervalSeconds(controller.getVideoIFrameRate()));
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            try {
                // Semi-planar input is tried first, and a converter is added only when the preview
                // format is NV21. If configure or the converter setup throws, the catch retries
                // with planar input and always adds a converter with a different output mode; a
                // failure there throws E0030.
                this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                if (DeviceCharacteristicHandler.getPreviewFormat() == ImageFormat.NV21) {
                    colorConverter2 = new TFT(1);
                    Map configuration = new HashMap();
                    configuration.put("videoWidth", ""+videoWidth);
                    configuration.put("videoHeight", ""+videoHeight);
                    configuration.put("inColorSpace", TFT.LEVEL_HIGH);
                    configuration.put("outColorSpace", TFT.LEVEL_MAX);
                    colorConverter2.prepare(configuration);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                    this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    colorConverter2 = new TFT(1);
                    Map configuration = new HashMap();
                    configuration.put("videoWidth", ""+videoWidth);
                    configuration.put("videoHeight", ""+videoHeight);
                    configuration.put("inColorSpace", TFT.LEVEL_HIGH);
                    configuration.put("outColorSpace", TFT.DEFAULT_MODE);
                    colorConverter2.prepare(configuration);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    throw new PoaException(new ErrorObject("E0030", e2.toString()));
                }
            }
            Logger.debug(getClass().getSimpleName(), "NativeEncoder format : " + format +
                    " Config.cameraRotation : " + controller.getCameraRotation());

            // The buffers below are fetched only after start, and each only when it is still null,
            // so arrays from an earlier prepare are kept unless release cleared them.
            this.codec.start();

            if (inputBuffers == null) {
                inputBuffers = codec.getInputBuffers();
            }
            if (outputBuffers == null) {
                outputBuffers = codec.getOutputBuffers();
            }
            if (colorInputBuffer == null) {
                // Both conversion buffers take the first input buffer's capacity, which covers any
                // frame the codec input can hold.
                colorInputBuffer = ByteBuffer.allocateDirect(inputBuffers[0].capacity());
            }
            if (colorOutputBuffer == null) {
                colorOutputBuffer = ByteBuffer.allocateDirect(inputBuffers[0].capacity());
            }
            if (bufferInfo == null) {
                bufferInfo = new MediaCodec.BufferInfo();
            }
            if (outputData == null) {
                outputData = new byte[outputBuffers[0].capacity()];
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return null;
    }

    /**
     * Object related to release the Codec
     *
     * @return None
     */
    @Override
    public void release() {
        Logger.debug(getClass().getSimpleName(), "nativeEncoder release");

        if (codec != null) {
            // Errors from stop and release are caught and printed only when warn logging is on.
            try {
                codec.stop();
                codec.release();
                codec = null;
            } catch (Exception e) {
                if (Logger.isWarnEnabled()) e.printStackTrace();
            }
        }

        // Nulling these makes the next prepare fetch and allocate fresh buffers; sps and pps are
        // left as they are.
        outputBuffers = null;
        inputBuffers  = null;
        bufferInfo    = null;
        outputData    = null;
        colorInputBuffer = null;
        colorOutputBuffer = null;
        if (colorConverter2 != null) {
            colorConverter2.release();
        }
    }

    /**
     * Return FrameIndex ()
     *
     * @return Frame Index
     */
    @Override
    protected int getInputIndex() {
        if (codec == null) return -1;
        // A timeout of -1 blocks until an input buffer is free; with no codec, -1 is returned at
        // once.
        return codec.dequeueInputBuffer(-1L);
    }

    /**
     * Encodes a blank frame until output arrives and returns SPS and PPS
     * Base64-encoded and comma-separated.
     */
    @Override
    public String getStatusString() {
        Logger.debug(getClass().getSimpleName(), "getVideoDecoderConfiguration");
        // The frame takes one and a half bytes per pixel, all zero: 640x480 gives 640*480*3/2 =
        // 460800 bytes.
        int pictureSize = controller.getVideoWidth()*controller.getVideoHeight()*3/2;
        byte dummyFrame[] = new byte[pictureSize];
        int outputBufferIndex;
        // Zero frames are queued with timestamp 0 until dequeueOutputBuffer returns a buffer
        // index. Status codes are passed over without refreshing the cached arrays.
        do {
            int inputIndex = noBufferIndex;
            inputIndex = getInputIndex();
            if (inputIndex >= 0) {
                inputBuffers[inputIndex].clear();
                colorOutputBuffer.clear();
                colorOutputBuffer.position(0);
                inputBuffers[inputIndex].put(dummyFrame, 0, pictureSize);
                codec.queueInputBuffer(inputIndex, 0, pictureSize, 0, 0);
            }
            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
        } while (outputBufferIndex < 0);

        ByteBuffer buffer = outputBuffers[outputBufferIndex];
        buffer.get(outputData, 0, bufferInfo.size);

        // The full first output, start codes included, is kept as decoderConfig, which
        // dispatchSample sends once.
        decoderConfig = new byte[bufferInfo.size];
        System.arraycopy(outputData, 0, decoderConfig, 0, bufferInfo.size);

        // This is the same start-code split as in dispatchSample. It leaves sps and pps set, so
        // dispatchSample then treats every output as frame data.
        ByteBuffer buffer2 = ByteBuffer.wrap(outputData, 0, bufferInfo.size);
        int pos = buffer2.getInt();
        while(buffer2.get() != 0 || buffer2.get() != 0 || buffer2.get() != 0 || buffer2.get() != 1){
        }
        pos = buffer2.position();
        sps = new byte[pos-8];
        System.arraycopy(outputData, 4, sps, 0, sps.length);
        pps = new byte[bufferInfo.size-pos];
        System.arraycopy(outputData, pos, pps, 0, pps.length);
        buffer.clear();
        buffer.position(0);
        codec.releaseOutputBuffer(outputBufferIndex, false);

        String config = "";
        if (sps != null && pps != null) {
            // The result has the same comma-separated Base64 form that NativeVideoDecoder.prepare
            // splits from spropParameterSets.
            config = Util.encodeToBase64(sps) + "," + Util.encodeToBase64(pps);
        } else {
            Logger.error(getClass().getSimpleName(), "sps or pps is null");
        }
        return config;
    }
}
