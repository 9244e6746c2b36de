/*
 * Decodes H.264 or MPEG-4 video with Android MediaCodec, either rendering straight to a
 * SurfaceHolder's surface or copying decoded bytes to a downstream Receiver. prepare reads the
 * codec type, size, surface and sprop parameter sets from a map. It builds a MediaFormat whose
 * csd-0 and csd-1 come from the SPS and PPS, then configures and starts the codec. If the SPS does
 * not start with an accepted byte, needsCsd defers that step until decodeWithState sees a matching
 * packet. getFrameIndex supplies the input index that decodeWithState fills, queues and follows
 * with one non-blocking output dequeue. release stops the codec, and the surface callbacks keep
 * surfaceHolder current.
 */
package com.zalmemex.tblock.poa.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.core.Receiver;
import com.zalmemex.tblock.poa.core.Statistics;
import com.zalmemex.tblock.poa.core.VideoPlayer;
import com.zalmemex.tblock.poa.exception.CodecException;
import com.zalmemex.tblock.poa.exception.PoaException;

import java.nio.ByteBuffer;
import java.util.Map;

public class NativeVideoDecoder extends VideoDecoder implements SurfaceHolder.Callback {
    public static String MIME_AVC = "video/avc";
    public static String MIME_MPEG4 = "video/mp4v-es";
    public static String MIME_VP8 = "video/x-vnd.on2.vp8";
    public static String MIME_3GPP = "video/3gpp";

    private String mimeType = ""; 						/* Format of Audio/Video codec to be used for decode */
    private SurfaceHolder surfaceHolder = null;			/* Surface to be used for display */

    ByteBuffer spareBuffer = null;

    MediaCodec codec = null;

    /**
     * The decode size comes from the configuration map as strings, stays 0 when absent, and is
     * used only to create the MediaFormat.
     */
    int videoWidth2 = 0;
    int videoHeight2 = 0;

    /**
     * Flags used when queueing input buffers
     */
    final int defaultFlags = 0;
    /**
     * This is created in prepare and filled by each dequeueOutputBuffer with the size and
     * microsecond presentation time of the output.
     */
    MediaCodec.BufferInfo bufferInfo = null;

    /* Flag status */
    boolean outputFormatChanged = false;	/* Output format changed */

    /**
     * It is fetched after each start and refreshed on an output format change; the indexes from
     * getFrameIndex address this array.
     */
    ByteBuffer[] inputBuffers = null;	/* Input buffers of the decoder */
    /**
     * prepare sets this when the SPS from the configuration has an unaccepted first byte. While it
     * is true the codec exists but is not configured, getFrameIndex returns -100, and
     * decodeWithState waits for a packet that carries its own parameter set.
     */
    public boolean needsCsd = false;
    MediaFormat format = null;
    /**
     * This four-byte Annex B prefix is written ahead of every codec-specific buffer built in this
     * class.
     */
    byte startCode[] = new byte[] {0, 0, 0, 1};
    byte[] sps        = null;
    byte[] pps        = null;
    /**
     * Decoded bytes for downstream are copied here. It is allocated only in the
     * output-format-changed branch, at the capacity of the first output buffer.
     */
    byte[] outputBytes = null;
    /**
     * When true, a surface may exist, but the codec still outputs to buffers that are handed to
     * downstream instead of being rendered.
     */
    boolean isGlSurfaceView = false;

    /**
     * Creates the decoder
     *
     * @param downstream	Receiver of the decoded frames
     * @param videoSizeSink	Decoder handed to the base class
     */
    public NativeVideoDecoder(Receiver downstream, VideoDecoder videoSizeSink) {
        this.downstream = downstream;
        this.videoSizeSink = videoSizeSink;
    }

    /**
     * Queues a packet for decoding and handles one output buffer
     *
     * @param inputIndex    Input Index
     * @param packet        Encoded packet
     * @return Output Index
     */
    @Override
    protected int decodeWithState(int inputIndex, MediaFrame packet) {
        // The base class is called before any check, so it sees every packet, including those
        // turned away with -100 below.
        super.processFrame(packet);
        int outputBufferIndex = -1;
        if (needsCsd) {
            // A packet can supply csd-0 only if it is longer than 4 bytes and byte 4 is 0x67 or
            // 0x27, the same values prepare accepts as the first SPS byte. The codec is then
            // configured with the same surface rule as prepare and started.
            if (packet != null && packet.data != null && packet.data.length > 4
                    && ((packet.data[4] == 0x67) || (packet.data[4] == 0x27))) {
                // csd-0 becomes the start code followed by the whole packet, so a 20-byte packet
                // gives a 24-byte buffer. The position is reset so the codec reads from the start.
                ByteBuffer buffer = ByteBuffer.allocateDirect(startCode.length+packet.data.length);
                buffer.put(startCode);
                buffer.put(packet.data);
                buffer.position(0);
                format.setByteBuffer("csd-0" , buffer);
                if (surfaceHolder != null && !isGlSurfaceView) {
                    codec.configure(format, surfaceHolder.getSurface(), null, 0);
                } else {
                    codec.configure(format, null, null, 0);
                }
                codec.start();
                if (inputBuffers == null) inputBuffers = codec.getInputBuffers();
                needsCsd = false;
            } else {
                // The packet is not queued, and -100 matches what getFrameIndex returns while
                // configuration is pending.
                return -100;
            }
        }
        // A negative index, such as -1 when no buffer was free, skips queueing but still polls for
        // output below.
        if (inputIndex >= 0) {
            if (packet.data != null) {
                int capacity = inputBuffers[inputIndex].capacity();
                // The packet is copied only if both its array and its declared length fit the
                // buffer. Otherwise an input of length 0 is queued, so the codec still gets the
                // index back.
                boolean fits = packet.data.length <= capacity
                        && packet.length >= 0 && packet.length <= capacity;
                inputBuffers[inputIndex].clear();
                if (fits) {
                    inputBuffers[inputIndex].put(packet.data);
                }
                // clear resets position and limit without erasing data, so this second clear
                // undoes the position advanced by put and the codec reads from offset 0.
                inputBuffers[inputIndex].clear();
                inputBuffers[inputIndex].position(0);
                if (codec != null) {
                    // packet.timeStamp is multiplied by 1000 to make the microsecond presentation
                    // time. A value of 33 becomes 33000, and the division by 1000 on output gives
                    // back 33.
                    codec.queueInputBuffer(inputIndex, 0, fits ? packet.length : 0, 1000L * packet.timeStamp, defaultFlags);
                }
            }
        }

        if (codec != null) {
            // A timeout of 0 returns at once, so each call handles at most one output buffer or
            // status code.
            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (outputBufferIndex >= 0) {
                if (Statistics.enabled) {
                    statistics.updateStatistics(1207, null);
                }
                // With no surface, or with a GL surface view, decoded bytes go to downstream with
                // type 776 and the buffer is released unrendered. Only a plain surface gets
                // rendered, by releaseOutputBuffer with true.
                if (surfaceHolder == null) {
                    if (downstream != null) {
                        // This copy depends on outputBytes from the format-changed branch, so that
                        // event must arrive before the first decoded buffer. The position is reset
                        // after get so the next read starts at 0.
                        codec.getOutputBuffers()[outputBufferIndex].get(outputBytes, 0, bufferInfo.size);
                        codec.getOutputBuffers()[outputBufferIndex].position(0);
                        downstream.receive(outputBytes, 0, bufferInfo.size, bufferInfo.presentationTimeUs / 1000L, 776, null);
                    }
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                } else {
                    if (!isGlSurfaceView) {
                        // A surface that is no longer valid, for example after surfaceDestroyed,
                        // is not rendered to, but the buffer is still released so the codec can
                        // reuse it.
                        if (surfaceHolder.getSurface().isValid()) codec.releaseOutputBuffer(outputBufferIndex, true); // true : Output surface to be played
                        else codec.releaseOutputBuffer(outputBufferIndex, false);
                    } else {
                        if (downstream != null) {
                            codec.getOutputBuffers()[outputBufferIndex].get(outputBytes, 0, bufferInfo.size);
                            codec.getOutputBuffers()[outputBufferIndex].position(0);
                            downstream.receive(outputBytes, 0, bufferInfo.size, bufferInfo.presentationTimeUs / 1000L, 776, null);
                        }
                        codec.releaseOutputBuffer(outputBufferIndex,  false);
                    }
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
                // This event is only logged, because output buffers are re-read through
                // getOutputBuffers at each use rather than cached.
                Logger.error(getClass().getSimpleName(), "outputBufferIndex - INFO_OUTPUT_BUFFERS_CHANGED");
            } else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outputFormatChanged = true;

                MediaFormat outputFormat = codec.getOutputFormat();
                Logger.error(getClass().getSimpleName(),
                        "outputBufferIndex - INFO_OUTPUT_FORMAT_CHANGED format : " + outputFormat);

                inputBuffers = codec.getInputBuffers();

                // Color format 21 sets the semi-planar flag, which is passed to setVideoChanged as
                // 1; any other value passes 0.
                int colorFormat = outputFormat.getInteger(android.media.MediaFormat.KEY_COLOR_FORMAT);
                boolean colorFormatSemiPlanar = false;
                if (colorFormat == 21) {
                    colorFormatSemiPlanar = true;
                }
                // Both buffer-output cases size outputBytes to the first output buffer's capacity
                // and report the new size to a VideoPlayer downstream.
                if (surfaceHolder == null) {
                    outputBytes = new byte[codec.getOutputBuffers()[0].capacity()];
                    if (downstream instanceof VideoPlayer) {
                        VideoPlayer player = (VideoPlayer) downstream;
                        // At rotation 90 or 270, width and height are swapped, so a 640x480 output
                        // is reported as 480 wide and 640 high.
                        if (player.getRotation() == 90 || player.getRotation() == 270) {
                            player.setVideoChanged(player.getRotation(), 0,	outputFormat.getInteger(android.media.MediaFormat.KEY_HEIGHT), outputFormat.getInteger(android.media.MediaFormat.KEY_WIDTH), colorFormatSemiPlanar ? 1:0);
                        } else {
                            player.setVideoChanged(player.getRotation(), 0,	outputFormat.getInteger(android.media.MediaFormat.KEY_WIDTH), outputFormat.getInteger(android.media.MediaFormat.KEY_HEIGHT), colorFormatSemiPlanar ? 1:0);
                        }
                    }
                } else if (isGlSurfaceView) {
                    outputBytes = new byte[codec.getOutputBuffers()[0].capacity()];
                    if (downstream instanceof VideoPlayer) {
                        VideoPlayer player = (VideoPlayer) downstream;
                        if (player.getRotation() == 90 || player.getRotation() == 270) {
                            player.setVideoChanged(player.getRotation(), 0,	outputFormat.getInteger(android.media.MediaFormat.KEY_HEIGHT), outputFormat.getInteger(android.media.MediaFormat.KEY_WIDTH), colorFormatSemiPlanar?1:0);
                        } else {
                            player.setVideoChanged(player.getRotation(), 0,	outputFormat.getInteger(android.media.MediaFormat.KEY_WIDTH), outputFormat.getInteger(android.media.MediaFormat.KEY_HEIGHT), colorFormatSemiPlanar?1:0);
                        }
                    }
                }
            }
        }

        // The result is the output index or a negative MediaCodec status, such as
        // INFO_OUTPUT_FORMAT_CHANGED.
        return outputBufferIndex;
    }

    /**
     * Prepare Codec object and initialize Variable
     *
     * @param configuration    Configuration
     * @return Configuration
     */
    @Override
    public Map prepare(Map configuration) {
        try {
            int	codec = (Integer)configuration.get("encodedVideoType");
            String	value;

            // encodedVideoType must be present as an Integer. Type 3 selects AVC, type 2 selects
            // MPEG-4, and any other type throws E0016.
            if (codec != 3 && codec != 2) {
                throw new CodecException(new ErrorObject("E0016", "VideoDecoder prepare fail unsupported codec."));
            }

            // Width and height arrive as strings, and an absent key keeps the previous value,
            // which starts at 0.
            value = (String)configuration.get("videoWidth");				if (value != null) videoWidth2 = Integer.parseInt(value);
            value = (String)configuration.get("videoHeight");				if (value != null) videoHeight2 = Integer.parseInt(value);
            surfaceHolder = (SurfaceHolder)configuration.get("surfaceHolder");
            if (configuration.get("isGlSurfaceView") != null) isGlSurfaceView = (Boolean)configuration.get("isGlSurfaceView");
            else isGlSurfaceView = false;
            // Registering the callback lets surfaceCreated and surfaceChanged replace
            // surfaceHolder later.
            if (surfaceHolder != null) surfaceHolder.addCallback(this);

            Logger.debug(getClass().getSimpleName(), "isGlSurfaceView : " + isGlSurfaceView);
            Logger.debug(getClass().getSimpleName(), "NativeVideoDecoder encodedVideoType : " + codec +
                    " width : " + videoWidth2 +
                    " height : " + videoHeight2 +
                    " surfaceHolder : " + surfaceHolder);
            // These are cleared so that parameter sets from an earlier prepare do not carry over
            // into this one.
            sps = null;
            pps = null;

            switch (codec) {
                case 3 :
                    mimeType = MIME_AVC;
                    String spropParameterSets = (String)configuration.get("spropParameterSets");
                    // For type 3, spropParameterSets must be present. It is split on commas, and
                    // two entries are Base64-decoded into sps and pps.
                    String[] parameterSets = spropParameterSets.split(",");
                    if (parameterSets.length < 0) {
                        throw new CodecException(new ErrorObject("E0030", "VideoDecoder prepare failed : spropParameterSets invalid "+spropParameterSets));
                    }
                    byte h264ConfigurationRecord[] = new byte[4];
                    h264ConfigurationRecord[3] = 1;
                    if (parameterSets.length == 2) {
                        sps = Util.decodeBase64(parameterSets[0].getBytes());
                        pps = Util.decodeBase64(parameterSets[1].getBytes());
                    } else if (parameterSets.length == 1) {
                        // With a single entry, the decoded bytes are scanned from the end for the
                        // last 'h' or '(' byte, and the bytes from there to the end are copied
                        // into pps. sps keeps the whole array. A 20-byte array with a match at
                        // index 16 gives a 4-byte pps; with no match, pps stays null.
                        sps = Util.decodeBase64(parameterSets[0].getBytes());
                        boolean isfound = false;
                        int idx = sps.length - 1;
                        for (; idx >= 0; idx--) {
                            if (sps[idx] == 'h' || sps[idx] == '(') {
                                isfound = true;
                                break;
                            }
                        }
                        if (isfound) {
                            pps = new byte[sps.length - idx];
                            System.arraycopy(sps, idx, pps, 0, pps.length);
                        }
                    }
                    break;
                case 2:
                    mimeType = MIME_MPEG4;
                    break;
            }
            try {
                // A creation failure is rethrown as PoaException E0030.
                this.codec = MediaCodec.createDecoderByType(mimeType);
            } catch (Exception e) {
                e.printStackTrace();
                throw new PoaException(new ErrorObject("E0030", e.toString()));
            }

            format = MediaFormat.createVideoFormat(mimeType, videoWidth2, videoHeight2);
            Logger.debug(getClass().getSimpleName(), "NativeVideoDecoder format : " + format);
            switch (codec) {
                case 2 :
                    //do nothing
                    break;
                case 3 :
                    if (sps != null) {
                        // An SPS whose first byte is 0x67 or 0x27 goes into csd-0 behind the start
                        // code. Any other first byte defers configuration by setting needsCsd.
                        if (((sps[0]==0x67)||(sps[0]==0x27))) {
                            ByteBuffer buffer = ByteBuffer.allocateDirect(startCode.length+sps.length);
                            buffer.put(startCode);
                            buffer.put(sps);
                            buffer.position(0);
                            format.setByteBuffer("csd-0", buffer);
                        } else {
                            needsCsd = true;
                        }
                    }
                    // csd-1 is set whenever pps is known, even when csd-0 is deferred. The csd-0
                    // set later by decodeWithState goes into this same format.
                    if (pps != null) {
                        ByteBuffer buffer = ByteBuffer.allocateDirect(startCode.length+pps.length);
                        buffer.put(startCode);
                        buffer.put(pps);
                        buffer.position(0);
                        format.setByteBuffer("csd-1", buffer);
                    }
                    break;
            }
            if (!needsCsd) {
                // The surface is attached only for a non-GL view; in every other case the codec
                // outputs to buffers.
                if (surfaceHolder != null) {
                    if (!isGlSurfaceView) {
                        this.codec.configure(format, surfaceHolder.getSurface(), null, 0);
                    } else {
                        this.codec.configure(format, null, null, 0);
                    }
                } else   this.codec.configure(format, null, null, 0);
                // A start failure releases the codec before throwing E0030, so no half-started
                // codec is left behind.
                try {
                    this.codec.start();
                } catch (Exception e) {
                    Logger.error(getClass().getSimpleName(), "NativeVideoDecoder start error!!");
                    this.release();
                    throw new PoaException(new ErrorObject("E0030", "NativeVideoDecoder start error"));
                }
                if (inputBuffers == null && this.codec != null) {
                    inputBuffers = this.codec.getInputBuffers();
                }
            }

            // bufferInfo is created even while configuration is deferred, because decodeWithState
            // dequeues with it once the codec starts.
            if (bufferInfo == null) {
                bufferInfo = new MediaCodec.BufferInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception is printed and then rethrown unchanged.
            throw e;
        }
        return configuration;
    }

    /**
     * Releasethe Object related to Codec
     *
     * @return None
     */
    @Override
    public void release() {
        // stop runs before release. Dropping inputBuffers and bufferInfo makes the next prepare
        // fetch new ones, and resetting needsCsd makes getFrameIndex return -1 rather than -100.
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        inputBuffers  = null;
        bufferInfo = null;
        needsCsd = false;
    }

    /* SurfaceHolder.Callback API */

    /**
     * This is called immediately after any structural changes (format or size) have been made
     * to the surface.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.debug(getClass().getSimpleName(), "NativeVideoDecoder surfaceChanged");
        // The newest holder is kept so that later validity checks and configure calls use it.
        surfaceHolder = holder;
    }

    /**
     * This is called immediately after the surface is first created.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug(getClass().getSimpleName(), "NativeVideoDecoder surfaceCreated");
        surfaceHolder = holder;
    }

    /**
     * This is called immediately before a surface is being destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // surfaceHolder is kept; decodeWithState checks getSurface().isValid() before rendering
        // instead.
        Logger.debug(getClass().getSimpleName(), "NativeVideoDecoder surfaceDestroyed");
        Logger.debug(getClass().getSimpleName(), "NativeVideoDecoder surfaceDestroyed end");
    }

    /**
     * To get index of input buffer
     *
     * @return Index of input buffer
     */
    @Override
    protected int getFrameIndex() {
        // The result is -1 with no codec and -100 while configuration is pending, the same value
        // decodeWithState returns. Otherwise a timeout of 0 returns a free input index or a
        // negative value at once.
        if (codec == null) return -1;
        if (needsCsd) return -100;
        return codec.dequeueInputBuffer(0L);
    }
}
