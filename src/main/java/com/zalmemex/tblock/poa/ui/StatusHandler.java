/*
 * Handles ChannelSession status messages. Stop (1104), start (1105), lock (1122) and unlock (1123)
 * each log and ask the session's adapter to redraw, so list rows re-read controller state and lock
 * holder. Error (1100) shows an alert built from the errorCode and message Bundle keys, then stops
 * and releases the session controller before the redraw.
 */
package com.zalmemex.tblock.poa.ui;

import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;

/**
 * Handler that processes channel-session status changes
 */
class StatusHandler extends Handler {
    final ChannelSession owner;
    
    /**
     * @param owner parent ChannelSession
     */
    StatusHandler(ChannelSession owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1100) {
            // error
            Util.showAlertbox("Error", msg.getData().getString("errorCode") + " : " + msg.getData().getString("message"), owner.owner.context, null, -1, false);
            if (owner.controller != null) {
                owner.controller.stop();
                owner.controller.release();
            }
            // Every branch checks adapter for null, so a session without an adapter skips the
            // redraw; on error the alert and release still happen.
            if (owner.adapter != null) {
                owner.adapter.notifyDataSetChanged();
            }
        }
        else if (msg.what == 1104) {
            Logger.debug(getClass().getSimpleName(), "PoaConst.MESSAGE_STOP");
            if (owner.adapter != null) {
                owner.adapter.notifyDataSetChanged();
            }
        }
        else if (msg.what == 1105) {
            Logger.debug(getClass().getSimpleName(), "PoaConst.MESSAGE_START");
            if (owner.adapter != null) {
                owner.adapter.notifyDataSetChanged();
            }
        }
        else if (msg.what == 1122) {
            Logger.debug(getClass().getSimpleName(), "PoaConst.MESSAGE_ON_MODEL2_CHANNEL_LOCKED adapter : " + owner.adapter);
            if (owner.adapter != null) {
                owner.adapter.notifyDataSetChanged();
            }
        }
        else if (msg.what == 1123) {
            Logger.debug(getClass().getSimpleName(), "PoaConst.MESSAGE_ON_MODEL2_CHANNEL_UNLOCKED adapter : " + owner.adapter);
            if (owner.adapter != null) {
                owner.adapter.notifyDataSetChanged();
            }
        }
    }
    
}    // end - StatusHandler class
