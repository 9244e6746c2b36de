package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.android.util.Logger;

/**
 * @class public class Amp
 * @brief Volume level computation module
 */
public class Amp
{
    /**
     * Static, so the native library is loaded once per process. initialize() still runs on every
     * loadLibrary() call.
     */
    static boolean loaded = false; /**< check if amp library loaded*/

    /**
     * @fn computeVolumeLevel(byte[] buf, boolean isMute)
     * @param buf - audio buffer to compute the volume
     * @param isMute - mute or not, mute if true, otherwise false
     * @return double level - volume level
     * @brief compute volume level from audio buffer
     */
    public double computeVolumeLevel(byte[] buf, boolean isMute)
    {
        int bufLen = 0;
        if (buf != null)
            bufLen = buf.length;
        // A null buffer is passed with length 0. The native level is computed even when muted, and
        // the mute result is then forced to 0.0.
        double level = getVolumeLevel(buf, bufLen, isMute ? 1 : 0);
        if (isMute)
        {
            level = 0.0;
        }
        else
        {
            if (Logger.isDebugEnabled())
                Logger.debug("AudioCapturer", "level=" + level);
        }
        return level;
    }

    /**
     * @fn loadLibrary()
     * @return void
     * @brief load amp library and initialize it 
     */
    public void loadLibrary()
    {
        if (!loaded)
        {
            System.loadLibrary("amp");
            loaded = true;
        }
        initialize();
    }

    /**
     * @fn amplifyBuffer(byte[] buf, int gain)
     * @param buf - audio buffer to amplify
     * @param gain - gain value the audio to be amplified
     * @return byte[] buf - amplified audio buffer
     * @brief amplify the audio buffer with the gain value
     */
    public byte[] amplifyBuffer(byte[] buf, int gain)
    {
        // Amplifies in place and returns the same array. buf must not be null, since its length is
        // read here.
        amplify(buf, buf.length, gain);
        return buf;
    }

    /**
     * @fn private native int initialize()
     * @return int
     * @brief JNI method from native lib
     */
    private native int initialize();

    /**
     * @fn private native double getVolumeLevel(byte[] buf, int size, int isMute)
     * @param buf - audio buffer
     * @param size - length of the audio buffer
     * @param isMute - audio has mute or not, mute when value set 1, otherwise 0
     * @return double
     * @brief JNI method from native lib
     */
    private native double getVolumeLevel(byte[] buf, int size, int isMute);

    /**
     * @fn private native int amplify(byte[] buf, int size, int gain)
     * @param buf - Audio buffer to amplify
     * @param size - Length of the audio buffer
     * @param gain - gain value the audio buffer to be amplified
     * @return int
     * @brief JNI method from native lib
     */
    private native int amplify(byte[] buf, int size, int gain);
}
