/*
 * Converts an SDP sprop-parameter-sets string, which holds comma-separated Base64 H.264 parameter
 * sets, into a length-prefixed byte block. The class also holds decoded video stream parameters
 * and prints them as a string. The static converter does not read the instance fields.
 */
package com.zalmemex.tblock.poa.core;

import android.util.Base64;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;

import java.nio.ByteBuffer;

public class VideoInfo
{
	public int codec = 0;
	public int width = 0;
	public int height = 0;
	public int clockRate = 0;
	public int codecInfoLen = 0;
	
	public byte[] codecInfo = null;
	
	/**
	 * The output is a leading 2 and 0, then each set as a one-byte length, a zero byte and its
	 * bytes; a 20-byte SPS and a 4-byte PPS give 4 + 2 + 20 + 4 = 30 bytes. Lengths above 255 keep
	 * only their low 8 bits. The result is null for null input, for "," and for three or more
	 * comma parts.
	 */
	public static byte[] changeSDPCodecInfoToCCFTCodecInfo(String spropParameterSets)
	{
		ByteBuffer result = null;
		byte[] ppsData = new byte[4];
		//PPS NAL SIGNITURE 
		ppsData[3] = 0x01;
		byte[] ssData;
		int i = 0;
		Logger.debug("VideoInfo","spropParameterSets : " + spropParameterSets);
		if(spropParameterSets == null || spropParameterSets.equals(",")) return null;
		
		String[] data = spropParameterSets.split(",");
		
		if(data.length >= 0)
		{
			if(data.length == 2)
			{
				ssData = Util.decodeBase64(data[0].getBytes());
				ppsData = Util.decodeBase64(data[1].getBytes());
				// SPS + PPS length(integer) + SPS + PPS
				result = ByteBuffer.allocate(4 + 2 + ssData.length + ppsData.length);
				result.put((byte)2);
				result.put((byte)0);
				result.put((byte)ssData.length);
				result.put((byte)0);
				result.put(ssData);
				result.put((byte)ppsData.length);
				result.put((byte)0);
				result.put(ppsData);
			}
			else if(data.length == 1)
			{
				ssData = Util.decodeBase64(data[0].getBytes());
				boolean ppsFound = false;
				
				// SPS + PPS 를 분리하는 작업
				for(i = ssData.length - 1; i >= 0; i--)
				{
					if(ssData[i] == 0x68)
					{
						ppsFound = true;
						break;
					}
				}
				
				if(ppsFound)
				{
					ppsData = new byte[ssData.length - i];
					System.arraycopy(ssData, i, ppsData, 0, ppsData.length);
					result = ByteBuffer.allocate(4 + 2 + ssData.length + ppsData.length);
					result.put((byte)2);
					result.put((byte)0);
					result.put((byte)ssData.length);
					result.put((byte)0);
					result.put(ssData);
					result.put((byte)ppsData.length);
					result.put((byte)0);
					result.put(ppsData);
				}
				else
				{
					// With no PPS found, only the blob is written, but the leading count byte is
					// still 2.
					result = ByteBuffer.allocate(4 + ssData.length);
					result.put((byte)2);
					result.put((byte)0);
					result.put((byte)ssData.length);
					result.put((byte)0);
					result.put(ssData);
				}
			}
			if(result != null) return result.array();
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("codec : ");
		buffer.append(codec);
		buffer.append(" width : ");
		buffer.append(width);
		buffer.append(" height : ");
		buffer.append(height);
		buffer.append(" clockRate : ");
		buffer.append(clockRate);
		buffer.append(" codecInfoLen : ");
		buffer.append(codecInfoLen);
		buffer.append(" codecInfo : ");
		if(codecInfo != null)
		{
			buffer.append(new String(Base64.encodeToString(codecInfo, Base64.DEFAULT)));
		}
		
		return buffer.toString();
	}
}
