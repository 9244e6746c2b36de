/*
 * Receives channel-lock notifications for a ChannelSession. The eight-argument callback stores the
 * locker's id and name on the session, then queues message 1122, the code StatusHandler treats as
 * channel locked. The seven-argument overload does nothing.
 */
package com.zalmemex.tblock.poa.ui;

import android.os.Message;

import com.zalmemex.tblock.poa.core.AudioInfo;
import com.zalmemex.tblock.poa.core.VideoInfo;
import com.zalmemex.tblock.poa.core.listener.OnChannelLockedListener;

/**
 * Channel-lock listener that records the lock holder and notifies the session handler
 */
class ChannelLockedListener implements OnChannelLockedListener {
    final ChannelSession owner;
    
    /**
     * @param owner ChannelSession
     */
    ChannelLockedListener(ChannelSession owner) {
        this.owner = owner;
    }

    /**
     * Not used
     */
    @Override
    public void onChannelLocked (String lockerId,
                                 String lockerName,
                                 String uri,
                                 String key,
                                 boolean result,
                                 VideoInfo videoInfo,
                                 AudioInfo audioInfo) {
    }

    /**
     * Called on receipt of a channel-lock notification
     */
    @Override
    public void onChannelLocked (String lockerId,
                                 String lockerName, 
                                 String uri,
                                 String key,
                                 boolean stopStream, 
                                 VideoInfo videoInfo,
                                 AudioInfo audioInfo,
                                 boolean result) {
        Message msg = Message.obtain();
        msg.what = 1122;    // channel locked
        // The fields are written before the message is sent, so the handler reads the new holder
        // when it runs. The uri, key, stopStream, info and result arguments are ignored.
        owner.lockerId = lockerId;
        owner.lockerName = lockerName;
        owner.handler.sendMessage(msg);
    }

}    // end - ChannelLockedListener class
