package com.zalmemex.tblock.poa.echo;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.DeviceCharacteristicHandler;
import com.zalmemex.tblock.poa.core.Packet;
import com.zalmemex.tblock.poa.core.Statistics;
import com.zalmemex.tblock.poa.core.controller.PlayerController;

// Thread playing audio
public class RtcpMessageHandler$AudioPlayThread extends Thread {
    final RtcpMessageHandler owner;
    boolean stopped = false;
    int sampleCount = 0;
    int frameCount = 0;
    Packet lastPacket = null;

    public RtcpMessageHandler$AudioPlayThread(RtcpMessageHandler handler) {
        this.owner = handler;
    }

    /**
     * Plays filler when no packet is ready. Outside SOS model 400 it logs a play time, counts a
     * frame and resets audioCount; it always advances the player and reports its buffer as track
     * 1.
     */
    private void reportPlayed() {
        if (this.owner.controller.getSosModel() != 400) {
            // Trims only once size already exceeds the limit, so the history can hold limit + 1
            // entries.
            if (this.owner.audioQueue.size() > this.owner.controller.getDummyAudioPlayedHistoryLimit()) {
                this.owner.audioQueue.poll();
            }

            this.owner.audioQueue.add(System.currentTimeMillis());
            ++this.frameCount;
            this.owner.audioCount = 0;
        }

        this.owner.getAudioPlayer().advance();
        if (Statistics.enabled && !(this.owner.controller instanceof PlayerController)) {
            this.owner.statistics.updateStatistics(1208, null);
        }

        if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
            this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, this.owner.getAudioPlayer().getBuffer(), 0, this.owner.getAudioPlayer().getBuffer().length, this.owner.getAudioPlayer().currentTimestamp, 1);
        }

    }

    /**
     * The loop tests the owner's audioPlayThread field, not this object, so the stopped flag is
     * what ends this instance.
     */
    public void stopThread() {
        this.interrupt();
        this.stopped = true;
    }

    @Override
    public void run() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(this.getClass().getSimpleName(), "audioPlayThread start audioPlayThread : " + this.owner.audioPlayThread + " audioPlayThread interrupt : " + this.owner.audioPlayThread.isInterrupted());
        }

        try {
            while (this.owner.audioPlayThread != null && !this.owner.audioPlayThread.isInterrupted() && !this.stopped) {
                // An empty owner queue ends playback through the quiet InterruptedException catch
                // below, not the error log.
                if (this.owner.queue.peek() == null) {
                    throw new InterruptedException();
                }

                Packet packet = this.owner.getAudioPlayer().queue.next();
                if (packet == null) {
                    this.reportPlayed();
                } else {
                    long previousTimestamp = this.owner.getAudioPlayer().currentTimestamp;
                    int skip;
                    int result;
                    // Catch-up and timestamp tracking are skipped in SOS model 400.
                    if (this.owner.controller.getSosModel() != 400) {
                        // Decides whether to drop one packet when frames are counted and more
                        // wait. The more frames counted, the shorter the run tolerated: above 150
                        // always, above 100 at 2 packets, down to 9 packets at 10 frames or fewer.
                        // Example: frameCount 40 with audioCount 4 skips.
                        if (this.frameCount > 0 && this.owner.audioCount > 0 && this.owner.getAudioPlayer().queue.size() > 0) {
                            if (this.frameCount > 150) {
                                skip = 1;
                            } else if (this.frameCount > 100) {
                                skip = this.owner.audioCount > 1 ? 1 : 0;
                            } else if (this.frameCount > 50) {
                                skip = this.owner.audioCount > 2 ? 1 : 0;
                            } else if (this.frameCount > 30) {
                                skip = this.owner.audioCount > 3 ? 1 : 0;
                            } else if (this.frameCount > 20) {
                                skip = this.owner.audioCount > 5 ? 1 : 0;
                            } else if (this.frameCount > 15) {
                                skip = this.owner.audioCount > 6 ? 1 : 0;
                            } else if (this.frameCount > 10) {
                                skip = this.owner.audioCount > 7 ? 1 : 0;
                            } else {
                                skip = this.owner.audioCount > 8 ? 1 : 0;
                            }

                            if (skip != 0) {
                                Packet nextPacket;
                                // The current packet is discarded for the next one; if the queue
                                // is empty, the current one plays.
                                if ((nextPacket = this.owner.getAudioPlayer().queue.next()) != null) {
                                    --this.frameCount;

                                    // History loses one entry per packet in the dropped run.
                                    for (skip = 0; skip < this.owner.audioCount; ++skip) {
                                        this.owner.audioQueue.poll();
                                    }

                                    this.owner.audioCount = 0;
                                    this.lastPacket = nextPacket;
                                    packet = nextPacket;
                                }
                            }

                            // Latency is re-audited after every catch-up check, whether or not a
                            // packet was dropped.
                            this.owner.controller.auditDownloadNetworkLatencyRate(this.owner.audioQueue, this.owner.getStatus() == 1702);
                        }

                        // With the next test, this leaves currentTimestamp equal to the packet's
                        // timestamp whenever they differ.
                        if (previousTimestamp > packet.timeStamp) {
                            this.owner.getAudioPlayer().currentTimestamp = packet.timeStamp;
                        }

                        if (packet.timeStamp > this.owner.getAudioPlayer().currentTimestamp) {
                            this.owner.getAudioPlayer().currentTimestamp = packet.timeStamp;
                        }

                        // A gap wider than one frame counts as lost frames, truncated. Example:
                        // duration 20, gap 65 drops 3 from frameCount and history. Backward jumps
                        // give a negative gap and are ignored. frameCount can go below zero.
                        if (this.owner.getAudioPlayer().getFrameDuration() < packet.timeStamp - previousTimestamp) {
                            skip = (int) ((packet.timeStamp - previousTimestamp) / this.owner.getAudioPlayer().getFrameDuration());
                            this.frameCount -= skip;

                            for (result = 0; result < skip; ++result) {
                                this.owner.audioQueue.poll();
                            }

                            this.owner.controller.auditDownloadNetworkLatencyRate(this.owner.audioQueue, this.owner.getStatus() == 1702);
                        }

                        // Counts packets played since the last filler or skip.
                        ++this.owner.audioCount;
                    }

                    // Only with track mixing under PlayerController do SOS models 200 and 210 hand
                    // the whole packet to the controller's player; with no player, result is 0.
                    if (DeviceCharacteristicHandler.isAudioTrackMixing()) {
                        if (this.owner.controller.getSosModel() != 200 && this.owner.controller.getSosModel() != 210) {
                            result = this.owner.getAudioPlayer().writeData(packet.data, packet.offset, packet.length, packet.timeStamp);
                        } else if (this.owner.controller instanceof PlayerController) {
                            if (this.owner.controller != null && this.owner.controller.getAudioPlayer() != null) {
                                result = this.owner.controller.getAudioPlayer().writeData(packet);
                            } else {
                                result = 0;
                            }
                        } else {
                            result = this.owner.getAudioPlayer().writeData(packet.data, packet.offset, packet.length, packet.timeStamp);
                        }
                    } else {
                        result = this.owner.getAudioPlayer().writeData(packet.data, packet.offset, packet.length, packet.timeStamp);
                    }

                    // Result 0 reports the packet data; -2 reports the player's buffer when
                    // unmuted with call state 0, else the packet data. Other results report
                    // nothing. PlayerController calls add track argument 1.
                    if (this.owner.controller instanceof PlayerController) {
                        if (result == 0) {
                            if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
                                this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, packet.data, packet.offset, packet.length, packet.timeStamp, 1);
                            }
                        } else if (result == -2) {
                            if (!this.owner.controller.isMuted() && this.owner.controller.getCallState() == 0) {
                                if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
                                    this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, this.owner.getAudioPlayer().getBuffer(), 0, this.owner.getAudioPlayer().getBuffer().length, packet.timeStamp, 1);
                                }
                            } else if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
                                this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, packet.data, packet.offset, packet.length, packet.timeStamp, 1);
                            }
                        }
                    } else if (result == 0) {
                        if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
                            this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, packet.data, packet.offset, packet.length, packet.timeStamp);
                        }
                    } else if (result == -2) {
                        if (!this.owner.controller.isMuted() && this.owner.controller.getCallState() == 0) {
                            if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
                                this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, this.owner.getAudioPlayer().getBuffer(), 0, this.owner.getAudioPlayer().getBuffer().length, packet.timeStamp);
                            }
                        } else if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
                            this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, packet.data, packet.offset, packet.length, packet.timeStamp);
                        }
                    }

                    if (Statistics.enabled && !(this.owner.controller instanceof PlayerController)) {
                        this.owner.statistics.updateStatistics(1206, null);
                    }
                }
            }
        } catch (InterruptedException e) {
            if (Logger.isDebugEnabled()) {
                Logger.debug(this.getClass().getSimpleName(), "audioPlayThread interrupted ");
            }
        } catch (Exception e) {
            if (Logger.isErrorEnabled()) {
                Logger.error(this.getClass().getSimpleName(), "exception in audioPlayThread " + e.getMessage(), e);
            }
        }

        // Runs on every exit, including errors, and resets the reported latency to zero.
        if (this.owner.controller.getOnDownloadNetworkLatencyChangedListener() != null) {
            this.owner.controller.getOnDownloadNetworkLatencyChangedListener().onDownloadNetworkLatencyChanged(0.0F);
        }

        if (Logger.isDebugEnabled()) {
            Logger.debug(this.getClass().getSimpleName(), "audioPlayThread end");
        }

    }
}
