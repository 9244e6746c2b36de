/*
 * Copies each received track packet into a new direct ByteBuffer and queues it to the PlayerUI
 * handler as message 1115, with trackType, length and ts in the Bundle. The six-argument overload
 * does this work, and the five-argument one does nothing.
 */
package com.zalmemex.tblock.poa.ui;

import android.os.Bundle;
import android.os.Message;

import com.zalmemex.tblock.poa.core.listener.OnTrackDataReceivedListener;

import java.nio.ByteBuffer;

/**
 * Track-data listener that forwards a copy of received data to the handler
 */
class TrackDataListener implements OnTrackDataReceivedListener {
    final PlayerUI owner;
    
    /**
     * @param owner parent PlayerUI
     */
    TrackDataListener(PlayerUI owner) {
        this.owner = owner;
    }
    
    @Override
    public void onTrackDataReceived(int trackType, byte[] data, int offset, int length, long ts) {
    }
    
    @Override
    public void onTrackDataReceived(int trackType, byte[] data, int offset, int length, long ts, int timestamp) {
        // The copy lets the handler read the packet later without depending on the caller's array.
        // The buffer is sent unflipped, with its position equal to length, for PlayerHandler to
        // flip.
        ByteBuffer bb = ByteBuffer.allocateDirect(length);
        bb.put(data, offset, length);
        Message msg = Message.obtain();
        msg.what = 1115;
        msg.obj = bb;
        Bundle b = new Bundle();
        b.putInt("trackType", trackType);
        b.putInt("length", length);
        b.putLong("ts", ts);
        msg.setData(b);
        owner.handler.sendMessage(msg);
    }
    
}
