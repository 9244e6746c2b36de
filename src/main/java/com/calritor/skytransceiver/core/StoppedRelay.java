/*
 * Relays the controller's stopped callback. It clears started and the session id on the player,
 * then posts what 1104 to the player's handler if one is set.
 */
package com.calritor.skytransceiver.core;

import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.listener.OnStoppedListener;
import com.calritor.skytransceiver.util.FileLogger;

class StoppedRelay implements OnStoppedListener {
    final PTTPlayer player;

    StoppedRelay(PTTPlayer pttPlayer) {
        this.player = pttPlayer;
    }

    @Override // com.zalmemex.tblock.poa.core.listener.OnStoppedListener
    public void onStopped() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(PTTPlayer.class.getSimpleName(), "onStopped");
        }
        Message msg = Message.obtain();
        msg.what = 1104;
        this.player.started = false;
        // The controller's URI is read here, so the controller field must be non-null whenever
        // this callback runs.
        FileLogger.write("stoped", this.player.controller.getDataSourceUri());
        this.player.sessionId = 0;
        if (this.player.handler != null) {
            this.player.handler.sendMessage(msg);
        }
    }
}
