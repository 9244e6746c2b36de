/*
 * Paces video frames against either the audio clock or the wall clock. syncPlayback is called for
 * each video frame: it waits on a caller-supplied lock when the frame is early and removes queued
 * frames from the VideoPlayer when playback has fallen behind. The audio path compares elapsed
 * audio samples with the frame timestamp, and the wall-clock path compares the frame's offset from
 * a base timestamp with the time since a start instant. Waiting with Object.wait lets another
 * thread end the pause early by notifying the same lock.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.poa.exception.PoaException;

public class AvSync
{
    /**
     * The audio path acts only on gaps beyond this many ms; lateFactor scales the gap to set the
     * wait target, and maxWaitMs caps a single wait.
     */
    private int syncThresholdMs;
    private double lateFactor;
    private int maxWaitMs;
    
    public AvSync() {
        this.syncThresholdMs = 100;
        this.lateFactor = 0.8;
        this.maxWaitMs = 100;
    }
    
    public void setMaxWaitMs(final int maxWaitMs) {
        this.maxWaitMs = maxWaitMs;
    }
    
    /**
     * The audio path runs when audioSync is set and trackType is not 3, and does nothing without
     * an audioPlayer. Every other call uses the wall clock, which needs a video sample rate of at
     * least 1000 because it divides by rate / 1000.
     */
    public void syncPlayback(final MediaFrame mediaFrame, final boolean audioSync, final VideoPlayer videoPlayer, final AudioPlayer audioPlayer, final int videoClockRate, final int audioClockRate, final long startTimeMillis, final long baseTimeStamp, final Object waitLock, final boolean keepLateFrames, final int trackType) {
        if (audioSync && trackType != 3) {
            if (audioPlayer != null) {
                final double audioTimeMs = (double) audioPlayer.elapsedTime / audioClockRate * 1000.0;
                double videoTimeMs = (double) mediaFrame.timeStamp / videoClockRate * 1000.0;
                final double aheadMs = videoTimeMs - audioTimeMs;
                if (aheadMs > this.syncThresholdMs) {
                    // Waits until the video is only 80 ms ahead, capped: video at 450 ms and audio
                    // at 200 ms asks for 250 − 80 = 170 ms, which the cap cuts to 100.
                    final long requestedWaitMs = (long)(videoTimeMs - audioTimeMs - this.syncThresholdMs * this.lateFactor);
                    long waitMs;
                    if (requestedWaitMs > this.maxWaitMs) {
                        waitMs = this.maxWaitMs;
                    }
                    else {
                        waitMs = requestedWaitMs;
                    }
                    try {
                        synchronized (waitLock) {
                            if (waitMs > 0L) {
                                waitLock.wait(waitMs);
                            }
                        }
                    }
                    catch (InterruptedException ex) {
                        throw new PoaException(new ErrorObject("E0003", "sleep interrupted for av sync in playVideo "), ex);
                    }
                }
                else if (audioTimeMs - videoTimeMs > this.syncThresholdMs && !keepLateFrames) {
                    // drop queued video frames until the video catches up with the audio
                    double nextTimeMs;
                    // Keeps at least one frame queued, and stops if timestamps go backwards.
                    for (; audioTimeMs > videoTimeMs && videoPlayer.queue.size() > 1; videoTimeMs = nextTimeMs) {
                        final MediaFrame dropped = videoPlayer.queue.poll();
                        if (dropped == null) {
                            return;
                        }
                        nextTimeMs = (double) dropped.timeStamp / videoClockRate * 1000.0;
                        if (videoTimeMs > nextTimeMs) {
                            return;
                        }
                    }
                }
            }
        }
        else {
            final long currentTimeMillis = System.currentTimeMillis();
            final long frameOffset = mediaFrame.timeStamp - baseTimeStamp;
            final long elapsedMs = currentTimeMillis - startTimeMillis;
            // rate / 1000 is ticks per ms: at 90000 Hz an offset of 9000 ticks is 100 ms, and with
            // 40 ms elapsed that leaves a 60 ms wait. Waits of 10 ms or less are skipped.
            final long waitMs = frameOffset / (videoPlayer.getSampleRate() / 1000) - elapsedMs;
            if (waitMs > 10L) {
                try {
                    synchronized (waitLock) {
                        waitLock.wait(waitMs);
                    }
                }
                catch (InterruptedException ex2) {
                    throw new PoaException(new ErrorObject("E0003", "sleep interrupted in syncVideo"), ex2);
                }
            }
            else if (waitMs <= -100L) {
                // skip queued frames that are already too late to show
                while (videoPlayer.queue.size() > 0) {
                    final MediaFrame frame = videoPlayer.queue.peek();
                    // Dropping starts only once the current frame is 100 ms late, and stops at the
                    // first queued frame no more than 50 ms late, using the same elapsed time for
                    // every frame.
                    if (frame == null || (frame.timeStamp - baseTimeStamp) / (videoPlayer.getSampleRate() / 1000) - elapsedMs > -50L) {
                        return;
                    }
                    videoPlayer.queue.poll();
                }
            }
        }
    }
}
