/*
 * Wraps a native AMR encoder handle. prepare loads the library once, creates the encoder and
 * returns inputSamples in the props. encode2 encodes one raw buffer into a new 32-byte array and
 * always reports its length as 32. release frees the handle and sets it to 0.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.util.Logger;

import java.util.Map;

public class AMREncoder extends AudioEncoder {
	static boolean libLoaded = false;

	public AMREncoder(boolean delegated) {
		this.delegated = delegated;
	}

	private native int prepareEncoder();

	private native int releaseEncoder(int ref);

	private native int encode(byte[] src, int sourceLen, byte[] dest,	int minOutputSize, int encoderHandle);

	public EncodedOutput encode2(byte[] rawData){
		byte[] buffer = new byte[32];
		// The int returned by the native encode is not read.
		encode(rawData, rawData.length, buffer, buffer.length, handle);
		
		EncodedOutput ret = new EncodedOutput(this);
		ret.data = buffer;
		ret.length = 32;
		return ret;

	}
	
	public void release() {
		if (handle != 0) {
			releaseEncoder(handle);
		}
		handle = 0;
	}

	@Override
	public Map prepare(Map props) {

		if (libLoaded == false) {
			System.loadLibrary("amr-encoder");
			libLoaded = true;
		}
		handle = 0;

		handle = prepareEncoder();
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"prepare : encoderPtr = "+handle+" : param="+props);

		config = new CodecConfig();
		// 160 * 2 = 320 is published to the caller as inputSamples.
		config.inputSamples = 160 * 2;
		
		props.put("inputSamples", config.inputSamples);
		
		return props;
	}

}
