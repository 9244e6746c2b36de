package com.zalmemex.tblock.poa.core;

import android.util.Base64;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;

import java.nio.ByteBuffer;

/**
 * @class public class AudioInfo
 * @brief Audio information related to codec information
 */
public class AudioInfo
{
    public int codec = 0;
    public int channels = 0;
    public int sampleRate = 0;
    public int bitPerSample = 0;
    public byte[] codecInfo = null; /**< default codec information is null */
    public int codecInfoLen = 0; /**< default codec information length is 0 */

    /**
     * @fn changeSDPCodecInfoToCCFTCodecInfo(String aci)
     * @param aci - audio codec information to change
     * @return byte[] codecInfo
     * @brief change audio codec information to CCFT one
     */
    public static byte[] changeSDPCodecInfoToCCFTCodecInfo(String aci)
    {
        byte[] codecInfo = null;
        Logger.debug("AudioInfo", "audioCodecInfo : " + aci);
        if (aci != null)
        {
            // aci is a hex string. A null aci yields a null result.
            byte[] srcCodecInfo = Util.hexStrToByteArray(aci);

            // 4-byte header followed by the codec info
            ByteBuffer bb = ByteBuffer.allocate(srcCodecInfo.length + 4);
            bb.put((byte) 1);
            bb.put((byte) (0x00));
            bb.put((byte) srcCodecInfo.length); // audio_codec_length(1byte)
            bb.put((byte) (0x00)); // audio_codec_length(2byte)
            bb.put(srcCodecInfo);
            codecInfo = bb.array();
        }
        return codecInfo;
    }

    /**
     * @fn toString()
     * @return String
     * @brief convert audio information to string
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("codec : ");
        sb.append(codec);
        sb.append(" channels : ");
        sb.append(channels);
        sb.append(" sampleRate : ");
        sb.append(sampleRate);
        sb.append(" bitPerSample : ");
        sb.append(bitPerSample);
        sb.append(" codecInfoLen : ");
        sb.append(codecInfoLen);
        sb.append(" codecInfo : ");
        if (codecInfo != null)
            sb.append(new String(Base64.encodeToString(codecInfo, 0)));
        return sb.toString();
    }
}
