package com.zalmemex.tblock.poa.core;

/**
 * Event sink. The byte-array overload has the same argument order as Receiver.receive.
 */
public interface VoxListener
{
    void requestChannelUnlock(final String senderID, final String senderName);
    
    void requestChannelLock(final String senderID, final String senderName, final String location, final String lockPW);
    
    void relayAudio(final byte[] data, final int offset, final int size, final long timestamp, final int ssrc, final Object info);
}
