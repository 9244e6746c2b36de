/*
 * Decodes a byte stream through a native MP3 decoder library, keeping input the decoder has not
 * consumed so it carries over to the next call. prepare loads the library once per process,
 * creates and configures the native decoder and allocates the PCM buffer; decodeFrame appends each
 * packet, decodes, keeps the unconsumed tail and returns as many PCM bytes as the stream info
 * reports; release frees the handle.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.nio.ByteBuffer;
import java.util.Map;

public class CFMP3Dec extends AudioDecoder
{

    static boolean libraryLoaded = false;

    byte[] pcmBuffer2 = null;

    /**
     * Unconsumed input; inLength plus the next packet's length must stay within 10240 bytes or the
     * append throws.
     */
    byte[] inBuffer = new byte[1024 * 10];
    int[] streamInfo = new int[10];
    int inLength = 0;
    int consumed = 0;

	@Override
	public byte[] decodeFrame(MediaFrame packet)
	{
		byte[] pcmData = null;
		System.arraycopy(packet.data, packet.offset, inBuffer, inLength, packet.length);
		inLength += packet.length;

		// The native call returns the number of input bytes it consumed, or a negative value on
		// failure.
		consumed = decode(inBuffer, inLength, pcmBuffer2, pcmBuffer2.length,
				decoderHandle);
		// On failure the buffered bytes are discarded, so later packets start from an empty buffer.
		if (consumed < 0)
		{
			inLength = 0;
			return null;
		}

		// Shifts the unconsumed tail to the front: with 300 bytes buffered and 200 consumed, the
		// last 100 move to offset 0 and inLength becomes 100.
		System.arraycopy(inBuffer, consumed, inBuffer, 0, inLength - consumed);
		inLength -= consumed;

		// streamInfo[2] is read after every decode as the PCM byte count this call produced, and
		// must not exceed the 11520-byte pcmBuffer2.
		getStreamInfo(streamInfo, streamInfo.length, decoderHandle);

		pcmData = new byte[streamInfo[2]];
		System.arraycopy(pcmBuffer2, 0, pcmData, 0, streamInfo[2]);
		return pcmData;
	}

    // Native methods
    protected native int initialize();

    protected native int uninitialize(int handle);

    protected native int configure(byte[] decoderSpecificInfo, int[] intParam,
            int decoderSpecificInfoSize, int handle);

    protected native int getStreamInfo(int[] intBuffer, int size, int handle);

    protected native int decode(byte[] inBuffer, int inLength,
            byte[] outAudioBuffer, int outAudioBufferMaxLength, int handle);
    
    protected native int decode_with_bytebuffer(ByteBuffer inBuffer, int offset, int inLength,
    		ByteBuffer outAudioBuffer, int outAudioBufferMaxLength, int handle);

	@Override
	public Map prepare(Map param)
	{
		if (libraryLoaded == false)
		{
			System.loadLibrary("CFMP3Dec");
			libraryLoaded = true;
		}

		Logger.debug(this.getClass().getSimpleName(), "CFMP3Dec prepare : ");

		decoderHandle = initialize();
		if (decoderHandle == -1) throw new CodecException(new ErrorObject("E0023", "mp3 decoder init error 2"));

		int[] intParam = new int[1];
		// Configured with no decoder-specific info and a single zeroed int; a negative result
		// throws E0023.
		if (configure(null, intParam, 1, decoderHandle) < 0) throw new CodecException(new ErrorObject("E0023", "mp3 decoder configure error 2"));

		// for get stream information.
		getStreamInfo(streamInfo, streamInfo.length, decoderHandle);

		inLength = 0;

		pcmBuffer2 = new byte[11520];

		Logger.debug(this.getClass().getSimpleName(), "CFMP3Dec prepare end streamInfo[2] : "
				+ streamInfo[2]);

		return param;
	}

	@Override
	public void release()
	{
		// Handle is zeroed so a repeated release does not free it twice.
		if (this.decoderHandle != 0) uninitialize(this.decoderHandle);

		this.decoderHandle = 0;
	}
}
