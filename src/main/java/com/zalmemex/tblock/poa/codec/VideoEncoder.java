/*
 * Encodes camera frames to H.264 or MPEG-4 and passes the encoded output to a peer receiver.
 * prepare picks and prepares a concrete encoder in initEncoder, builds the decoder configuration,
 * and keeps the params for later rebuilds. start creates the queue and a worker thread, receive
 * feeds frames in, run drains the queue through encodeFrame, and stop ends the thread. The
 * hardware encoder skips the queue and takes samples straight from receive. updateVideoSize tears
 * the encoder down and rebuilds it, and release frees the native encoder and the colour converter.
 */
package com.zalmemex.tblock.poa.codec;

import android.graphics.ImageFormat;
import android.os.Build;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.core.DeviceCharacteristicHandler;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.core.Receiver;
import com.zalmemex.tblock.poa.core.ReceiverQueue;
import com.zalmemex.tblock.poa.core.Statistics;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.CodecException;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.tools.TFT;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays two roles: the outer object runs the pipeline, and the instance held in encoder
 * (H264Encoder, MPEG4Encoder or NativeVideoEncoder, all assigned to this type) does the native
 * work through the methods declared here.
 */
public class VideoEncoder extends Receiver implements Runnable {

    /**
     * Capacity of the fresh output array that encodeFrame allocates for each frame; encode is told
     * this size as its output limit.
     */
    private int bufferSize = 50000;

    /**
     * Worker that runs run(); start and updateVideoSize replace it, and stop and updateVideoSize
     * join it and clear it.
     */
    protected Thread encoderThread = null;

    /**
     * When true, prepare, start, stop and release do not pass down to peerReceiver, but
     * encodeFrame still delivers encoded data to it.
     */
    private boolean skipReceiver = false;

    protected boolean started = false;

    /**
     * Size most recently applied; updateVideoSize compares against it to skip rebuilds when the
     * size is unchanged, and prepare seeds it from controller.
     */
    int videoWidth;
    int videoHeight;

    /**
     * Created only on the software H.264 path in initEncoder, where encodeFrame converts each
     * frame before encoding.
     */
    TFT colorConverter = null;

    /**
     * Direct buffers used on SDK 14 and above, and convertBuffer below that; each holds
     * width*height*3/2 bytes, e.g. 640x480 gives 460800.
     */
    ByteBuffer outputBuffer = null;
    ByteBuffer inputBuffer = null;
    byte[] convertBuffer = null;

    /**
     * Makes decoderConfig go to the peer once, ahead of the first encoded frame; stop and
     * updateVideoSize reset it so a restarted stream gets it again.
     */
    protected boolean configSent = false;

    /**
     * Start-code-prefixed SPS then PPS, filled by buildDecoderConfig on the software H.264 path
     * only.
     */
    protected byte[] decoderConfig = null;

    /**
     * Delegate that does the real encoding; release, updateVideoSize and receive lock on this
     * instance so a hardware dispatch and a teardown never overlap.
     */
    protected VideoEncoder encoder;

    /**
     * Native session handle passed back into encode, getDecoderConfiguration and uninitialize;
     * release and buildDecoderConfig treat 0 as no session.
     */
    protected int handle;

    /**
     * Set by initEncoder from param 1402 (true for 1 or 3); if the key is absent the previous
     * value stays.
     */
    boolean useHardware = false;

    /**
     * Params from the last prepare, reused by updateVideoSize to rebuild the encoder.
     */
    Map prepareParams = null;

    public VideoEncoder() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: VideoEncoder 2");
        }
    }

    /**
     * The given receiver becomes peerReceiver, the target of encoded output.
     */
    public VideoEncoder(Receiver receiver, Controller controller, boolean skipReceiver) {
        super(controller);

        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: VideoEncoder() receiver : " + receiver);
        }
        peerReceiver = receiver;

        this.skipReceiver = skipReceiver;
    }

    /**
     * Runs on the worker thread for queued frames only; because receive bypasses the queue for
     * NativeVideoEncoder, type 3 here always means the software H.264 path with colorConverter
     * set. encode returns the byte count written, and only a positive count is forwarded.
     */
    private void encodeFrame(MediaFrame packet) {
        byte[] encodedBuffer = new byte[bufferSize];
        long encodeStartTime = System.currentTimeMillis();

        int result = 0;
        if (controller.videoEncodingType == 3) {
            int length = packet.length;

            // position and clear reset the direct buffer so put starts at 0; put copies the whole
            // packet.data array, so it must fit within the width*height*3/2 capacity.
            if (Build.VERSION.SDK_INT >= 14) {
                ((Buffer) inputBuffer).position(0);
                ((Buffer) inputBuffer).clear();
                inputBuffer.put(packet.data);

                colorConverter.transformBuffers(inputBuffer, length, outputBuffer, length);

                result = encoder.encode(outputBuffer.array(), length, encodedBuffer, encodedBuffer.length, encoder.handle);
            } else {
                colorConverter.transformBytes(packet.data, length, convertBuffer, length);

                result = encoder.encode(convertBuffer, length, encodedBuffer, encodedBuffer.length, encoder.handle);
            }
        } else {
            result = encoder.encode(packet.data, packet.length, encodedBuffer, encodedBuffer.length, encoder.handle);
        }

        // The measured time covers colour conversion as well as encoding.
        if (Statistics.enabled) {
            long encodeEndTime = System.currentTimeMillis();

            // frame encoding time
            statistics.updateStatistics(1253, (int) (encodeEndTime - encodeStartTime));
        }
        // Drops the reference to the raw frame once it has been encoded.
        packet.data = null;

        if (result > 0) {
            // On the first successful frame the stored configuration goes first, skipping its
            // leading four bytes to match the offset that H.264 frames use below.
            if (!configSent) {
                configSent = true;

                if ((decoderConfig != null) && (peerReceiver != null)) {
                    peerReceiver.receive(decoderConfig, 4, decoderConfig.length - 4, packet.timeStamp, packet.dataType, packet.context);
                }
            }

            // For H.264 the first four bytes of encoder output are not passed to the peer; MPEG-4
            // output goes from byte 0.
            int offset = 0;
            if (controller.videoEncodingType == 3) {
                offset = 4;
            }

            // SEI NAL units are not forwarded
            if (!((encodedBuffer[0] == 0) && (encodedBuffer[1] == 0) && (encodedBuffer[2] == 1) && (encodedBuffer[3] == 6))) {
                // When the first four bytes match the SEI pattern, neither the peer nor the
                // listener is called.
                if (peerReceiver != null) {
                    peerReceiver.receive(encodedBuffer, offset, result - offset, packet.timeStamp, packet.dataType, packet.context);
                }

                // The listener gets the full output from offset 0, prefix included, unlike the
                // peer.
                if (controller.getOnCaptureDataEncodedListener() != null) {
                    controller.getOnCaptureDataEncodedListener().onCaptureDataEncoded(2, encodedBuffer, 0,
                            result, packet.timeStamp);
                }
            }
        }
    }

    /**
     * Picks the concrete encoder from controller.videoEncodingType: 3 is H.264 (hardware or
     * software), 2 is MPEG-4, and any other value throws CodecException. The chosen encoder then
     * gets the same params.
     */
    private void initEncoder(Map params) {
        if (params.get(1402) != null) {
            int videoHwConfig = ((Integer) params.get(1402)).intValue();

            if ((videoHwConfig == 3) || (videoHwConfig == 1)) {
                useHardware = true;
            } else {
                useHardware = false;
            }
        }
        Logger.debug(getClass().getSimpleName(), "VideoEncoder isUseHWCodec : " + useHardware);

        switch (controller.videoEncodingType) {
            case 3:
                // Forced hardware needs SDK 16; below that the call fails instead of falling back
                // to software.
                if (useHardware) {
                    if (Build.VERSION.SDK_INT < 16) {
                        throw new PoaException(new ErrorObject("E0016", "Android is less than jellybean. so HW encoder can't use."));
                    } else {
                        encoder = new NativeVideoEncoder(controller);
                    }

                } else {
                    // For these models hardware is still chosen on SDK 16+ unless the size fits
                    // 320x240 in either orientation. For example, 640x480 on SDK 21 takes
                    // NativeVideoEncoder, while 320x240 or 240x320 falls through to H264Encoder.
                    if ((controller.getSosModel() == 100)
                            || (controller.getSosModel() == 200)
                            || (controller.getSosModel() == 210)) {
                        // small resolutions stay on the software encoder
                        boolean preparingHwCodec = true;
                        if (((controller.getVideoWidth() <= 320) && (controller.getVideoHeight() <= 240))
                                || ((controller.getVideoWidth() <= 240) && (controller.getVideoHeight() <= 320))) {
                            preparingHwCodec = false;
                        }

                        if ((Build.VERSION.SDK_INT >= 16) && preparingHwCodec) {
                            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()
                                    + "NativeVideoEncoder init");
                            encoder = new NativeVideoEncoder(controller);
                            // Leaves the switch so no software buffers or converter are created
                            // for the hardware encoder.
                            break;
                        }
                    } else {
                        Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + "SW VideoEncoder init");
                    }

                    // Reached for other models, for small sizes, or below SDK 16 on the listed
                    // models.
                    encoder = new H264Encoder(controller);

                    if (Build.VERSION.SDK_INT >= 14) {
                        outputBuffer =
                                ByteBuffer.allocateDirect(controller.getVideoWidth() * controller.getVideoHeight() * 3 / 2);
                        inputBuffer =
                                ByteBuffer.allocateDirect(controller.getVideoWidth() * controller.getVideoHeight() * 3 / 2);
                    } else {
                        convertBuffer = new byte[controller.getVideoWidth() * controller.getVideoHeight() * 3 / 2];
                    }

                    colorConverter = new TFT(1);

                    Map converterParams = new HashMap();

                    int actualVideoWidth = controller.getVideoWidth();
                    int actualVideoHeight = controller.getVideoHeight();

                    // At 90 or 270 degrees the converter is given swapped dimensions, e.g. 640x480
                    // becomes 480 wide and 640 high.
                    if ((controller.getCameraRotation() == 90) || (controller.getCameraRotation() == 270)) {
                        actualVideoWidth = controller.getVideoHeight();
                        actualVideoHeight = controller.getVideoWidth();
                    }

                    converterParams.put("videoWidth", "" + actualVideoWidth);
                    converterParams.put("videoHeight", "" + actualVideoHeight);

                    // The input setting depends on whether the camera preview format is NV21.
                    if (DeviceCharacteristicHandler.getPreviewFormat() != ImageFormat.NV21) {
                        converterParams.put("inColorSpace", TFT.LEVEL_MAX);
                    } else {
                        converterParams.put("inColorSpace", TFT.LEVEL_HIGH);
                    }
                    converterParams.put("outColorSpace", TFT.DEFAULT_MODE);

                    colorConverter.prepare(converterParams);
                }
                break;
            case 2:
                encoder = new MPEG4Encoder(controller);
                break;
            default:
                throw new CodecException(new ErrorObject("E0016", "unsupported " + "video codec"));
        }
        // The new encoder gets the same params map that prepare later fills and stores.
        encoder.prepare(params);
    }

    protected native int configure(int[] outputBuffers, int inputSize, int inputProperty);

    /**
     * Base hooks that do nothing (dispatchSample returns 0, getInputIndex returns -1); receive
     * calls them only on a NativeVideoEncoder instance.
     */
    protected int dispatchSample(int bufferIndex, MediaFrame packet, Receiver receiver) {
        return 0;
    }

    protected int getInputIndex() {
        return -1;
    }

    /**
     * Rebuilds the pipeline for a new size; it does nothing for encoding type 1 or when the size
     * is unchanged. initEncoder takes the size from controller rather than from these arguments,
     * so controller must already report the new size, and prepareParams must be set by an earlier
     * prepare.
     */
    public void updateVideoSize(int newWidth, int newHeight) {
        Logger.debug(getClass().getSimpleName(),"updateVideoInfo controller.videoEncodingType  : " + controller.videoEncodingType);

        if (controller.videoEncodingType == 1) {
            return;
        }

        if ((videoWidth == newWidth) && (videoHeight == newHeight)) {
            return;
        }

        videoWidth = newWidth;
        videoHeight = newHeight;

        // The worker is joined before the encoder is freed so encodeFrame cannot use an encoder
        // that is being torn down.
        if ((encoderThread != null) && encoderThread.isAlive()) {
            encoderThread.interrupt();

            try {
                encoderThread.join();
            } catch (Exception e) {
                if (Logger.isWarnEnabled()) {
                    e.printStackTrace();
                }
            }

            encoderThread = null;
        }

        // Queued frames at the old size are dropped so the new encoder never sees them.
        if (queue != null) {
            queue.clear();
        }
        // Resetting this makes the rebuilt decoderConfig go out before the first new frame.
        configSent = false;


        if (encoder != null) {
            // The lock keeps a concurrent hardware dispatch in receive from running while the
            // encoder is freed.
            synchronized (encoder) {
                if (encoder instanceof NativeVideoEncoder) { // HW Encoder
                    encoder.release();
                } else {
                    Logger.debug(getClass().getSimpleName(), "H264Encoder release encoder.handlePtr : " + encoder.handle);
                    encoder.uninitialize(encoder.handle);
                }

                encoder = null;
            }
        }

        if (colorConverter != null) {
            colorConverter.release();
            colorConverter = null;
        }

        // Also re-creates colorConverter and the conversion buffers for the software path.
        initEncoder(prepareParams);

        // The returned string is discarded here; the call is made to refresh decoderConfig for the
        // new encoder.
        buildDecoderConfig();

        // A new worker is started even if none was running before the resize.
        encoderThread = new Thread(this, getClass().getSimpleName() + "_Thread");
        encoderThread.start();
    }

    /**
     * Sets the size, builds the encoder, and stores its configuration string under
     * "videoDecoderConfiguration" in the same map it returns. The peer is prepared only for
     * announce types 1601 or 1602 when skipReceiver is false.
     */
    @Override
    public Map prepare(Map params) {
        videoWidth = controller.getVideoWidth();
        videoHeight = controller.getVideoHeight();

        initEncoder(params);

        params.put("videoDecoderConfiguration", buildDecoderConfig());

        if (((controller.announceAVType == 1601)
                || (controller.announceAVType == 1602)) && !skipReceiver && (peerReceiver != null)) {
            peerReceiver.prepare(params);
        }

        this.prepareParams = params;

        return params;
    }

    /**
     * The frame is tagged with type 776; the dataType argument is not used.
     */
    @Override
    public void receive(byte[] data, int offset, int length, long timeStamp, int dataType, Object context) {
        MediaFrame packet = new MediaFrame(data, offset, length, 776, timeStamp, context);


        // The HW encoder takes samples directly instead of through the queue
        VideoEncoder current = encoder;
        // encoder is read once into a local because updateVideoSize or release may swap it or set
        // it to null; after locking, the identity check skips a sample for an encoder that was
        // just replaced.
        if (!(current instanceof NativeVideoEncoder)) {
            // Needs the queue created by start, so frames must not arrive before start on the
            // software path.
            queue.push(packet);
        } else {
            synchronized (current) {
                if (current == encoder) {
                    int cursor = current.getInputIndex();
                    current.dispatchSample(cursor, packet, peerReceiver);
                }
            }
        }

        // Reads the queue size on both paths, so the queue must exist here as well.
        if (Statistics.enabled) {
            // encoding queue size
            statistics.updateStatistics(1255, queue.size());
        }
    }

    /**
     * Frees the peer, the encoder and the converter; it does not end the worker thread, which stop
     * does.
     */
    @Override
    public void release() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: release");
        }

        if (((controller.announceAVType == 1601)
                        || (controller.announceAVType == 1602)) && !skipReceiver && (peerReceiver != null)) {
            peerReceiver.release();
        }

        if (encoder != null) {
            synchronized (encoder) {

                if (encoder instanceof NativeVideoEncoder) { // HW Encoder
                    encoder.release();
                } else {
                    Logger.debug(getClass().getSimpleName(), "H264Encoder release encoder.handlePtr : " + encoder.handle);
                    // Zeroing the handle after uninitialize means later checks see no live native
                    // session.
                    if(encoder.handle != 0){
                        encoder.uninitialize(encoder.handle);
                    }
                    encoder.handle = 0;
                }

                encoder = null;
            }
        }

        if (colorConverter != null) {
            colorConverter.release();
            colorConverter = null;
        }
    }

    /**
     * Loops until interrupted, blocking in queue.take. An InterruptedException from stop or
     * updateVideoSize is a normal exit; any other exception is reported to controller as E0023.
     * Started and stopped notices bracket the loop in every case.
     */
    @Override
    public void run() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run ");
        }

        notifyReceiverStarted(getClass().getName());

        try {
            while (!Thread.currentThread().isInterrupted()) {
                MediaFrame packet = queue.take();

                if (packet != null) {
                    encodeFrame(packet);
                } else {
                    // A null frame ends the loop by setting the interrupt flag that the while
                    // condition checks.
                    Thread.currentThread().interrupt();
                }
            }
        } catch (Exception e) {
            if (Logger.isErrorEnabled()) {
                Logger.error(getClass().getSimpleName(),
                        getClass().getSimpleName() + ":: interrupted??? :" + e.getMessage(), e);
            }

            if (!(e instanceof InterruptedException)) {
                try {
                    if (controller != null) {
                        controller.onError(new CodecException(new ErrorObject("E0023", "Video Encoder thread died"),e));
                    }
                } catch (Exception ex) {
                    if (Logger.isErrorEnabled()) {
                        Logger.error(getClass().getSimpleName(), Thread.currentThread().getName() + " : " + getClass().getSimpleName()
                                        + ":: " + ex.getMessage(), ex);
                    }
                }
            }
        }

        notifyReceiverStopped(getClass().getName());

        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run end");
        }
    }

    /**
     * Starts the peer under the same conditions as prepare, then a fresh queue (dropping any
     * earlier frames) and the worker thread.
     */
    @Override
    public void start() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: start begin");
        }

        com.zalmemex.tblock.android.util.Util.setServiceBeginTime();

        if (((controller.announceAVType == 1601)
                        || (controller.announceAVType == 1602)) && !skipReceiver && (peerReceiver != null)) {
            peerReceiver.start();
        }

        queue = new ReceiverQueue();

        encoderThread = new Thread(this, getClass().getSimpleName() + "_Thread");
        encoderThread.start();

        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: start end");
        }
    }

    /**
     * Interrupting and joining first ensures no encodeFrame call is still running when the queue
     * is cleared and configSent is reset for the next start.
     */
    @Override
    public void stop() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: stop");
        }

        if ((encoderThread != null) && encoderThread.isAlive()) {
            encoderThread.interrupt();

            try {
                encoderThread.join();
            } catch (Exception e) {
                if (Logger.isWarnEnabled()) {
                    e.printStackTrace();
                }
            }

            encoderThread = null;
        }

        if (((controller.announceAVType == 1601)
                        || (controller.announceAVType == 1602)) && !skipReceiver && (peerReceiver != null)) {
            peerReceiver.stop();
        }

        if (queue != null) {
            queue.clear();
        }
        configSent = false;
    }

    /**
     * Native entry points that work on the handle returned by initialize.
     */
    native protected int uninitialize(int handlePtr);

    protected native int initialize();

    protected native int encode(byte[] inBuffer, int inLength, byte[] outBuffer, int outLength,
            int handle);

    protected native int encode(ByteBuffer inBuffer, int inLength, ByteBuffer outBuffer, int outLength,
            int handle);

    protected native int getDecoderConfiguration(byte[] outBuffer, int outLength, int handle);

    /**
     * Returns the configuration string for the session. For MPEG-4 it is hex; for software H.264
     * it is Base64 SPS and PPS joined by a comma, and decoderConfig is filled as well. For the
     * hardware encoder it is that encoder's status string, and for any other case it is empty.
     */
    public String buildDecoderConfig() {
        String result = null;

        byte[] outputBuffer = new byte[2048];
        if (controller.videoEncodingType == 2) {
            int ret = encoder.getDecoderConfiguration(outputBuffer, outputBuffer.length, encoder.handle);
            if (Logger.isDebugEnabled()) {
                Logger.debug(getClass().getSimpleName(), "getDecoderConfiguration : result=" + ret);
            }

            if (ret >= 0) {
                // Big-endian length in bytes 1 and 2, with the data starting at byte 3; for
                // example 0x00, 0x1A gives 26 bytes from index 3.
                int length = (outputBuffer[1] & 0xFF) * 256 + (outputBuffer[2] & 0xFF);

                if (Logger.isDebugEnabled()) {
                    Logger.debug(getClass().getSimpleName(),
                            Util.byteArrayToHex(outputBuffer, 3, length));
                }
                result = Util.byteArrayToHex(outputBuffer, 3, length);
            }
        } else if (controller.videoEncodingType == 3) {
            if (!(encoder instanceof NativeVideoEncoder)) { // SW Encoder
                if (encoder.handle != 0) {
                    int ret = encoder.getDecoderConfiguration(outputBuffer, outputBuffer.length, encoder.handle);
                    if (Logger.isDebugEnabled()) {
                        Logger.debug(getClass().getSimpleName(), "getDecoderConfiguration : result=" + ret);
                    }

                    // Little-endian layout: an entry count, then for each entry a length and its
                    // bytes.
                    ByteBuffer buffer = ByteBuffer.wrap(outputBuffer);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);

                    short numberOfSps = buffer.getShort();

                    byte[] sps = null;
                    byte[] pps = null;

                    // Entry 0 is the SPS, entry 1 the PPS, and entry 2 an SEI that is read and
                    // discarded; later entries are not read.
                    for (int i = 0; i < numberOfSps; i++) {
                        switch (i) {
                            case 0: {
                                short length = buffer.getShort();
                                sps = new byte[length];
                                buffer.get(sps, 0, length);
                                break;
                            }
                            case 1: {
                                short length = buffer.getShort();
                                pps = new byte[length];
                                buffer.get(pps, 0, length);
                                break;
                            }
                            case 2: {
                                short length = buffer.getShort();
                                byte[] sei = new byte[length];
                                buffer.get(sei, 0, length);
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    // Example: a 10-byte SPS and a 4-byte PPS give 4+10+4+4 = 22 bytes, each part
                    // preceded by 0,0,0,1.
                    decoderConfig = new byte[4 + sps.length + 4 + pps.length];
                    byte[] frameStartCode = new byte[] { 0, 0, 0, 1 };

                    System.arraycopy(frameStartCode, 0, decoderConfig, 0, 4);
                    System.arraycopy(sps, 0, decoderConfig, 4, sps.length);
                    System.arraycopy(frameStartCode, 0, decoderConfig, 4 + sps.length, 4);
                    System.arraycopy(pps, 0, decoderConfig, 4 + sps.length + 4, pps.length);

                    result = Util.encodeToBase64(sps) + "," + Util.encodeToBase64(pps);
                } else {
                    // With handle 0 no configuration is read and decoderConfig keeps its previous
                    // value.
                    result = "";
                }
            } else {
                result = "";

                if (encoder != null) {
                    result = encoder.getStatusString();
                }
            }
        } else {
            result = "";
        }
        return result;
    }
    /**
     * Base version returns empty; buildDecoderConfig calls it on the hardware encoder instance.
     */
    protected  String getStatusString(){
        return "";
    }
}
