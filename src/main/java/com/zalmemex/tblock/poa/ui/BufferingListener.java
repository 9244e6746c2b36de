package com.zalmemex.tblock.poa.ui;

import android.os.Message;

import com.zalmemex.tblock.poa.core.listener.OnBufferingUpdatedListener;

/**
 * Playback buffering status listener
 */
class BufferingListener implements OnBufferingUpdatedListener {
    final PlayerUI owner;
    
    /**
     * @param owner parent PlayerUI
     */
    BufferingListener(PlayerUI owner) {
        this.owner = owner;
    }

    @Override
    public void onBufferingUpdate(int percent) {
        // The percent is passed in arg1 unchanged. PlayerHandler closes the dialog when it is
        // above 0 and clears the label at 100 or more.
        Message msg = Message.obtain();
        msg.what = 1101;    // buffering
        msg.arg1 = percent;
        owner.handler.sendMessage(msg);
    }    // end - onBufferingUpdate method
    
}    // end - BufferingListener class
