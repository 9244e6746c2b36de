/*
 * Holds the settings passed to the native encoders. The constructor sets defaults, and callers set
 * sampleRate and channels before the native open. inputSamples and maxOutputBytes are read back
 * afterwards, by AACEncoder in particular.
 */
package com.zalmemex.tblock.poa.codec;

/**
 * Configuration passed to and filled in by the native audio encoders.
 */
public class CodecConfig {

	public long bufferSize;
	public long inputSamples;
	public long maxOutputBytes;
	public long sampleRate;
	public int channels;

	public static final int MODE_ENCODE = 0x1;
	public static final int MODE_DECODE = 0x2;
	public static final int MODE_STREAM = 0x3;
	public static final int MODE_FRAME = 0x4;

	public int profile;

	public int bitrateMode;

	public int reserved;

	public int frameCount;

	public int quality; 
	public int pcmFormat;

	public int flags;
	public int version;

	public boolean headerIncluded; 

	public CodecConfig() {
		profile = 2;
		bitrateMode = 0;
		reserved = 0;
		frameCount = 0;
		// 16 * 1024 = 16384.
		bufferSize = 16 * 1024;
		quality = 0;
		pcmFormat = 0;
		flags = 0;
		version = 1;
	}
}
