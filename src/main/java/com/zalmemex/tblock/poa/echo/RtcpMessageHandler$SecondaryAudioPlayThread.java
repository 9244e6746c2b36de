package com.zalmemex.tblock.poa.echo;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.DeviceCharacteristicHandler;
import com.zalmemex.tblock.poa.core.Packet;
import com.zalmemex.tblock.poa.core.Statistics;
import com.zalmemex.tblock.poa.core.controller.PlayerController;

// Thread playing audio
public class RtcpMessageHandler$SecondaryAudioPlayThread extends Thread {
    final RtcpMessageHandler owner;
    boolean stopped = false;
    int sampleCount = 0;
    int frameCount = 0;
    Packet lastPacket = null;

    public RtcpMessageHandler$SecondaryAudioPlayThread(RtcpMessageHandler handler) {
        this.owner = handler;
    }

    /**
     * Filler for the group track when no packet is ready. Outside SOS model 400 it logs to
     * groupAudioQueue, counts a frame and resets groupAudioCount. It always advances the group
     * player and reports its buffer as track 2.
     */
    private void reportPlayed() {
        if (this.owner.controller.getSosModel() != 400) {
            // Trims only once size exceeds the limit, so the history can hold limit + 1 entries.
            if (this.owner.groupAudioQueue.size() > this.owner.controller.getDummyAudioPlayedHistoryLimit()) {
                this.owner.groupAudioQueue.poll();
            }

            this.owner.groupAudioQueue.add(System.currentTimeMillis());
            ++this.frameCount;
            this.owner.groupAudioCount = 0;
        }

        this.owner.getGroupAudioPlayer().advance();
        if (Statistics.enabled && !(this.owner.controller instanceof PlayerController)) {
            this.owner.statistics.updateStatistics(1208, null);
        }

        if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
            this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, this.owner.getGroupAudioPlayer().getBuffer(), 0, this.owner.getGroupAudioPlayer().getBuffer().length, this.owner.getGroupAudioPlayer().currentTimestamp, 2);
        }

    }

    /**
     * The loop checks the owner's groupAudioPlayThread field, so the stopped flag is what ends
     * this instance.
     */
    public void stopThread() {
        this.interrupt();
        this.stopped = true;
    }

    @Override
    public void run() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(this.getClass().getSimpleName(), "audioPlayThread start audioPlayThread : " + this.owner.groupAudioPlayThread + " audioPlayThread interrupt : " + this.owner.groupAudioPlayThread.isInterrupted());
        }

        try {
            while (this.owner.groupAudioPlayThread != null && !this.owner.groupAudioPlayThread.isInterrupted() && !this.stopped) {
                // An empty owner queue exits through the quiet InterruptedException catch, not the
                // error log.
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
                    if (this.owner.controller.getSosModel() != 400) {
                        // Same drop rule as the main audio thread, applied to groupAudioCount.
                        // Above 150 frames a packet is always dropped; at 10 or fewer, only after
                        // 9 in a row. Example: frameCount 25 with groupAudioCount 6 skips.
                        if (this.frameCount > 0 && this.owner.groupAudioCount > 0 && this.owner.getGroupAudioPlayer().queue.size() > 0) {
                            if (this.frameCount > 150) {
                                skip = 1;
                            } else if (this.frameCount > 100) {
                                skip = this.owner.groupAudioCount > 1 ? 1 : 0;
                            } else if (this.frameCount > 50) {
                                skip = this.owner.groupAudioCount > 2 ? 1 : 0;
                            } else if (this.frameCount > 30) {
                                skip = this.owner.groupAudioCount > 3 ? 1 : 0;
                            } else if (this.frameCount > 20) {
                                skip = this.owner.groupAudioCount > 5 ? 1 : 0;
                            } else if (this.frameCount > 15) {
                                skip = this.owner.groupAudioCount > 6 ? 1 : 0;
                            } else if (this.frameCount > 10) {
                                skip = this.owner.groupAudioCount > 7 ? 1 : 0;
                            } else {
                                skip = this.owner.groupAudioCount > 8 ? 1 : 0;
                            }

                            if (skip != 0) {
                                Packet nextPacket;
                                // The replacement packet comes from the group player's queue; if
                                // that is empty, the current packet plays.
                                if ((nextPacket = this.owner.getGroupAudioPlayer().queue.next()) != null) {
                                    --this.frameCount;

                                    // History loses one entry per packet in the dropped run.
                                    for (skip = 0; skip < this.owner.groupAudioCount; ++skip) {
                                        this.owner.groupAudioQueue.poll();
                                    }

                                    this.owner.groupAudioCount = 0;
                                    this.lastPacket = nextPacket;
                                    packet = nextPacket;
                                }
                            }

                            // Audits the group history, using status 1707 rather than 1702.
                            this.owner.controller.auditDownloadNetworkLatencyRate(this.owner.groupAudioQueue, this.owner.getStatus() == 1707);
                        }

                        // The group timestamp moves back when the packet is older than
                        // previousTimestamp, and forward when newer than the group's own value.
                        if (previousTimestamp > packet.timeStamp) {
                            this.owner.getGroupAudioPlayer().currentTimestamp = packet.timeStamp;
                        }

                        if (packet.timeStamp > this.owner.getGroupAudioPlayer().currentTimestamp) {
                            this.owner.getGroupAudioPlayer().currentTimestamp = packet.timeStamp;
                        }

                        // A gap wider than one group frame counts as lost frames, truncated.
                        // Example: duration 20, gap 45 drops 2. Negative gaps are ignored, and
                        // frameCount can go below zero.
                        if (this.owner.getGroupAudioPlayer().getFrameDuration() < packet.timeStamp - previousTimestamp) {
                            skip = (int) ((packet.timeStamp - previousTimestamp) / this.owner.getGroupAudioPlayer().getFrameDuration());
                            this.frameCount -= skip;

                            for (result = 0; result < skip; ++result) {
                                this.owner.groupAudioQueue.poll();
                            }

                            this.owner.controller.auditDownloadNetworkLatencyRate(this.owner.groupAudioQueue, this.owner.getStatus() == 1707);
                        }

                        ++this.owner.groupAudioCount;
                    }

                    // Only with track mixing under PlayerController do SOS models 200 and 210 hand
                    // the packet to the controller's player; with no player, result is 0.
                    if (DeviceCharacteristicHandler.isAudioTrackMixing()) {
                        if (this.owner.controller.getSosModel() != 200 && this.owner.controller.getSosModel() != 210) {
                            result = this.owner.getGroupAudioPlayer().writeData(packet.data, packet.offset, packet.length, packet.timeStamp);
                        } else if (this.owner.controller instanceof PlayerController) {
                            if (this.owner.controller != null && this.owner.controller.getAudioPlayer() != null) {
                                result = this.owner.controller.getAudioPlayer().writeData(packet);
                            } else {
                                result = 0;
                            }
                        } else {
                            result = this.owner.getGroupAudioPlayer().writeData(packet.data, packet.offset, packet.length, packet.timeStamp);
                        }
                    } else {
                        result = this.owner.getGroupAudioPlayer().writeData(packet.data, packet.offset, packet.length, packet.timeStamp);
                    }

                    // Result 0 reports the packet data; -2 reports the group buffer when unmuted
                    // with call state 0, else the packet data. PlayerController calls carry track
                    // argument 2.
                    if (this.owner.controller instanceof PlayerController) {
                        if (result == 0) {
                            if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
                                this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, packet.data, packet.offset, packet.length, packet.timeStamp, 2);
                            }
                        } else if (result == -2) {
                            if (!this.owner.controller.isMuted() && this.owner.controller.getCallState() == 0) {
                                if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
                                    this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, this.owner.getGroupAudioPlayer().getBuffer(), 0, this.owner.getGroupAudioPlayer().getBuffer().length, packet.timeStamp, 2);
                                }
                            } else if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
                                this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, packet.data, packet.offset, packet.length, packet.timeStamp, 2);
                            }
                        }
                    } else if (result == 0) {
                        if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
                            this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, packet.data, packet.offset, packet.length, packet.timeStamp);
                        }
                    } else if (result == -2) {
                        if (!this.owner.controller.isMuted() && this.owner.controller.getCallState() == 0) {
                            if (this.owner.controller.getOnTrackDataRenderedListener() != null) {
                                this.owner.controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, this.owner.getGroupAudioPlayer().getBuffer(), 0, this.owner.getGroupAudioPlayer().getBuffer().length, packet.timeStamp);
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

        // Runs on every exit and resets the reported latency to zero.
        if (this.owner.controller.getOnDownloadNetworkLatencyChangedListener() != null) {
            this.owner.controller.getOnDownloadNetworkLatencyChangedListener().onDownloadNetworkLatencyChanged(0.0F);
        }

        if (Logger.isDebugEnabled()) {
            Logger.debug(this.getClass().getSimpleName(), "audioPlayThread end");
        }

    }
}
