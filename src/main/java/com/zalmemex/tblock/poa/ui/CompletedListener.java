/*
 * Turns the player's completion callback into message 1104 on the PlayerUI handler, the same code
 * StoppedListener sends. PlayerHandler therefore treats the end of a stream like a stop: it clears
 * the title, re-enables play and closes any dump.
 */
package com.zalmemex.tblock.poa.ui;

import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.listener.OnCompletedListener;

/**
 * Playback completion listener
 */
class CompletedListener implements OnCompletedListener {
    final PlayerUI owner;
    
    /**
     * @param owner parent PlayerUI
     */
    CompletedListener(PlayerUI owner) {
        this.owner = owner;
    }

    @Override
    public void onCompleted() {
        if (Logger.isDebugEnabled()) {
            Logger.debug("OnCompletionListener", "OnCompletionListener : ");
        }
        Message msg = Message.obtain();
        msg.what = 1104;    // stopped
        owner.handler.sendMessage(msg);
    }    // end - onCompleted method
    
}    // end - CompletedListener class
