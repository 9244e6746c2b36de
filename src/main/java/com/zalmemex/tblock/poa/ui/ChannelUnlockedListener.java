package com.zalmemex.tblock.poa.ui;

import android.os.Message;

import com.zalmemex.tblock.poa.core.listener.OnChannelUnlockedListener;

/**
 * Channel unlock listener that clears the lock holder and notifies the session handler
 */
class ChannelUnlockedListener implements OnChannelUnlockedListener {
    final ChannelSession owner;
    
    /**
     * @param owner parent ChannelSession
     */
    ChannelUnlockedListener(ChannelSession owner) {
        this.owner = owner;
    }

    /**
     * Called on unlock-event receipt
     */
    @Override
    public void onChannelUnlocked (String lockerId, String lockerName) {
        // The holder is cleared to empty strings, not null, before 1123 is posted. The adapter
        // refresh then sees no holder.
        owner.lockerId = "";
        owner.lockerName = "";
        Message msg = Message.obtain();
        msg.what = 1123;    // channel unlocked
        owner.handler.sendMessage(msg);
    }

}    // end - ChannelUnlockedListener class
