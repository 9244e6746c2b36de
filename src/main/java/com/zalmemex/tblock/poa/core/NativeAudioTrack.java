/*
 * Java front for a native audio track whose library loads with the class. Playback calls go
 * straight to native code, and notifyPeriodic forwards each call it receives to the single
 * registered PeriodicListener, if one is set.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.android.util.Logger;

public class NativeAudioTrack
{
    PeriodicListener listener;
    
    static {
        System.loadLibrary("native-audio-track");
    }
    
    public NativeAudioTrack() {
        this.listener = null;
    }
    
    public native void createAudioTrack(final int[] p0);
    
    public native void write(final byte[] p0, final int p1);
    
    public native void release();
    
    public native void play();
    
    public native void pause();
    
    public native void stop();
    
    public void notifyPeriodic() {
        Logger.debug("native-audio-track", "onPeriodicNotification");
        if (this.listener != null) {
            this.listener.onPeriodicNotification();
        }
    }
    
    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setListener(final PeriodicListener listener) {
        this.listener = listener;
    }
}
