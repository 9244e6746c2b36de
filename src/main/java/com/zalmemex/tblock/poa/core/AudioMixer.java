/*
 * Buffers incoming audio frames for one source and hands them to the shared renderer: construction
 * registers with the singleton renderer, addFrame turns each frame into 16-bit samples and queues
 * it, takeFrame pops them oldest first, and release empties the queue and unregisters.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioMixer
{
    private AudioRenderer renderer = null;
    private List pendingFrames = new ArrayList();
    private Object lock = new Object();

    public AudioMixer(Controller controller)
    {
        Logger.debug(getClass().getSimpleName(), "[AudioMixer] contructor");
        renderer = AudioRenderer.getInstance(controller);
        renderer.addMixer(this);
    }

    /**
     * Reads exactly 160 little-endian samples, so the frame needs at least 320 bytes; a shorter
     * one makes the get throw before anything is queued, and extra bytes are ignored.
     */
    public int addFrame(byte[] frame)
    {
        synchronized (lock)
        {
            short frameShort[] = new short[160];
            ByteBuffer byteBuffer = ByteBuffer.wrap(frame);
            ShortBuffer shortBuffer;
            shortBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            shortBuffer.get(frameShort);
            pendingFrames.add(frameShort);
        }
        return 0;
    }

    public void release()
    {
        Logger.debug(getClass().getSimpleName(), "[AudioMixer] release");
        synchronized (lock)
        {
            pendingFrames.clear();
        }
        renderer.removeMixer(this);
    }

    public int getPendingCount()
    {
        return pendingFrames.size();
    }

    /**
     * Returns null when nothing is queued.
     */
    public short[] takeFrame()
    {
        short[] frame = null;

        synchronized (lock)
        {
            if (pendingFrames.size() > 0)
                frame = (short[]) pendingFrames.remove(0);
        }

        return frame;
    }

}
