/*
 * Decodes Speex audio frames through a native library. prepare loads the library, reads the stream
 * settings from the parameter map and obtains a native decoder handle. decodeFrame passes each
 * frame and that handle to native code and gets back a PCM buffer, and release frees the handle.
 * prepare must run before decodeFrame.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.MediaFrame;

import java.util.Map;

public class SpeexDecoder extends AudioDecoder {

	/**
	 * Static, so it is shared by every instance: once one prepare has loaded the library, later
	 * prepares skip System.loadLibrary.
	 */
	static boolean libraryLoaded = false;
	
	public SpeexDecoder(){
		if(Logger.isDebugEnabled()){
			Logger.debug(this.getClass().getSimpleName(), "SpeexDecoder");
		}
	}
	
	protected native int releaseDecoder(int handle);

	protected native int prepareDecoder(byte[] sps, long spsLength, long pps, byte ppsLength);

	protected native int decode(byte[]     data,     int offset,
								int        size,
								byte[]     pcmSample, int pcmSize,
								int        instance);
	
	
	@Override
	public Map prepare(Map param) {
		
        decoderHandle = 0;
        // The casts unbox Integer values, so a missing audioSampleRate, channelConfig or
        // encodedAudioType key throws NullPointerException before any native work.
        int sampleRate = (Integer) param.get("audioSampleRate");
        int channelConfig = (Integer) param.get("channelConfig");
        encodedAudioType = (Integer)param.get("encodedAudioType");  //for speex
		
		if(Logger.isDebugEnabled()){
			Logger.debug(this.getClass().getSimpleName(), "prepare:: sampleRate : " + sampleRate + " : ### channelConfig : "+ channelConfig);
		}
		
		if( Logger.isDebugEnabled() ) Logger.debug(getClass().getSimpleName(), "prepare 2 : speex");
		
		if(!libraryLoaded) {
			System.loadLibrary("speex-decoder");
			libraryLoaded = true;
		}
		
        // Only the sample rate reaches the native side, in the third argument; channelConfig is
        // only logged.
        decoderHandle = prepareDecoder(null, 0, sampleRate, (byte)1);
        
		// Returns null, so callers receive no updated parameter map from this decoder.
		return null;
        
	}

	@Override
	public void release() {
		Logger.debug("AudioDecoder", "SpeexDecoder release");
		// A handle of 0 means nothing was prepared, so there is no native decoder to free.
		if(decoderHandle != 0){
            releaseDecoder(decoderHandle);
        }
		decoderHandle = 0;
	}
	
	@Override
	public byte[] decodeFrame(MediaFrame frame) {
		
        // A new 320-byte array is made for each frame, so returned arrays are never shared. The
        // int returned by decode is not read, and the whole array is returned.
        byte[] decodedBuffer = new byte[320];
        decode(frame.data, frame.offset, frame.length, decodedBuffer, decodedBuffer.length, decoderHandle);
        		
		return decodedBuffer;
		
	}
	
	
}
