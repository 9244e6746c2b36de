package com.zalmemex.tblock.poa.echo;

import android.graphics.Bitmap;
import android.os.Build;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.AvSync;
import com.zalmemex.tblock.poa.core.Packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Pulls packets from the video player's queue and runs AvSync before writing each one. For codec 1
 * with a listener, it also copies the view's bitmap and passes the pixels on.
 */
public class RtcpMessageHandler$VideoPlayThread extends Thread {
    final RtcpMessageHandler owner;
    private boolean stopped = false;
    /**
     * -1 means no packet yet; the first packet fixes the wall-clock start and base timestamp
     * passed to sync.
     */
    long startTime = -1L;
    long basePts = -1L;
    AvSync renderer = new AvSync();
    Object lock = new Object();

    public void reset() {
    }

    public RtcpMessageHandler$VideoPlayThread(RtcpMessageHandler handler) {
        this.owner = handler;
    }

    public void stopThread() {
        this.interrupt();
        this.stopped = true;
    }

    @Override
    public void run() {
        Logger.debug(this.getClass().getSimpleName(), "VideoPlayThread start");

        try {
            while (this.owner.videoPlayThread != null && !this.owner.videoPlayThread.isInterrupted() && !this.stopped) {
                Packet packet;
                // A null packet makes the loop retry at once.
                if ((packet = this.owner.videoPlayer.queue.next()) != null) {
                    if (this.startTime == -1L) {
                        this.startTime = System.currentTimeMillis();
                        this.basePts = packet.timeStamp;
                    }

                    this.renderer.syncPlayback(packet, this.owner.syncEnabled, this.owner.videoPlayer, this.owner.audioPlayer, this.owner.videoSampleRate, this.owner.audioSampleRate, this.startTime, this.basePts, this.lock, this.owner.isVideoReceived(), this.owner.controller.playSyncMode);
                    this.owner.videoPlayer.writeData(packet.data, packet.offset, packet.length, packet.timeStamp);
                    if (this.owner.controller.getOnTrackDataRenderedListener() != null && this.owner.controller.playerVideoInfo.codec == 1) {
                        Bitmap bitmap;
                        if ((bitmap = this.owner.getVideoView().captureBitmap()) != null) {
                            int byteCount;
                            // getByteCount exists from API 12; before that, row bytes times height
                            // gives the size.
                            if (Build.VERSION.SDK_INT >= 12) {
                                byteCount = bitmap.getByteCount();
                            } else {
                                byteCount = bitmap.getRowBytes() * bitmap.getHeight();
                            }

                            // Reallocated only when the size changes, so equal-sized frames reuse
                            // one buffer.
                            if (this.owner.frameBuffer == null || this.owner.frameBufferSize != byteCount) {
                                this.owner.frameBuffer = ByteBuffer.allocate(byteCount);
                                this.owner.frameBufferSize = byteCount;
                            }

                            bitmap.copyPixelsToBuffer(this.owner.frameBuffer);
                            ((Buffer) this.owner.frameBuffer).position(0);
                            byte[] pixels = this.owner.frameBuffer.array();
                            // Checks the direct superclass name, not instanceof, to pick the call
                            // with the trailing 1.
                            if (this.owner.controller.getClass().getSuperclass().getSimpleName().equals("PlayerController")) {
                                this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(2, 25, pixels, 0, pixels.length, packet.timeStamp, 1);
                            } else {
                                this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(2, 25, pixels, 0, pixels.length, packet.timeStamp);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (Logger.isErrorEnabled()) {
                Logger.error(this.getClass().getSimpleName(), "exception in videoPlayThread " + e.getMessage(), e);
            }
        }

        // Runs on every exit and resets the reported latency to zero.
        if (this.owner.controller.getOnDownloadNetworkLatencyChangedListener() != null) {
            this.owner.controller.getOnDownloadNetworkLatencyChangedListener().onDownloadNetworkLatencyChanged(0.0F);
        }

        Logger.debug(this.getClass().getSimpleName(), "VideoPlayThread end");
    }
}
