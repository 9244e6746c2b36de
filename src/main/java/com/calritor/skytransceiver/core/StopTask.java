/*
 * Background job that leaves the channel, then stops and releases the player's controller. It runs
 * under the same controller lock as InitAndStartTask and sets stopping for as long as it runs.
 * clearPlayer decides whether the controller field is nulled afterwards, which forces a new
 * controller to be created for the next start.
 */
package com.calritor.skytransceiver.core;

import com.zalmemex.tblock.poa.core.PoaConst;
import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.util.FileLogger;

class StopTask implements Runnable {
    final PTTPlayer player;
    private final boolean clearPlayer;

    StopTask(PTTPlayer pttPlayer, boolean clearPlayer) {
        this.player = pttPlayer;
        this.clearPlayer = clearPlayer;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(10);
        if (Logger.isDebugEnabled()) {
            Logger.debug(PTTPlayer.class.getSimpleName(), "stop run begin" + this.player.describeState());
        }
        FileLogger.write("stop", "run", "begin", this.player.describeState());
        // The job does nothing when a start or another stop is running or no controller exists,
        // and the request is not retried.
        if (!(this.player.starting || this.player.stopping || this.player.controller == null)) {
            synchronized (this.player.controller) {
                this.player.stopping = true;
                try {
                    // Group session and user ids are cleared only for a connected group channel
                    // that is not still connecting. pttContext and its group channel must be
                    // non-null here.
                    if (this.player.pttContext.getGroupChannel().isGroupChannelConnected() && !this.player.pttContext.getGroupChannel().getGroupChannelConnecting()) {
                        this.player.pttContext.getGroupChannel().clearGroupSessionID();
                        this.player.pttContext.getGroupChannel().clearGroupChannelUserID();
                    }
                    if (this.player.controller != null && this.player.controller.getState() == PoaConst.CONTROLLER_STATE_STARTED) {
                        // A leave is requested only from the started state, followed by a 200 ms
                        // pause before stop; an interrupted sleep is ignored.
                        this.player.requestChannelLeave();
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }
                    }
                    if (this.player.controller != null) {
                        FileLogger.write("stop", "run", this.player.controller.getDataSourceUri(), this.player.describeState());
                        this.player.controller.stop();
                        this.player.controller.release();
                        // When clearPlayer is false, the stopped and released controller object
                        // stays in the field.
                        if (this.clearPlayer) {
                            this.player.controller = null;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(PTTPlayer.class.getSimpleName(), "stop Exception", e);
                } finally {
                    this.player.stopping = false;
                }
            }
        }
        FileLogger.write("stop", "run", "end", this.player.describeState());
        if (Logger.isDebugEnabled()) {
            Logger.debug(PTTPlayer.class.getSimpleName(), "stop run end" + this.player.describeState());
        }
    }
}
