/*
 * Plays PCM audio for a controller, either through an AudioTrack it owns or, in SOS mode, by
 * handing chunks to an AudioMixer. prepare reads the format from a config map through
 * configureFormat, which sizes buffers and queues, and then creates the track and a TFT converter
 * at once or leaves them for the first receive. receive routes each incoming chunk by call state
 * and SOS mode, and writeData plays it on the track, optionally merging it with a frame queued by
 * enqueueFrame through the converter and feeding echo cancellation. The track, both queues and
 * writtenBytes are shared across these calls and reset by stop. writeData and receive's track
 * creation and teardown all synchronize on this instance.
 */
package com.zalmemex.tblock.poa.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.tools.TFT;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Extends ControllerWorker, whose inherited fields (controller, queue, lock, mode, stopped, ready,
 * elapsedTime, timestamp, peerReceiver) this class fills in and reads.
 */
public class AudioPlayer extends ControllerWorker {
    /**
     * Null until createAudioTrack runs; receive sets it back to null on a non-zero call state so
     * that the next chunk in call state 0 rebuilds it.
     */
    AudioTrack audioTrack = null;
    private int streamType;
    private int audioSampleRate;
    /**
     * Codec id from config; 1 turns on upsampling for rates up to 24000 Hz and the length-based
     * duration in updatePlayingFrameDuration. It keeps its previous value when the key is absent.
     */
    int encodedAudioType;
    private int channelConfig;
    private int encodingPcmBitConfig;
    /**
     * One frame of zero bytes, audioByteSize long; createAudioTrack also uses its length as the
     * frame size.
     */
    byte[] silenceBuffer = null;
    public int msecForPlayingOneFrame = 0;
    /**
     * Samples per channel in one frame; configureFormat replaces this default with 160 for every
     * codec.
     */
    int audioFrameSize = 1024;
    private FileOutputStream dumpStream = null;
    /**
     * Frames from enqueueFrame; writeData takes one per call and merges it with the incoming chunk
     * through the converter.
     */
    public ReceiverQueue pendingQueue = null;
    /**
     * Bytes in one frame: channels × bytes per sample × audioFrameSize, e.g. mono 16-bit gives 1 ×
     * 2 × 160 = 320.
     */
    int audioByteSize;
    /**
     * Track buffer in bytes from getBufferSize, never below 2048.
     */
    private int audioTrackBufferSize;
    TFT audioConverter = null;
    /**
     * Reusable converter output, one frame long.
     */
    byte[] convertedBuffer = null;
    /**
     * Two inputs (pending frame, incoming chunk) and one output for transformPlanes; writeData
     * replaces the elements on every use.
     */
    byte[][] inputBuffers = null;
    int[] inputSizes = null;
    byte[][] outputBuffers = null;
    int[] outputSizes = null;
    public AudioTrack.OnPlaybackPositionUpdateListener positionListener = new PlaybackPositionListener(this);
    /**
     * Gets the same null chunk as peerReceiver when the call state leaves 0; stop clears it.
     */
    Receiver fallbackReceiver = null;
    /**
     * True when configureFormat doubled the sample rate; stop resets it.
     */
    public boolean upsampled = false;
    /**
     * Saved by prepare outside SOS mode so that receive can build the track and converter later.
     */
    Map config = null;
    /**
     * Exists only in SOS mode, from prepare until stop.
     */
    AudioMixer mixer = null;
    /**
     * 1 skips mixing while the controller is muted, 2 skips it while group channel audio is muted;
     * the value is also passed on to the rendered-data listener.
     */
    int muteMode = 1;
    // Samples (timestamp units) played since stop(); the ready-Q report compares it with the peer's timestamp.
    public long writtenBytes = 0;

    /**
     * Only stores the controller and peer; the format, buffers and queues come later from prepare,
     * so audioTrackBufferSize is still 0 in this log.
     */
    public AudioPlayer(final Controller controller, final Receiver peerReceiver) {
        super(controller);
        if (Logger.isDebugEnabled()) {
            final StringBuilder sb = new StringBuilder();
            Logger.debug(this.getClass().getSimpleName(), sb.append(this.getClass().getSimpleName()).append(":: AudioPlayer2 : bufferSize =").append(this.audioTrackBufferSize).append(" :byteLenForPlayingOneSec= ").append(this.mode).toString());
        }
        this.controller = controller;
        this.peerReceiver = peerReceiver;
    }

    /**
     * Asks AudioTrack for the minimum buffer for the configured rate, channels and encoding, and
     * raises anything below 2048 to 2048, which also covers the negative error codes
     * getMinBufferSize can return. configureFormat must have set those fields first.
     */
    private int getBufferSize() {
        int minBufferSize = AudioTrack.getMinBufferSize(this.audioSampleRate, this.channelConfig, this.encodingPcmBitConfig);
        if (minBufferSize < 2048) {
            minBufferSize = 2048;
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(this.getClass().getSimpleName(), "getBufferSize : getMinBufferSize=" + minBufferSize);
        }
        if (!Logger.isDebugEnabled()) {
            return minBufferSize;
        }
        Logger.debug(this.getClass().getSimpleName(), "getBufferSize : audioByteSize=" + this.audioByteSize);
        return minBufferSize;
    }

    /**
     * Derives every size from the config map. It must run before createAudioTrack, writeData or
     * the queue methods, because it creates the queues, the lock and the buffers. audioSampleRate
     * and channelConfig must be present, since unboxing a missing value throws.
     */
    private void configureFormat(final Map config) {
        this.audioSampleRate = (int) config.get("audioSampleRate");
        this.channelConfig = (int) config.get("channelConfig");
        if (config.get("encodedAudioType") != null) {
            this.encodedAudioType = (int) config.get("encodedAudioType");
        }
        this.lock = new ReentrantLock();
        // every codec currently uses 160-sample frames
        if (this.encodedAudioType == 1) {
            this.audioFrameSize = 160;
            // Upsampling case: e.g. 16000 Hz becomes 32000 Hz, so the track runs at twice the
            // configured rate.
            if (this.audioSampleRate <= 24000) {
                this.upsampled = true;
                this.audioSampleRate *= 2;
            }
        } else if (this.encodedAudioType == 3) {
            this.audioFrameSize = 160;
        } else if (this.encodedAudioType == 4) {
            this.audioFrameSize = 160;
        } else if (this.encodedAudioType == 5) {
            this.audioFrameSize = 160;
        } else if (this.encodedAudioType == 6) {
            this.audioFrameSize = 160;
        } else if (this.encodedAudioType == 2) {
            this.audioFrameSize = 160;
        } else {
            this.audioFrameSize = 160;
        }
        // A missing or non-integer value throws on the cast and falls back to 16-bit.
        try {
            this.encodingPcmBitConfig = (int) config.get("encodingPcmBitConfig");
        } catch (Exception e) {
            this.encodingPcmBitConfig = AudioFormat.ENCODING_PCM_16BIT;
        }
        int channelCount = 1;
        // Only CHANNEL_OUT_STEREO counts as two channels; any other config is treated as mono.
        if (this.channelConfig == AudioFormat.CHANNEL_OUT_STEREO) {
            channelCount = 2;
        }
        this.audioByteSize = channelCount;
        // Any encoding other than 16-bit counts as one byte per sample.
        if (this.encodingPcmBitConfig == AudioFormat.ENCODING_PCM_16BIT) {
            this.audioByteSize *= 2;
        }
        this.audioByteSize *= this.audioFrameSize;
        this.silenceBuffer = new byte[this.audioByteSize];
        this.convertedBuffer = new byte[this.audioByteSize];
        for (int i = 0; i < this.silenceBuffer.length; ++i) {
            this.silenceBuffer[i] = 0;
        }
        // Runs after the rate may have been doubled, so the minimum buffer matches the rate the
        // track actually plays at.
        this.audioTrackBufferSize = this.getBufferSize();
        int bytePerSample;
        if (this.encodingPcmBitConfig == AudioFormat.ENCODING_PCM_16BIT) {
            bytePerSample = 16;
        } else {
            bytePerSample = 8;
        }
        if (this.channelConfig == AudioFormat.CHANNEL_OUT_STEREO) {
            channelCount = 2;
        } else {
            channelCount = 1;
        }
        // mode becomes bytes of PCM per second: rate × channels × bytes per sample, e.g. 32000 × 1
        // × 2 = 64000.
        this.mode = this.audioSampleRate * channelCount;
        this.mode *= bytePerSample / 8;
        this.streamType = AudioManager.STREAM_VOICE_CALL;
        if (Logger.isDebugEnabled()) {
            Logger.debug(this.getClass().getSimpleName(), "prepare : audioTrackBufferSize=" + this.audioTrackBufferSize);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(this.getClass().getSimpleName(), "prepare : audioMinBufferSize=" + AudioTrack.getMinBufferSize(8000, 4, 2));
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(this.getClass().getSimpleName(), "prepare : encodingPcmBitConfig=" + this.encodingPcmBitConfig);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(this.getClass().getSimpleName(), "prepare : audioFrameSize=" + this.audioFrameSize);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(this.getClass().getSimpleName(), "prepare : channelNum=" + channelCount);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(this.getClass().getSimpleName(), "prepare : sampleRate=" + this.audioSampleRate);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(this.getClass().getSimpleName(), "prepare : this.audioByteSize=" + this.audioByteSize);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(this.getClass().getSimpleName(), "prepare2 : " + this.controller.getAgentHeader());
        }
        // Each prepare builds fresh queues, so frames queued before a re-prepare are dropped.
        this.queue = new ReceiverQueue();
        this.pendingQueue = new ReceiverQueue();
        this.inputBuffers = new byte[2][this.audioByteSize];
        this.inputSizes = new int[2];
        this.outputBuffers = new byte[1][this.audioByteSize];
        this.outputSizes = new int[1];
    }

    private void onStartPlayback() {
    }

    /**
     * Returns 0 when the frame is queued, and -2 when audio is disabled with SOS model 0, when the
     * frame has null data, or when the controller is muted. onStart is empty here, so a rejection
     * has no other effect. A null frame itself is queued, and writeData skips it when it is taken.
     */
    public int enqueueFrame(final MediaFrame mediaFrame) {
        int retval = -2;
        if (!this.controller.isAudioEnabled() && this.controller.getSosModel() == 0) {
            this.onStart();
        } else if (mediaFrame != null && mediaFrame.data == null) {
            this.onStart();
        } else if (this.controller.isMuted()) {
            this.onStart();
        } else {
            this.pendingQueue.push(mediaFrame);
            retval = 0;
        }
        return retval;
    }

    @Override
    public int writeData(final byte[] data, int offset, final int length, final long timestamp) {
        synchronized (this) {
            int retval = -2;
            if (!this.controller.isAudioEnabled() && this.controller.getSosModel() == 0) {
                this.onStart();
            } else if (data == null) {
                this.onStart();
            } else {
                // Records the wall-clock arrival time, not the timestamp argument.
                this.timestamp = System.currentTimeMillis();
                try {
                    if (!this.controller.isMuted() && this.controller.getCallState() == 0) {
                        if (this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            // With a pending frame, that frame and this chunk go through the
                            // converter as two inputs, and only the converted frame is played.
                            if (this.pendingQueue.size() > 0) {
                                final MediaFrame mediaFrame = this.pendingQueue.take();
                                if (mediaFrame != null) {
                                    this.inputBuffers[0] = mediaFrame.data;
                                    // transformPlanes takes no offsets, so a chunk with a non-zero
                                    // offset is copied to start at index 0.
                                    this.inputBuffers[1] = offset == 0 ? data : Arrays.copyOfRange(data, offset, offset + length);
                                    this.inputSizes[0] = mediaFrame.length;
                                    this.inputSizes[1] = length;
                                    this.outputBuffers[0] = this.convertedBuffer;
                                    // Preset to the buffer's capacity; whatever value
                                    // transformPlanes leaves here is the number of bytes written.
                                    this.outputSizes[0] = this.audioByteSize;
                                    this.audioConverter.transformPlanes(this.inputBuffers, this.inputSizes, this.inputBuffers.length, this.outputBuffers, this.outputSizes, this.outputBuffers.length);
                                    this.audioTrack.write(this.outputBuffers[0], 0, this.outputSizes[0]);
                                    // Counts sample frames, not bytes: 320 bytes of mono 16-bit
                                    // add 320 / (1 × 16 / 8) = 160.
                                    this.writtenBytes += this.outputSizes[0] / (this.getChannelCount() * this.getBitsPerSample() / 8);
                                    // The echo reference is the converted output, matching what
                                    // the track plays, not the raw input.
                                    if (this.controller.enableAudioEchoCancellation && this.controller.getEchoCanceller() != null) {
                                        this.controller.getEchoCanceller().queueEchoFrame(new MediaFrame(this.outputBuffers[0], 0, this.outputSizes[0], -1, -1L, null));
                                    }
                                }
                            } else {
                                // Without a pending frame the chunk is played as is, honouring its
                                // offset.
                                this.audioTrack.write(data, offset, length);
                                this.writtenBytes += length / (this.getChannelCount() * this.getBitsPerSample() / 8);
                                if (this.controller.enableAudioEchoCancellation && this.controller.getEchoCanceller() != null) {
                                    this.controller.getEchoCanceller().queueEchoFrame(new MediaFrame(data, offset, length, -1, -1L, null));
                                }
                            }
                        }
                        retval = 0;
                    } else {
                        this.onStart();
                    }
                } catch (Exception e) {
                    if (Logger.isErrorEnabled()) {
                        Logger.error(this.getClass().getSimpleName(), "play error", e);
                    }
                    retval = -1;
                }
            }
            return retval;
        }
    }

    public void setFallbackReceiver(final Receiver fallbackReceiver) {
        this.fallbackReceiver = fallbackReceiver;
    }

    @Override
    public void setStopped(final boolean stopped) {
        this.stopped = stopped;
    }

    public void setMuteMode(final int muteMode) {
        this.muteMode = muteMode;
    }

    /**
     * Builds the track from the fields configureFormat set, attaches the position listener and
     * prepares a new converter from map. It must follow configureFormat; receive calls it again
     * after a teardown.
     */
    public void createAudioTrack(final Map map) {
        Logger.debug(this.getClass().getSimpleName(), "prepareAudioPlayer");
        this.audioTrack = new AudioTrack(this.streamType, this.audioSampleRate, this.channelConfig, this.encodingPcmBitConfig, this.audioTrackBufferSize, 1);
        this.audioTrack.setPlaybackPositionUpdateListener(this.positionListener);
        // Unless announceAVType is 1603, this raises the controller's minimum receive buffer to
        // the track buffer counted in frames plus one, e.g. 2048 / 320 + 1 = 7.
        // silenceBuffer.length equals audioByteSize, so both sides use the same frame size.
        if (this.controller.announceAVType != 1603 && this.controller.minAudioReceiveBufferSize < this.audioTrackBufferSize / this.silenceBuffer.length + 1) {
            this.controller.minAudioReceiveBufferSize = this.audioTrackBufferSize / this.audioByteSize + 1;
        }
        if (Logger.isDebugEnabled()) {
            final StringBuilder sb = new StringBuilder();
            Logger.debug(this.getClass().getSimpleName(), sb.append(this.getClass().getSimpleName()).append(":: prepare 3 ").append(" : bufferSize =").append(this.audioTrackBufferSize).append(" : sampleRate =").append(this.audioSampleRate).append(" :byteLenForPlayingOneSec= ").append(this.mode).append(" :  minVolume=").append(AudioTrack.getMinVolume()).append(" : maxVolume=").append(AudioTrack.getMaxVolume()).append(" : Config.minAudioReceiveBufferSize=").append(this.controller.minAudioReceiveBufferSize).toString());
        }
        if (Logger.isDebugEnabled()) {
            final StringBuilder sb2 = new StringBuilder();
            Logger.debug(this.getClass().getSimpleName(), sb2.append(this.getClass().getSimpleName()).append(":: prepare 4 ").append(" : audioFrameSize=").append(this.audioFrameSize).append(" : audioByteSize=").append(this.audioByteSize).toString());
        }
        this.audioConverter = new TFT(3);
        this.audioConverter.prepare(map);
    }

    public void setUpsampled(final boolean upsampled) {
        this.upsampled = upsampled;
    }

    /**
     * Clears ready and starts the track; any failure, such as a null track, is swallowed so the
     * call returns normally.
     */
    @Override
    public void onPrepare() {
        if (Logger.isDebugEnabled()) {
            final StringBuilder sb = new StringBuilder();
            Logger.debug("AudioPlayer", sb.append("resume : buffering=").append(this.stopped).toString());
        }
        this.ready = false;
        try {
            this.audioTrack.play();
            this.onStartPlayback();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStart() {
    }

    /**
     * Sets ready and pauses the track, which unlike stop leaves buffered data in place; failures
     * are swallowed as in onPrepare.
     */
    @Override
    public void onRelease() {
        if (Logger.isDebugEnabled()) {
            final StringBuilder sb = new StringBuilder();
            Logger.debug("AudioPlayer", sb.append("pause :buffering=").append(this.stopped).toString());
        }
        this.ready = true;
        try {
            this.audioTrack.pause();
        } catch (Exception ex) {
        }
    }

    public byte[] getSilenceBuffer() {
        return this.silenceBuffer;
    }

    /**
     * Needs both a PlayerController and an SOS model of at least 400; the result chooses between
     * mixer and track in prepare and receive.
     */
    public boolean isSosMode() {
        return this.controller instanceof PlayerController && this.controller.getSosModel() >= 400;
    }

    /**
     * Any encoding other than ENCODING_PCM_8BIT, including the 16-bit default, reports 16.
     */
    public int getBitsPerSample() {
        return this.encodingPcmBitConfig == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
    }

    /**
     * Returns the mixer's pending count; it is only valid while the SOS-mode mixer exists, between
     * prepare and stop.
     */
    public int getMixerVolume() {
        return this.mixer.getPendingCount();
    }

    public int getChannelCount() {
        return this.channelConfig == AudioFormat.CHANNEL_OUT_STEREO ? 2 : 1;
    }

    public boolean isUpsampled() {
        return this.upsampled;
    }

    public int getAudioFrameSize() {
        return this.audioFrameSize;
    }

    /**
     * Type 1 derives the duration from the head frame's byte length over mode (bytes per second).
     * Types 3, 4 and 5 use 20 ms, and other types keep the old value. It returns false only for
     * type 1 with an empty queue, and then leaves the value unchanged.
     */
    public boolean updatePlayingFrameDuration() {
        boolean retval = true;
        if (Logger.isDebugEnabled()) {
            final StringBuilder sb = new StringBuilder();
            Logger.debug(this.getClass().getSimpleName(), sb.append(this.getClass().getSimpleName()).append("queue waiting begin : setMSecForPlayingOneFrame").toString());
        }
        if (this.encodedAudioType == 1) {
            final MediaFrame mediaFrame = this.queue.peek();
            if (mediaFrame == null) {
                return false;
            } else {
                // Integer math: 320 bytes at 64000 bytes per second gives 5 ms, while at 96000 it
                // truncates 3.33 to 3.
                this.msecForPlayingOneFrame = mediaFrame.length * 1000 / this.mode;
            }
        } else if (this.encodedAudioType == 3) {
            this.msecForPlayingOneFrame = 20;
        } else if (this.encodedAudioType == 4) {
            this.msecForPlayingOneFrame = 20;
        } else if (this.encodedAudioType == 5) {
            this.msecForPlayingOneFrame = 20;
        }
        if (Logger.isDebugEnabled()) {
            final StringBuilder sb2 = new StringBuilder();
            Logger.debug(this.getClass().getSimpleName(), sb2.append(this.getClass().getSimpleName()).append("setMSecForPlayingOneFrame :: mSecForPlayingOneFrame=").append(this.msecForPlayingOneFrame).toString());
        }
        return retval;
    }

    public int getSampleRate() {
        return this.audioSampleRate;
    }

    public int getTrackBufferSize() {
        return this.audioTrackBufferSize;
    }

    @Override
    public Map prepare(final Map config) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(this.getClass().getSimpleName(), "[AudioPlayer] prepare");
        }
        this.configureFormat(config);
        if (this.isSosMode()) {
            this.mixer = new AudioMixer(this.controller);
        } else {
            if (this.controller.getCallState() == 0) {
                this.createAudioTrack(config);
            }
            this.config = config;
        }
        return null;
    }

    @Override
    public void receive(final byte[] data, final int offset, final int length, final long timestamp, final int type, final Object extra) {
        if (!this.isSosMode()) {
            if (this.controller.getCallState() == 0) {
                // The null check and creation share the lock with writeData, so two threads cannot
                // both build a track.
                synchronized (this) {
                    if (this.audioTrack == null) {
                        this.createAudioTrack(this.config);
                        this.start();
                    }
                }
                this.writeData(data, offset, length, timestamp);
                if (this.controller instanceof PlayerController && this.controller.getOnTrackDataRenderedListener() != null) {
                    this.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, data, offset, length, timestamp, this.muteMode);
                }
            } else {
                // flush drops unplayed data before stop, then the track is released and nulled so
                // that the branch above rebuilds it.
                synchronized (this) {
                    if (this.audioTrack != null) {
                        this.audioTrack.flush();
                        this.audioTrack.stop();
                        this.audioTrack.release();
                        this.audioTrack = null;
                    }
                    if (this.audioConverter != null) {
                        this.audioConverter.release();
                        this.audioConverter = null;
                    }
                }
                // Peer and fallback get a null chunk of type 769, and the chunk is kept on queue
                // instead of being played.
                if (this.controller.getSosModel() < 400) {
                    this.peerReceiver.receive(null, 0, 0, 0L, 769, null);
                    if (this.fallbackReceiver != null) {
                        this.fallbackReceiver.receive(null, 0, 0, 0L, 769, null);
                    }
                    this.queue.push(new MediaFrame(data, offset, length, type, timestamp, null));
                } else if (this.controller instanceof PlayerController && this.controller.getOnTrackDataRenderedListener() != null) {
                    this.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, data, offset, length, timestamp, this.muteMode);
                }
            }
        } else if ((!this.controller.isMuted() || !this.controller.isMuteGroupChannelAudio()) && this.controller.getCallState() == 0) {
            // isSosMode already guarantees a PlayerController here, so the listener checks in this
            // branch only test that a listener is set.
            if (this.muteMode == 1 && this.controller.isMuted()) {
                if (this.controller instanceof PlayerController && this.controller.getOnTrackDataRenderedListener() != null) {
                    this.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, data, offset, length, timestamp, this.muteMode);
                }
            } else if (this.muteMode == 2 && this.controller.isMuteGroupChannelAudio()) {
                if (this.controller instanceof PlayerController && this.controller.getOnTrackDataRenderedListener() != null) {
                    this.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, data, offset, length, timestamp, this.muteMode);
                }
            } else {
                // The mixer gets a copy starting at index 0 when the chunk has an offset;
                // writtenBytes counts sample frames as in writeData.
                this.mixer.addFrame(offset == 0 ? data : Arrays.copyOfRange(data, offset, offset + length));
                this.writtenBytes += length / (this.getChannelCount() * this.getBitsPerSample() / 8);
                if (this.controller instanceof PlayerController && this.controller.getOnTrackDataRenderedListener() != null) {
                    this.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, data, offset, length, timestamp, this.muteMode);
                }
            }
        } else if (this.controller instanceof PlayerController && this.controller.getOnTrackDataRenderedListener() != null) {
            this.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, data, offset, length, timestamp, this.muteMode);
        }
    }

    @Override
    public void release() {
        if (Logger.isDebugEnabled()) {
            final StringBuilder sb = new StringBuilder();
            Logger.debug(this.getClass().getSimpleName(), sb.append(this.getClass().getSimpleName()).append(":: release").toString());
        }
        if (this.audioTrack != null) {
            this.audioTrack.release();
            this.audioTrack = null;
        }
    }

    @Override
    public void start() {
        if (Logger.isDebugEnabled()) {
            final StringBuilder sb = new StringBuilder();
            Logger.debug(this.getClass().getSimpleName(), sb.append(this.getClass().getSimpleName()).append(":: start").toString());
        }
        this.stopped = true;
        if (this.audioTrack != null) {
            this.audioTrack.play();
        }
        this.onStartPlayback();
    }

    @Override
    public void stop() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(this.getClass().getSimpleName(), "[AudioPlayer] stop start");
        }
        this.elapsedTime = 0L;
        this.writtenBytes = 0L;
        if (this.queue != null) {
            this.queue.clear();
        }
        if (this.pendingQueue != null) {
            this.pendingQueue.clear();
        }
        if (this.audioTrack != null) {
            this.audioTrack.flush();
            this.audioTrack.stop();
        }
        if (this.audioConverter != null) {
            this.audioConverter.release();
        }
        this.fallbackReceiver = null;
        this.upsampled = false;
        if (this.mixer != null) {
            this.mixer.release();
            this.mixer = null;
        }
        if (Logger.isDebugEnabled()) {
            final StringBuilder sb = new StringBuilder();
            Logger.debug(this.getClass().getSimpleName(), sb.append(this.getClass().getSimpleName()).append(":: stop end").toString());
        }
    }
}
