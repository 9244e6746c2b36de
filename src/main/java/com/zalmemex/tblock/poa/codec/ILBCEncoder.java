package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.util.Logger;

import java.util.Map;

/**
 * iLBC encoder (8 kHz, 20 ms mode) backed by the native ilbc-encoder library, which prepare()
 * loads once per class. Each 320-byte PCM frame gives a 38-byte frame.
 */
public class ILBCEncoder extends AudioEncoder {
	static boolean libLoaded = false;

	public ILBCEncoder(boolean delegated) {
		this.delegated = delegated;
	}

	private native int prepareEncoder();

	private native int releaseEncoder(int ref);

	private native int encode(byte[] src, int sourceLen, byte[] dest, int minOutputSize, int encoderHandle);

	public EncodedOutput encode2(byte[] rawData){
		byte[] buffer = new byte[38];
		int length = encode(rawData, rawData.length, buffer, buffer.length, handle);
		// A failed frame gives nothing to send.
		if (length <= 0) {
			return null;
		}
		EncodedOutput ret = new EncodedOutput(this);
		ret.data = buffer;
		ret.length = length;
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
			System.loadLibrary("ilbc-encoder");
			libLoaded = true;
		}
		handle = prepareEncoder();
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"prepare : encoderPtr = "+handle+" : param="+props);

		config = new CodecConfig();
		config.inputSamples = 160 * 2;

		props.put("inputSamples", config.inputSamples);

		return props;
	}

}
