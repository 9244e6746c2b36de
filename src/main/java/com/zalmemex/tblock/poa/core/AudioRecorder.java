/*
 * Bridges a native audio-record library to Java: native methods create, start and release the
 * recorder, and enqueueAudio forwards each captured buffer whole to the capturer given at
 * construction.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.android.util.Logger;

public class AudioRecorder {

    static {
        System.loadLibrary("native-audio-record");
    }

    
    AudioCapturer receiver;
    public AudioRecorder(AudioCapturer r)
    {
    	receiver = r;
    }

    public native boolean createAudioRecord(int[] bufferSize);
    public native boolean startRecording();
    public native boolean release();

    public void enqueueAudio(byte[] buf)
    {
    	Logger.debug(this.getClass().getSimpleName(), "enqueueAudio : " + buf.length);
    	receiver.receive(buf, 0, buf.length, 0L, 0, null);
    }
}
