/*
 * Wraps a native AAC encoder for use by the encoding pipeline. prepare loads the library once and
 * builds a CodecConfig from the sample rate and channel setting. It then opens the encoder,
 * applies the configuration and returns inputSamples in the props so the caller knows how much PCM
 * to feed. Each encode2 call encodes one raw buffer into a new array sized from
 * config.maxOutputBytes and reports the native result as the length. The native open, configure,
 * encode and close calls take no handle argument.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.util.Map;

public class AACEncoder extends AudioEncoder {

	static boolean libLoaded = false;

	private native int audioEncOpen(CodecConfig config);

	private native int audioEncSetConfiguration(CodecConfig config);

	private native int audioEncEncode(byte[] data_inaudio, int data_inaudio_len,
			byte[] data_outaudio, int data_outaudio_len);

	private native int audioEncClose();

	public AACEncoder(boolean delegated) {
		this.delegated = delegated;
	}

	@Override
	public EncodedOutput encode2(byte[] rawData) {
		// config is only created in prepare, so encode2 before prepare fails here with a
		// NullPointerException.
		byte[] originalData = new byte[(int) config.maxOutputBytes];
		System.currentTimeMillis();
		// The array can be longer than the encoded data; only the returned length counts as
		// output.
		int length = audioEncEncode(rawData, rawData.length,
				originalData, (int) config.maxOutputBytes & 0xFFFFFFFF);

		EncodedOutput ret = new EncodedOutput(this);
		ret.data = originalData;
		ret.length = length;
		return ret;
	}

	public void release() {
		audioEncClose();
	}

	@Override
	public Map prepare(Map props) {

		int sampleRate = 0;
		int channelConfig = 0;

		if (libLoaded == false) {
			System.loadLibrary("aac-encoder");
			libLoaded = true;
		}

		sampleRate = (Integer) props.get("audioSampleRate");
		channelConfig = (Integer) props.get("channelConfig");

		config = new CodecConfig();

		config.sampleRate = sampleRate;

		// Any value other than 12 or 16 leaves channels at 0 from the new CodecConfig.
		if (12 == channelConfig) { // Android channel mask values
			config.channels = 2;
		} else if (16 == channelConfig) {
			config.channels = 1;
		}

		// Either native step can fail. A nonzero code from open or from set-configuration throws
		// CodecException E0023, and the message text tells the two apart.
		int retCode = audioEncOpen(config);

		if (retCode != 0) {
			throw new CodecException(new ErrorObject("E0023",
					"aac encoder init error"));
		}

		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),
					"config.inputSamples : " + config.inputSamples);
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),
					"config.maxOutputBytes : " + config.maxOutputBytes);

		retCode = audioEncSetConfiguration(config);

		if (retCode != 0) {
			throw new CodecException(new ErrorObject("E0023",
					"aac encoder init error 2"));
		}

		// The value stored is inputSamples as it stands after set-configuration. The same props
		// map is returned to the caller.
		props.put("inputSamples", config.inputSamples);
		

		return props;
	}

}
