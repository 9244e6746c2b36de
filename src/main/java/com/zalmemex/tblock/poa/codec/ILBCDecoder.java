package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.MediaFrame;

import java.util.Map;

/**
 * iLBC decoder (8 kHz, 20 ms mode) backed by the native ilbc-decoder library, which prepare()
 * loads once per class. Each 38-byte frame gives 320 bytes of PCM.
 */
public class ILBCDecoder extends AudioDecoder {

	static boolean libLoaded = false;

	public ILBCDecoder() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "ILBCDecoder");
		}
	}

	protected native int prepareDecoder(byte[] info, long infoLength, long sampleRate, byte channels);

	protected native int releaseDecoder(int handle);

	protected native int decode(byte[] data, int offset, int size, byte[] pcmSample, int pcmSize, int instance);

	@Override
	public Map prepare(Map param) {
		decoderHandle = 0;
		int sampleRate = (Integer) param.get("audioSampleRate");
		encodedAudioType = (Integer) param.get("encodedAudioType");

		if (libLoaded == false) {
			System.loadLibrary("ilbc-decoder");
			libLoaded = true;
		}
		decoderHandle = prepareDecoder(null, 0, sampleRate, (byte) 1);
		return null;
	}

	@Override
	public void release() {
		if (decoderHandle != 0) {
			releaseDecoder(decoderHandle);
		}
		decoderHandle = 0;
	}

	@Override
	public byte[] decodeFrame(MediaFrame frame) {
		byte[] decodedBuffer = new byte[320];
		int length = decode(frame.data, frame.offset, frame.length, decodedBuffer, decodedBuffer.length, decoderHandle);
		// A frame the decoder rejects gives no PCM.
		return length > 0 ? decodedBuffer : null;
	}
}
