package com.calritor.skytransceiver.core;

import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.AudioInfo;
import com.zalmemex.tblock.poa.core.VideoInfo;
import com.zalmemex.tblock.poa.core.listener.OnStartedListener;
import com.calritor.skytransceiver.util.FileLogger;

class StartedRelay implements OnStartedListener {
    final PTTPlayer player;

    StartedRelay(PTTPlayer pttPlayer) {
        this.player = pttPlayer;
    }

    @Override
    public void onStarted(long sessionTime, long channelTime, long loopingTime, VideoInfo videoInfo, AudioInfo audioInfo) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(PTTPlayer.class.getSimpleName(), "onStarted");
        }
        // If the context is not ready, the started session is stopped instead of being reported.
        if (this.player.isContextReady()) {
            Message msg = Message.obtain();
            msg.what = 1105;
            FileLogger.write("started", this.player.controller.getDataSourceUri());
            // Resetting to 0 lets the first join by this user afterwards record the new session
            // ID.
            this.player.sessionId = 0;
            if (this.player.handler != null) {
                this.player.handler.sendMessage(msg);
            }
            return;
        }
        FileLogger.write("started", "checkPTTInfo false " + this.player.controller.getDataSourceUri());
        this.player.stop();
    }
}
