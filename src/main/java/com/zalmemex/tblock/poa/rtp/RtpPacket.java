/*
 * Holds one RTP packet in a byte array and converts between the fixed 12-byte header and the
 * public fields. writeHeader packs the fields into data, and parseHeader unpacks them from data
 * already filled with length bytes. clone gives a shallow copy that shares the same data array, or
 * null if cloning fails.
 */
package com.zalmemex.tblock.poa.rtp;

import com.zalmemex.tblock.android.util.Logger;

public class RtpPacket implements Cloneable{
	public byte[] data;
	
	public int version;
	public int padding;
	public int extension;
	public int csrcCount;
	public int marker;
	public int payloadType;
	public long sequenceNumber;
	public long timestamp;
	public int ssrc;
	public int headerLength;
	public int payloadOffset;
	public int payloadLength;

	public RtpPacket(int size) {
		data = null;
		
		version = 2;
		padding = 0;
		extension = 0;
		csrcCount = 0;

		marker = 1;
		payloadType = 0;
		sequenceNumber = 0;
		timestamp = 0;

		ssrc = 0;

		headerLength = 0;
		payloadOffset = 0;
		payloadLength = 0;
		
		data = new byte[size];
	}

	
	/**
	 * Returns the uppercase hex character for 0 to 15 and an empty string for any other value.
	 */
	public static String hexDigit(int a) {
		String s = "";

		if (a == 0) s = "0";
		else if (a == 1) s = "1";
		else if (a == 2) s = "2";
		else if (a == 3) s = "3";
		else if (a == 4) s = "4";
		else if (a == 5) s = "5";
		else if (a == 6) s = "6";
		else if (a == 7) s = "7";
		else if (a == 8) s = "8";
		else if (a == 9) s = "9";
		else if (a == 10) s = "A";
		else if (a == 11) s = "B";
		else if (a == 12) s = "C";
		else if (a == 13) s = "D";
		else if (a == 14) s = "E";
		else if (a == 15) s = "F";

		return s;
	}

		
	public void writeHeader() {
		data[0] = (byte) ( (version << 6) |
				(padding << 5) |
				(extension << 4) |
				(csrcCount) );
		
		// marker defaults to 1 in the constructor, so built packets set the marker bit unless the
		// caller clears it.
		data[1] = (byte) ( ((marker << 7) | 
				(payloadType)) & 0xff );
		
		// Only the low 16 bits of the sequence number and the low 32 bits of the timestamp reach
		// the header.
		data[2] = (byte) (sequenceNumber >>> 8);	// sequenceNumber is long
		data[3] = (byte) (sequenceNumber);
		
		data[4] = (byte) (timestamp >>> 24);
		data[5] = (byte) (timestamp >>> 16);
		data[6] = (byte) (timestamp >>> 8);
		data[7] = (byte) (timestamp);
		
		data[8] = (byte) (ssrc >>> 24);
		data[9] = (byte) (ssrc >>> 16);
		data[10] = (byte) (ssrc >>> 8);
		data[11] = (byte) (ssrc);
		
		headerLength = 12;
	}
	
	
	public boolean parseHeader(int length) {
		boolean ret = true;

		try {
			version = ((int)(data[0] & 0xC0) & 0xff) >> 6;
			// padding keeps the raw bit value, 32 when set and 0 otherwise; the extension flag and
			// CSRC count are not read.
			padding = ((int)(data[0] & 0xff) & 0x20);
			payloadType = (int) ((int) data[1] & 0xff & 0x7F);
			marker = (((int) data[1] & 0xff) & 0x80) >> 7;
			sequenceNumber = ((((int) data[2] & 0xff) << 8) | ((int) data[3] & 0xff)) & 0xffffffffL;
			timestamp = (((((int)data[4]&0xff) << 24) & 0xff000000) |
					((((int)data[5]&0xff) << 16) & 0x00ff0000) |
					((((int)data[6]&0xff) << 8) & 0x0000ff00) |
					(((int)data[7]&0xff) & 0x000000ff)) & 0xffffffffL;
			ssrc = (((int)data[8]&0xff) << 24) | (((int)data[9]&0xff) << 16) | (((int)data[10]&0xff) << 8) | ((int)data[11]&0xff);
			headerLength = 12;	// q-tag을 가정하지 않음...
			payloadOffset = headerLength;
			// Payload length assumes that no CSRC entries or header extension follow the 12 header
			// bytes.
			payloadLength = length - headerLength;
		}
		catch(Exception e) {
			if (Logger.isErrorEnabled())
				Logger.error("RTP", "error: " + e.getMessage(), e);

			ret = false;
		}

		return ret;
	}

	
	@Override
	public Object clone() {
		Object obj = null;
		try {
			obj = super.clone();
		} catch(Exception e) {
			Logger.error(this.getClass().getSimpleName(), "clone error", e);
		}
		return obj;
	}
 
}
