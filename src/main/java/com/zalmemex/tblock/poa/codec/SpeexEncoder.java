/*
 * Encodes PCM audio into Speex frames through a native library. prepare loads the library, creates
 * the native encoder from the current config and reports the input size in the params map. encode2
 * turns each PCM array into a 20-byte output, and release frees the native handle.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.util.Logger;

import java.util.Map;

public class SpeexEncoder extends AudioEncoder {
	
	/**
	 * Static and shared by all encoders, so the library is loaded by the first prepare only.
	 */
	static boolean libraryLoaded = false;
	
	public SpeexEncoder(boolean original) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getName(), "SpeexEncoder");
		}
		delegated = original;
	}
	
	private native int releaseEncoder(int encoderPtr);

	private native int prepareEncoder(CodecConfig config);

	private native int encode(byte[] pcmSample, int pcmSize, byte[] encoded, int encodedBufferSize, int encoderPtr);



	@Override
	public Map prepare(Map params) {	// input samples 320
				
		if(!libraryLoaded) {
			System.loadLibrary("speex-encoder");
			libraryLoaded = true;
		}

		// The encoder is created from config as it is now. The new CodecConfig below replaces
		// config only after this call, so inputSamples = 320 does not reach prepareEncoder.
		handle = prepareEncoder(config);
				
		if (Logger.isDebugEnabled()) 
			Logger.debug( this.getClass().getSimpleName(), "prepare : encoderPtr = " + handle		+ " : param=" + params + ": ");
		
        config = new CodecConfig();
        
        config.inputSamples = 320;
        // Writes into the caller's map, so params must be non-null and mutable. The same map is
        // returned.
        params.put("inputSamples", config.inputSamples);		
		
		return params;
	}
	
	
	
	@Override
	public EncodedOutput encode2(byte[] in) {
		
		// The output is a new 20-byte buffer for each call. length is set to 20 whatever the
		// native encode returns.
		byte[] encodeBuffer = new byte[20];
		encode(in, in.length, encodeBuffer, encodeBuffer.length, handle);
		EncodedOutput out = new EncodedOutput(this);
		out.data = encodeBuffer;
		out.length = 20; // fixed
		return out;
	}



	@Override
	public void release() {
		Logger.debug(this.getClass().getSimpleName(), "SpeexEncoder release ");
        // A zero handle means no encoder exists, so releaseEncoder is skipped and the handle stays
        // 0.
        if(handle != 0){
        	releaseEncoder(handle);
        }
		handle = 0;
	}

}
