package com.zalmemex.tblock.poa.core;

/**
 * Event sink. The byte-array overload has the same argument order as Receiver.receive.
 */
public interface VoxListener
{
    void requestChannelUnlock(final String p0, final String p1);
    
    void requestChannelLock(final String p0, final String p1, final String p2, final String p3);
    
    void relayAudio(final byte[] p0, final int p1, final int p2, final long p3, final int p4, final Object p5);
}
