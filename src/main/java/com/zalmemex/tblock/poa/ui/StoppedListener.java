/*
 * Turns the stop callback into message 1104 for the PlayerUI handler, where PlayerHandler clears
 * the title, re-enables play and closes the dump. The controller state is logged first when debug
 * logging is on.
 */
package com.zalmemex.tblock.poa.ui;

import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.listener.OnStoppedListener;

/**
 * Stream-end listener
 */
class StoppedListener implements OnStoppedListener {
    final PlayerUI owner;
    
    /**
     * @param owner parent PlayerUI
     */
    StoppedListener(PlayerUI owner) {
        this.owner = owner;
    }

    @Override
    public void onStopped() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "onStopped :" + owner.playerController.getState());
        }
        
        Message msg = Message.obtain();
        msg.what = 1104;    // stopped
        owner.handler.sendMessage(msg);
    }    // end - onStopped method

}    // end - StoppedListener class
