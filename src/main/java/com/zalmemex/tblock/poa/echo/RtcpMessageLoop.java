/*
 * Runs on the session's RTCP thread, taking frames from the session's outQueue and sending each
 * frame's RtcpPacket interleaved on channel 1 through the session's rtsp. It keeps going until the
 * session's rtcpThread is null or interrupted, or it takes a null frame. Before sending, it
 * updates statistics for audio and VAD frames and for video frames whose byte 13 is 1, while
 * statistics are enabled. On exit, it clears whatever is left in the queue.
 */
package com.zalmemex.tblock.poa.echo;

import com.zalmemex.tblock.poa.core.PoaConst;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.core.Statistics;
import com.zalmemex.tblock.poa.rtp.RtcpPacket;

class RtcpMessageLoop implements Runnable {

    final RtcpMessageHandler session;

    RtcpMessageLoop(RtcpMessageHandler session) {
        this.session = session;
    }

    @Override
    public void run() {
        Logger.debug(getClass().getSimpleName(), "rtcpMessageThread start");

        // The loop re-reads session.rtcpThread on each pass, so setting it to null or interrupting
        // it ends the loop after the current frame.
        while ((this.session.rtcpThread != null) && (!this.session.rtcpThread.isInterrupted())) {
            try {
                MediaFrame packet = this.session.outQueue.take();
                if (packet != null) {
                    RtcpPacket item = (RtcpPacket) packet.context;

                    if ((this.session.rtsp != null) && (item != null)) {
                        if ((packet.dataType == PoaConst.QUEUE_ELEMENT_TYPE_AUDIO_DATA) || (packet.dataType == PoaConst.QUEUE_ELEMENT_TYPE_VAD_DATA)) {
                            if (Statistics.enabled) {
                                byte[] data = item.data;
                                // unsigned 32-bit big-endian value from bytes 16..19
                                long c = (((long) (((data[16] & 255) << 24) & 4278190080L) | ((((long) ((data[17] & 255) << 16)) & 16711680) | ((((long) ((data[18] & 255) << 8)) & 65280) | ((long) (data[19] & 255)))) & 4294967295L));

                                this.session.statistics.updateStatistics(1256, c);
                            }
                        } else if ((packet.dataType == PoaConst.QUEUE_ELEMENT_TYPE_VIDEO_DATA) && item.data[13] == (byte) 1) {
                            if (Statistics.enabled) {
                                this.session.statistics.updateStatistics(1257, (long) 0);
                            }
                        }

                        // Every frame whose packet is non-null is sent while rtsp exists, whatever
                        // its data type; frames arriving without rtsp are dropped.
                        this.session.rtsp.sendInterleavedRtcp(1, item);
                    }
                } else {
                    // A null frame is treated as the signal to stop: the thread interrupts itself
                    // so the loop condition fails.
                    this.session.rtcpThread.interrupt();
                }
            } catch (Exception e) {
                // Exceptions are printed only when warn logging is on, and the loop carries on
                // with the next frame.
                if (Logger.isWarnEnabled()) {
                    e.printStackTrace();
                }
            }
        }

        // Frames still queued when the loop ends are discarded rather than sent.
        session.outQueue.clear();

        Logger.debug(getClass().getSimpleName(), "rtcpMessageThread end");
    }
}
