/*
 * Concrete MP3 encoder that the AudioEncoder wrapper uses through prepare, encode2 and release,
 * backed by a native library loaded once per process. prepare builds a CodecConfig from the map,
 * creates and configures the native encoder and stores the output size it reports; encode2 appends
 * each PCM frame to inBuffer, encodes, trims the buffer and returns a copy of the encoded bytes.
 */
package com.zalmemex.tblock.poa.codec;

import android.media.AudioFormat;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.util.Map;

public class CFMP3Enc extends AudioEncoder
{
    static boolean libraryLoaded = false;

    /**
     * Append buffer for PCM; inLength plus each incoming frame's length must stay within 11520
     * bytes.
     */
    byte[] inBuffer = new byte[11520];
    byte[] outBuffer = new byte[11520];
    int inLength = 0;

    public CFMP3Enc(boolean delegated)
    {
        this.delegated = delegated;
    }

    // Native methods
    protected native int initialize();

    protected native int uninitialize(int handle);

    protected native int configure(int[] intBuffer, int size, int handle);

    protected native int getEncoderConfiguration(int[] intBuffer, int size,
            int handle);

    protected native int getDecoderConfiguration(byte[] byteBuffer, int size,
            int handle);

    protected native int encode(byte[] inBuffer, int inLength,
            byte[] outAudioBuffer, int outAudioBufferMaxLength, int handle);

    /**
     * Returns null when the native encode fails, leaving the appended PCM buffered for the next
     * call. On success config.maxOutputBytes bytes are dropped from the front: with 640 bytes
     * buffered and maxOutputBytes 320, the last 320 move to offset 0 and inLength becomes 320.
     * inLength must be at least maxOutputBytes at that point, or the shift throws.
     */
    @Override
    public EncodedOutput encode2(byte[] pcmAudio)
    {

        System.arraycopy(pcmAudio, 0, inBuffer, inLength, pcmAudio.length);
        inLength += pcmAudio.length;

        int outLength = encode(inBuffer, inLength, outBuffer, outBuffer.length,
                handle);

        // encoding fail
        if (outLength < 0)
        {
            return null;
        }

        System.arraycopy(inBuffer, (int) config.maxOutputBytes, inBuffer, 0,
                inLength - (int) config.maxOutputBytes);
        inLength = inLength - (int) config.maxOutputBytes;

        // A fresh array of exactly outLength bytes, so the caller keeps valid data while outBuffer
        // is reused on the next call.
        byte[] encodedData = new byte[outLength];

        System.arraycopy(outBuffer, 0, encodedData, 0, outLength);


        EncodedOutput eo = new EncodedOutput(this);
        eo.data = encodedData;
        eo.length = outLength;

        return eo;
    }

    @Override
    public Map prepare(Map param)
    {

        if (libraryLoaded == false)
        {
            System.loadLibrary("CFMP3Enc");
            libraryLoaded = true;
        }

        Logger.debug(this.getClass().getSimpleName(), "CFMP3Enc prepare start");
        // Both entries must be Integer; a missing key fails on unboxing.
        int audioSampleRate = (Integer) param.get("audioSampleRate");
        int channels = (Integer) param.get("channelConfig");
        // Default 16384 unless the map holds a bitrate entry.
        int bitrate = 128 * 128;

        if (null != param.get("bitrate"))
        {
            bitrate = (Integer) param.get("bitrate");
        }

        this.config = new CodecConfig();
        this.config.sampleRate = audioSampleRate;

        // Any channelConfig other than the Android stereo or mono input constants leaves channels
        // at the CodecConfig default.
        if (AudioFormat.CHANNEL_IN_STEREO == channels)
        {
            this.config.channels = 2;
        }
        else if (AudioFormat.CHANNEL_IN_MONO == channels)
        {
            this.config.channels = 1;
        }

        this.handle = initialize();

        if (this.handle == -1)
        {
            throw new CodecException(new ErrorObject("E0023",
                    "mp3 encoder init error 2"));
        }

        // These log the fresh CodecConfig before configure has run, so maxOutputBytes is not yet
        // the encoder's value.
        if (Logger.isDebugEnabled())
        {
            Logger.debug(this.getClass().getSimpleName(),
                    "config.inputSamples : " + this.config.inputSamples);
        }
        if (Logger.isDebugEnabled())
        {
            Logger.debug(this.getClass().getSimpleName(),
                    "config.maxOutputBytes : " + this.config.maxOutputBytes);
        }

        // Layout passed to configure: [2] sample rate, [3] channels, [4] 16 bits per sample, [5]
        // bitrate, with [0] and [1] zero.
        int[] intParam = new int[6];
        intParam[0] = 0;
        intParam[1] = 0;
        intParam[2] = (int) this.config.sampleRate;
        intParam[3] = this.config.channels;
        intParam[4] = 16;
        intParam[5] = bitrate;

        if (configure(intParam, intParam.length, this.handle) < 0)
        {
            throw new CodecException(new ErrorObject("E0023",
                    "mp3 encoder configure error 2"));
        }

        // for get stream information.
        int[] encParam = new int[10];
        getEncoderConfiguration(encParam, encParam.length, this.handle);

        // The wrapper gets inputSamples as a Long 320 in the map, while maxOutputBytes comes from
        // slot 3 of the native encoder configuration.
        param.put("inputSamples", (long) 320);
        this.config.maxOutputBytes = encParam[3];

        Logger.debug(this.getClass().getSimpleName(),
                "CFMP3Enc prepare config.maxOutputBytes : "
                        + this.config.maxOutputBytes + " param : "
                        + param.get("inputSamples"));

        return param;
    }

    /**
     * Frees the native handle once and drops any PCM still buffered.
     */
    @Override
    public void release()
    {
        if (this.handle != 0)
            uninitialize(this.handle);

        this.handle = 0;

        inLength = 0;
    }

}
