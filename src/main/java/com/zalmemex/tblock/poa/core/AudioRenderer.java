/*
 * Plays mixed audio through one shared AudioTrack at 8 kHz, mono, 16-bit PCM in streaming mode.
 * The first mixer to register starts the track and a playback thread running an AudioMixingLoop
 * built on this renderer, and removing the last mixer stops that thread and releases the renderer.
 * The mixer map and frame fields are package-visible, and the loop task holds a reference to this
 * renderer.
 */
package com.zalmemex.tblock.poa.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioRenderer
{
    private final int pollInterval = 1000;
    private static AudioRenderer instance = null;
    private int sampleRate = 8000;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int bufferSize = 2048;
    private int frameSize = 160;
    private int streamType = AudioManager.STREAM_VOICE_CALL;
    private Controller controller = null;
    AudioTrack audioTrack = null;
    Thread playbackThread;
    Map mixers = new ConcurrentHashMap();
    short[] frameBuffer = new short[160];
    private Object lock = new Object();
    List pendingFrames = new ArrayList();
    private Runnable playbackTask = new AudioMixingLoop(this);

    private AudioRenderer(Controller controller)
    {
        this.controller = controller;
        audioTrack = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat, bufferSize,
                AudioTrack.MODE_STREAM);
    }

    /**
     * The controller matters only on the first call; later calls return the existing renderer and
     * ignore it.
     */
    public static AudioRenderer getInstance(Controller controller)
    {
        if (instance == null)
            instance = new AudioRenderer(controller);

        return instance;
    }

    public void release()
    {
        Logger.debug(getClass().getSimpleName(), "AudioRenderer release start");
        if (audioTrack != null)
            audioTrack.stop();
        mixers.clear();
        pendingFrames.clear();
        Logger.debug(getClass().getSimpleName(), "AudioRenderer release end");
    }

    public synchronized void addMixer(AudioMixer mixer)
    {
        Logger.debug(getClass().getSimpleName(), "[AudioRenderer] addMixer");
        // Checked before the put, so only the first mixer after an empty map starts playback;
        // synchronized with removeMixer, so the count cannot change between check and put.
        if (mixers.size() == 0)
        {
            startPlayback();
        }

        mixers.put(mixer, mixer);
    }

    public void startPlayback()
    {
        Logger.debug(getClass().getSimpleName(), "[AudioRenderer] prepareAudioPlayer sampleRate : " + sampleRate);
        if (controller.announceAVType != 1603)
        {
            // With 2048 bytes, a minimum below 7 (2048/320+1) is raised to 13 (2048/160+1);
            // announce type 1603 skips this.
            if (controller.minAudioReceiveBufferSize < (bufferSize / 320) + 1)
            {
                controller.minAudioReceiveBufferSize = ((bufferSize) / frameSize) + 1;
            }
        }
        audioTrack.play();
        // Each call starts a new thread; addMixer calls this only when the map is empty.
        playbackThread = new Thread(playbackTask, "AudioRenderer Thread");
        playbackThread.start();
    }

    public synchronized void removeMixer(AudioMixer mixer)
    {
        mixers.remove(mixer);
        Logger.debug(getClass().getSimpleName(), "[AudioRenderer] deleteMixer mixer : " + mixer + " map_mixers size : "
                + mixers.size());
        if (mixers.size() == 0)
        {
            if (playbackThread != null)
            {
                // Interrupt then join, so release below stops the track only after the loop thread
                // has ended; if the join is interrupted the trace is printed and release still
                // runs.
                playbackThread.interrupt();
                try
                {
                    playbackThread.join();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            playbackThread = null;
            release();
        }
    }
}
