/*
 * Front end of the audio send path: prepare picks a concrete encoder from
 * controller.audioEncodingType, receive queues incoming PCM frames, and a worker thread created by
 * start drains that queue. For each frame the thread runs the voice-activity filter, then echo
 * cancellation and amplification (or silence substitution), optional muting and the concrete
 * encoder's encode2, and hands the result to peerReceiver and any capture listener. The concrete
 * encoders subclass this class but are used here only through prepare, encode2 and release.
 * prepare must finish before receive or start, since it creates the queue, the filter and the
 * encoder; stop interrupts and joins the thread.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.Amp;
import com.zalmemex.tblock.poa.core.Config;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.core.Receiver;
import com.zalmemex.tblock.poa.core.ReceiverQueue;
import com.zalmemex.tblock.poa.core.Statistics;
import com.zalmemex.tblock.poa.core.VadFilter;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.CodecException;
import com.zalmemex.tblock.tools.TFT;

import java.util.Map;

/**
 * Common class of all Audio Encoders
 */
public class AudioEncoder extends Receiver implements Runnable
{

    /**
     * Created in prepare when the amplifying rate is above zero, or by processAudio when the rate
     * is raised later. processAudio checks the rate again before using it.
     */
    private Amp amplifier;

    /**
     * Filled by a concrete encoder's own prepare; the wrapper reads the concrete encoder's config,
     * not this field on itself.
     */
    protected CodecConfig config;

    /**
     * Handed back by processAudio in place of the captured frame when audio is disabled; it is
     * sized in prepare from the concrete encoder's config.inputSamples.
     */
    private byte[] silenceBuffer;

    /**
     * Native encoder handle set by a concrete encoder's initialize; reset to zero by its release
     * so a second release does nothing.
     */
    protected int handle;

    /**
     * When true, this instance neither drives the peer receiver's lifecycle nor sends
     * started/stopped notifications to the controller.
     */
    boolean delegated = false;

    /**
     * Two zero bytes forwarded with flags 779 in place of any frame the voice-activity filter
     * rejects.
     */
    byte[] silentFrame = new byte[2];

    /**
     * Worker thread running run; stop clears it after joining.
     */
    protected Thread thread = null;

    private int frameCount = 0;
    int encodedFrameCount = 0;
    int silentFrameCount = 0;

    /**
     * Created and prepared in prepare, passed to VadFilter.shouldTransmit with every frame, and
     * released in release.
     */
    private TFT vad;

    /**
     * Concrete encoder chosen in prepare; run calls its encode2 and release calls its release.
     */
    private AudioEncoder encoder;

    byte[] buffer = new byte[4096];
    int frameSize = 320;
    /**
     * 2048 zero bytes copied over each frame while capture is muted.
     */
    byte[] muteBuffer = null;

    // used by the concrete encoders
    AudioEncoder()
    {
    }

    /**
     * Wrapper constructor: binds the controller through Receiver and stores the stage that
     * receives encoded output.
     */
    public AudioEncoder(Receiver peerReceiver, Controller controller, boolean delegated)
    {
        super(controller);
        this.peerReceiver = peerReceiver;
        this.delegated = delegated;

        if (Logger.isDebugEnabled())
        {
            Logger.debug(this.getClass().getSimpleName(), this.getClass()
                    .getSimpleName() + ":: Constructor : " + delegated);
        }
    }

    /**
     * Returns the frame to encode. With audio enabled, the echo canceller (when enabled and
     * present) may replace the buffer, then the positive amplifying rate is applied to that array
     * through amplifyBuffer, whose return value is not used. With audio disabled, silenceBuffer is
     * returned and the captured data is ignored.
     */
    private byte[] processAudio(byte[] buffer)
    {
        if (controller.isAudioEnabled())
        {
            if (controller.enableAudioEchoCancellation)
            {
                if (controller.getEchoCanceller() != null)
                    buffer = controller.getEchoCanceller().processFrame(buffer);
            }
            if (controller.getAmplifyingRate() > 0)
            {
                // Created here when the rate turns positive after prepare, so a rate raised during
                // a session still takes effect.
                if (amplifier == null)
                {
                    amplifier = new Amp();
                    amplifier.loadLibrary();
                }
                amplifier.amplifyBuffer(buffer, controller.getAmplifyingRate());
            }
        }
        else
        {
            buffer = silenceBuffer;
        }
        return buffer;
    }

    /**
     * Base version yields no output; concrete encoders override it, and run treats null as nothing
     * to forward.
     */
    public EncodedOutput encode2(byte[] pcmAudio) {
        return null;
    }

    /**
     * Chooses the concrete encoder by type (1 AAC, 2 MP3, 3 AMR, 4 iLBC, 5 Speex, 6 G.711),
     * passing on the delegated flag, and returns the map from that encoder's prepare, which may
     * change it (both shown encoders add inputSamples = 320). Any other type throws CodecException
     * E0030 before anything is allocated.
     */
    @Override
    public Map prepare(Map param)
    {
        if (Logger.isDebugEnabled())
        {
            Logger.debug(this.getClass().getSimpleName(), this.getClass()
                    .getSimpleName() + ":: prepare : param=" + param);
        }

        if (controller.audioEncodingType == 2)
        {
            if (delegated)
                this.encoder = new CFMP3Enc(true);
            else
                this.encoder = new CFMP3Enc(false);
        }
        else if (controller.audioEncodingType == 1)
        {
            if (delegated)
                this.encoder = new AACEncoder(true);
            else
                this.encoder = new AACEncoder(false);
        }
        else if (controller.audioEncodingType == 4)
        {
            if (delegated)
                this.encoder = new ILBCEncoder(true);
            else
                this.encoder = new ILBCEncoder(false);
        }
        else if (controller.audioEncodingType == 5)
        {
            if (delegated)
                this.encoder = new SpeexEncoder(true);
            else
                this.encoder = new SpeexEncoder(false);
        }
        else if (controller.audioEncodingType == 3)
        {
            if (delegated)
                this.encoder = new AMREncoder(true);
            else
                this.encoder = new AMREncoder(false);
        }
        else if (controller.audioEncodingType == 6)
        {
            if (delegated)
                this.encoder = new G711Encoder(true);
            else
                this.encoder = new G711Encoder(false);
        }
        else
        {
            throw new CodecException(new ErrorObject("E0030",
                    "Not Supported Codec"));
        }

        // concrete encoder prepare
        param = encoder.prepare(param);


        // VAD initialize
        if (Logger.isDebugEnabled())
        {
            Logger.debug(this.getClass().getSimpleName(), this.getClass()
                    .getSimpleName() + " : prepare : initialize vad");
        }
        vad = new TFT(6);
        vad.prepare(null);


        // For announce type 1600, a non-delegated encoder owns the peer's lifecycle and prepares
        // it with the same map; start, stop and release follow the same rule.
        if (controller.announceAVType == 1600 && !delegated)
        {
            peerReceiver.prepare(param);
        }

        // amplifier initialize
        if (controller.getAmplifyingRate() > 0)
        {
            if (Logger.isDebugEnabled())
            {
                Logger.debug(this.getClass().getSimpleName(), this.getClass()
                        .getSimpleName() + " : prepare : initialize amp");
            }
            amplifier = new Amp();
            amplifier.loadLibrary();
        }

        // Has to come after encoder.prepare, which creates the config read here.
        this.silenceBuffer = new byte[(int) encoder.config.inputSamples];
        this.silentFrame[0] = 0x00;
        this.silentFrame[1] = 0x00;
        // run copies pcmAudio.length bytes from this buffer, so a frame longer than 2048 bytes
        // would make that copy throw.
        muteBuffer = new byte[2048];
        for (int i = 0; i < muteBuffer.length; i++)
        {
            muteBuffer[i] = 0;
        }

        // receive and run both use this queue, so prepare must complete before either is called.
        queue = new ReceiverQueue();

        return param;
    }

    /**
     * Wraps each incoming frame with its timestamp, flags and source and queues it for the worker.
     * Once the queue has reached Config.maxAudioSendBufferSize, one frame is polled out before the
     * push, so a backlog is trimmed rather than blocking the caller; with statistics on, the new
     * size is recorded under 1254.
     */
    @Override
    public void receive(byte[] b, int offset, int length, long timeStamp,
                        int flags, Object source)
    {
        if (queue.size() >= Config.maxAudioSendBufferSize)
        {
            queue.poll();
        }

        MediaFrame packet = new MediaFrame(b, offset, length, flags, timeStamp, source);
        queue.push(packet);

        if (Statistics.enabled)
        {
            statistics.updateStatistics(1254, queue.size());
        }
    }

    /**
     * Releases the peer (only for 1600 when not delegated), the filter and the concrete encoder,
     * each behind a null check, so release after a prepare that threw partway does not fail on
     * those fields.
     */
    @Override
    public void release()
    {
        if (Logger.isDebugEnabled())
        {
            Logger.debug(this.getClass().getSimpleName(), this.getClass()
                    .getSimpleName()
                    + ":: release : "
                    + delegated
                    + " controller : "
                    + controller
                    + " receiver : "
                    + peerReceiver);
        }

        if (controller != null && controller.announceAVType == 1600 && !delegated && peerReceiver != null)
        {
            peerReceiver.release();
        }

        if (this.vad != null)
        {
            vad.release();
        }

        if (this.encoder != null)
        {
            this.encoder.release();
        }

    }

    /**
     * Worker loop started by start. It blocks on queue.take until the thread is interrupted; a
     * null frame also ends the loop, by setting the interrupt flag itself.
     */
    @Override
    public void run()
    {
        if (Logger.isDebugEnabled())
        {
            Logger.debug(this.getClass().getSimpleName(), this.getClass()
                    .getSimpleName() + ":: run ");
        }

        // notify to controller
        if (!delegated)
        {
            notifyReceiverStarted(this.getClass().getName());
        }

        try
        {
            while (!Thread.currentThread().isInterrupted())
            {
                MediaFrame packet = queue.take();
                // Setting the flag rather than breaking lets the while test end the loop and still
                // reach the stopped notification.
                if (packet == null)
                {
                    Thread.currentThread().interrupt();
                    continue;
                }

                // With audio disabled, frames are dropped, except for a 1600 announcer, whose
                // frames still go through; processAudio then swaps in silenceBuffer, so the peer
                // keeps receiving encoded silence.
                if (controller.isAudioEnabled() == false)
                {
                    if (controller.isAnnouncer()
                            && controller.announceAVType == 1600)
                    {
                        // the announcer keeps sending silent data
                    }
                    else
                    {
                        continue;
                    }
                }
                long startTime = System.currentTimeMillis();
                // Frames the filter rejects are not encoded; if a peer is set it gets silentFrame
                // with flags 779 and the frame's own timestamp and context.
                if (VadFilter.shouldTransmit(packet.data, controller, vad))
                {
                    byte[] pcmAudio = processAudio(packet.data);

                    // Muting overwrites the frame after amplification, so the encoder still runs
                    // at the normal pace but encodes zeros; the array written may be the packet's
                    // own data or silenceBuffer.
                    if (controller.isMuteCapturedAudio())
                    {
                        // muting
                        System.arraycopy(this.muteBuffer, 0, pcmAudio, 0, pcmAudio.length);
                    }

                    // A null result (encoder failure) skips both the peer and the listener, though
                    // the timing statistic below is still recorded.
                    EncodedOutput outData = encoder.encode2(pcmAudio);

                    if (peerReceiver != null && outData != null)
                    {
                        peerReceiver.receive(outData.data, 0, outData.length,
                                packet.timeStamp, packet.dataType,
                                packet.context);
                    }

                    // The listener gets the same encoded bytes as the peer, tagged with type 1 and
                    // the frame's timestamp.
                    if (outData != null && controller.getOnCaptureDataEncodedListener() != null)
                    {
                        controller.getOnCaptureDataEncodedListener().onCaptureDataEncoded(
                                1,
                                outData.data, 0, outData.length, packet.timeStamp);
                    }

                    if (Statistics.enabled)
                    {
                        // Recorded under 1252: milliseconds from before the filter check to after
                        // forwarding.
                        statistics.updateStatistics(1252,
                                (int) (System.currentTimeMillis() - startTime));
                    }
                }
                else if (peerReceiver != null)
                {
                    peerReceiver.receive(silentFrame, 0, silentFrame.length,
                            packet.timeStamp, 779,
                            packet.context);
                }
            }

        }
        catch (Exception e)
        {
            if (Logger.isErrorEnabled())
            {
                Logger.error(this.getClass().getSimpleName(), this.getClass()
                        .getSimpleName()
                        + ":: interrupted??? :"
                        + e.getMessage(), e);
            }

            // InterruptedException is the normal shutdown path from stop and is only logged; any
            // other exception ends the thread and is reported to the controller as E0023, and a
            // failure inside onError is itself only logged.
            if (!(e instanceof InterruptedException))
            {
                try
                {
                    if (controller != null)
                    {
                        controller.onError(new CodecException(new ErrorObject(
                                "E0023", "Audio Encoder thread died"), e));
                    }
                }
                catch (Exception ex)
                {
                    if (Logger.isErrorEnabled())
                    {
                        Logger.error(this.getClass().getSimpleName(), Thread
                                .currentThread().getName()
                                + " : "
                                + this.getClass().getSimpleName()
                                + ":: "
                                + ex.getMessage(), ex);
                    }
                }
            }
        }

        // notify to controller
        if (!delegated)
        {
            // Sent after the loop ends, whether by interrupt or by a caught exception.
            notifyReceiverStopped(this.getClass().getName());
        }

        if (Logger.isDebugEnabled())
        {
            Logger.debug(this.getClass().getSimpleName(), this.getClass()
                    .getSimpleName() + ":: run end");
        }
    }

    /**
     * Starts the peer first in the 1600 non-delegated case, then a new worker thread named after
     * the runtime class.
     */
    @Override
    public void start()
    {
        if (Logger.isDebugEnabled())
        {
            Logger.debug(this.getClass().getSimpleName(), this.getClass()
                    .getSimpleName() + ":: start begin");
        }

        if (controller.announceAVType == 1600 && !delegated)
        {
            peerReceiver.start();
        }

        thread = new Thread(this, this.getClass().getSimpleName() + "_Thread");

        thread.start();

        if (Logger.isDebugEnabled())
        {
            Logger.debug(this.getClass().getSimpleName(), this.getClass()
                    .getSimpleName() + ":: start end");
        }
    }

    /**
     * Interrupts the worker and, once join returns, no more frames reach the encoder or peer from
     * it; the thread field is cleared even if the wait itself is interrupted. The peer is stopped
     * afterwards in the 1600 non-delegated case.
     */
    @Override
    public void stop()
    {
        if (Logger.isDebugEnabled())
        {
            Logger.debug(this.getClass().getSimpleName(), this.getClass()
                    .getSimpleName() + ":: stop");
        }

        if (thread != null && thread.isAlive())
        {
            thread.interrupt();
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
                if (Logger.isWarnEnabled())
                {
                    e.printStackTrace();
                }
            }
            thread = null;
        }

        if (controller.announceAVType == 1600 && !delegated)
        {
            peerReceiver.stop();
        }
   }
}
