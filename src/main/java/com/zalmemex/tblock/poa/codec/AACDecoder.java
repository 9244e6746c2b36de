/*
 * Sets up a native AAC-LC decoder from the sample rate and channel setting in the props, then
 * decodes one frame at a time through the native handle that prepare stores. The native library is
 * loaded once for the process. prepare packs the two bytes of decoder specific info and passes
 * them to prepareDecoder. decodeFrame copies each frame's slice and decodes it. prepare must run
 * before decodeFrame, and release frees the handle.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.MediaFrame;

import java.util.Map;

public class AACDecoder extends AudioDecoder {

	static boolean libLoaded = false;

	public Map prepare(Map props) {
		
		int sampleRate = 0;
		int channelConfig = 0;
		// Both props must hold Integer values; if a key is missing, unboxing the null throws a
		// NullPointerException.
		sampleRate = (Integer)props.get("audioSampleRate");
		channelConfig = (Integer)props.get("channelConfig");
		
		if (libLoaded == false) {
			System.loadLibrary("aac-decoder");
			libLoaded = true;
		}
		
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), //$NON-NLS-1$
				"prepare : channelConfig=" + channelConfig //$NON-NLS-1$
				+ ": sampleRate=" + sampleRate); //$NON-NLS-1$
		
		byte[] decSpecificInfo = new byte[2];
		int channel = 0;
		
		int objectType = 2; // LC
		int freqIndex = 0;
		
		// Channel setting 12 gives 2 channels and 4 gives 1; any other value leaves channel at 0.
		if (12 == channelConfig) {
			channel = 2;
		} else if (4 == channelConfig) {
			channel = 1;
		}
		
		int[] sampleRateTable = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
		
		// an unknown sample rate leaves the index just past the end of the table
		freqIndex = sampleRateTable.length;
		// Example: 44100 matches at index 4, so freqIndex becomes 4.
		for(int i=0;i<sampleRateTable.length;i++){
			if(sampleRateTable[i] == sampleRate){
				freqIndex = i;
				break;
			}
		}
		
		// two bytes of decoder specific info: object type, frequency index, channel count
		decSpecificInfo[0] = (byte) (objectType << 3);
		
		// The two bytes hold 5 bits of object type, 4 bits of frequency index split across both
		// bytes, and 4 bits of channel count. Example: type 2, index 4 and 2 channels give
		// 0x10|0x02 = 0x12, then (0<<7)|(2<<3) = 0x10.
		decSpecificInfo[0] |= (byte) ((freqIndex & 0xe) >> 1);
		
		decSpecificInfo[1] = (byte) ((freqIndex & 1) << 7);
		
		decSpecificInfo[1] |= channel << 3;
		
		decoderHandle = prepareDecoder(decSpecificInfo, 2, sampleRate, (byte) channel);
		
		// Unlike the encoders, prepare returns null rather than the props map.
		return null;
	}

	

	@Override
	public byte[] decodeFrame(MediaFrame data) {
		// The copy starts the frame at index 0 and makes it exactly data.length bytes long, which
		// is the length the native decode is given.
		byte[] tmp = new byte[data.length];
		
		System.arraycopy(data.data, data.offset, tmp, 0, data.length);
		
		return decode(tmp, data.length, decoderHandle);
	}
	
	protected native byte[] decode(byte[] in, long length, int decoderHandle);

	protected native int prepareDecoder(byte[] infoBuffer, long infobuflength, long sampleRate, byte channelCount);

	protected native int releaseDecoder(int decoderHandle);
	
	public void release() {
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "release");
		// A handle of 0 means nothing is prepared. Resetting it afterwards makes a second release
		// do nothing.
		if (decoderHandle != 0) {
			releaseDecoder(decoderHandle);
		}
		decoderHandle = 0;
	}
}
