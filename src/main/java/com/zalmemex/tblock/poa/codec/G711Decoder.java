/*
 * Decodes G.711 packets to 16-bit mono PCM through a native library loaded once per process.
 * prepare chooses the decoding mode from the profile and creates and configures the native
 * decoder; decodeFrame decodes each packet on its own with no state carried between calls; release
 * frees the handle.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.util.Map;

/**
 * G711 Decoder
 * 
 */
public class G711Decoder extends AudioDecoder
{
	static boolean libraryLoaded = false;
	protected int decoderPtr;

	int pad = 0;
	/**
	 * 1001 when the profile is exactly "PCMA", 1002 for any other profile.
	 */
	int decodingMode = 0;

	protected native int initialize();
	protected native int uninitialize(int nDecPtr);
	protected native int configure(byte[] decoderSpecificInfo, int[] configParam, int configParamSize, int nDecPtr);
	protected native int decode(byte[] input, int offset, int inLength, byte[] out, int outMaxLength, int nDecPtr);
	protected native int getStreamInfo(int[] intBuffer, int size, int nDecPtr);

	@Override
    public byte[] decodeFrame(MediaFrame packet)
	{
		byte[] pcmData = null;

		int inLength = packet.length;

		// Two output bytes per input byte, since each 8-bit G.711 sample becomes a 16-bit PCM
		// sample; a fresh buffer each call, returned whole.
		byte[] outBuffer = new byte[packet.length * 2];
		int decodeLen = decode(packet.data, packet.offset, inLength, outBuffer, outBuffer.length, decoderPtr);

		// A negative native result means failure and yields null.
		if (decodeLen < 0)
		{
			return null;
        }
        else
		{
			pcmData = outBuffer;
		}

		return pcmData;
	}

	@Override
	public Map prepare(Map param)
	{
		if (!libraryLoaded)
		{
			System.loadLibrary("g711-decoder");
			libraryLoaded = true;
		}

		// audioSampleRate and encodedAudioType must both be Integer entries; the latter is unboxed
		// only and its value is kept nowhere.
		int audioSampleRate = (Integer) param.get("audioSampleRate");
		((Integer) param.get("encodedAudioType")).intValue();
		// profile must be a non-null String or equals throws; the match is case-sensitive.
		String profile = (String) param.get("profile");

		if(profile.equals("PCMA"))
		{
			this.decodingMode = 1001;
		}
		else
		{
			this.decodingMode = 1002;
		}

		if (Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "prepare : sampleRate="+audioSampleRate+": decodingMode="+decodingMode + " profile : " + profile);

		//initialize
		decoderPtr = initialize();
		if (Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "decoderPtr="+decoderPtr);

		// -1 from initialize means failure and throws E0030.
		if (decoderPtr == -1)
		{
			throw new CodecException(new ErrorObject("E0030", "G711Decoder initialize failed."));
		}

		//configure
		int configParam[] = new int[5];
		// Mono, 16 bits per sample, at the requested rate.
		configParam[0] = decodingMode; 	// decoding mode
		configParam[1] = 0;				// reserved
		configParam[2] = audioSampleRate;		// sample rate
		configParam[3] = 1;				// 1:monaural, 2:stereo
		configParam[4] = 16;			// bit per sample

		if (Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "configure");
		int result = configure(null, configParam, configParam.length, decoderPtr);

		if(result < 0)
		{
			throw new CodecException(new ErrorObject("E0030", "G711Decoder configure failed. result="+result));
		}
		if (Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "configure : result="+result);

		// Callers get null here rather than the param map.
		return null;
	}

	@Override
	public void release()
	{
		if (Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "release");

		// Handle is zeroed so a repeated release does not free it twice.
		if(decoderPtr != 0)
			uninitialize(decoderPtr);
		decoderPtr = 0;
	}
}
