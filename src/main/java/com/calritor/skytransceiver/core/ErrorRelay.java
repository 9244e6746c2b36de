/*
 * Forwards controller errors to the player's handler as a message with what 1100. Its Bundle holds
 * the error code and the message text. The code is logged first, together with the current
 * data-source URI, and no other player state changes.
 */
package com.calritor.skytransceiver.core;

import android.os.Bundle;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.listener.OnErrorListener;
import com.calritor.skytransceiver.util.FileLogger;

class ErrorRelay implements OnErrorListener {
    final PTTPlayer player;

    ErrorRelay(PTTPlayer pttPlayer) {
        this.player = pttPlayer;
    }

    @Override // com.zalmemex.tblock.poa.core.listener.OnErrorListener
    public void onError(String errorCode, String message) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(PTTPlayer.class.getSimpleName(), "OnErrorListener errorCode=" + errorCode + " : message=" + message);
        }
        Message msg = Message.obtain();
        msg.what = 1100;
        Bundle bundle = new Bundle();
        bundle.putString("errorCode", errorCode);
        bundle.putString("message", message);
        msg.setData(bundle);
        FileLogger.write("error", this.player.controller.getDataSourceUri(), errorCode);
        // Without a handler the error only reaches the file log.
        if (this.player.handler != null) {
            this.player.handler.sendMessage(msg);
        }
    }
}
