/*
 * Wraps a native AMR decoder. prepare loads the library once, then opens a decoder with no info
 * buffer, the sample rate from the props and one channel, and keeps the handle. decodeFrame copies
 * a frame's bytes and decodes them through that handle. release frees the handle, so prepare must
 * run before decodeFrame.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.MediaFrame;

import java.util.Map;

public class AMRDecoder extends AudioDecoder {

	static boolean libLoaded = false;

	public Map prepare(Map props) {
		decoderHandle = 0;
		int sampleRate = 0;
		int channelConfig = 0;

		sampleRate = (Integer)props.get("audioSampleRate");
		channelConfig = (Integer)props.get("channelConfig");
		// All three props must be Integer values; the audio type is stored in the inherited field.
		encodedAudioType = (Integer)props.get("encodedAudioType");

		if(Logger.isDebugEnabled())Logger.debug(getClass().getSimpleName(), "prepare:: sampleRate : "+sampleRate + " : ### channelConfig : "+channelConfig);

		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "prepare 2 : AMRDecoder.libLoaded=" + libLoaded);
		if (libLoaded == false) {
			System.loadLibrary("amr-decoder");
			libLoaded = true;
		}

		decoderHandle = prepareDecoder(null, 0, sampleRate, (byte)1);

		return null;
	}

	protected native int prepareDecoder(byte[] infoBuffer, long infobuflength, long sampleRate, byte channelCount);

	protected native int releaseDecoder(int decoderHandle);
	
	protected native byte[] decode(byte[] tmp, long length, int decoderHandle);

	
	public void release() {
		// A handle of 0 means nothing is prepared or it has already been released.
		if (decoderHandle != 0) {
			releaseDecoder(decoderHandle);
		}
		decoderHandle = 0;
	}

	@Override
	public byte[] decodeFrame(MediaFrame data) {
		// The copy runs from the frame's offset to the end of the backing array, not for the
		// frame's length. Example: with offset 0 in a 32-byte array, all 32 bytes are decoded.
		byte[] tmp = new byte[data.data.length - data.offset];
				
		
		System.arraycopy(data.data, data.offset, tmp, 0, tmp.length);
		
		return decode(tmp, data.data.length - data.offset, decoderHandle);

	}

}
