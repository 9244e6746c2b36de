/*
 * Holds one RTCP packet in a byte array. parse reads the common header from data that the caller
 * has already filled, and returns the packet type or PT_NONE on error. build writes an APP or RR
 * header into data after setPacketType.
 */
package com.zalmemex.tblock.poa.rtp;

import com.zalmemex.tblock.android.util.Logger;

public class RtcpPacket {
	public static final int PT_NONE = -1;
	public static final int PT_SR = 200;
	public static final int PT_RR = 201;
	public static final int PT_SDES = 202;
	public static final int PT_BYE = 203;
	public static final int PT_APP = 204;

	public byte[] data;

	public int version;
	public int padding;
	public int reportCount;
	private int packetType;
	public long timestamp;
	public int ssrc;
	public int packetLength;
	public int payloadOffset;
	public int payloadLength;
	public int lengthField;

	public RtcpPacket(int size) {
		packetType = PT_NONE;
		data = null;
		
		version = 2;
		padding = 0;
		reportCount = 0;

		timestamp = 0;

		ssrc = 0;

		packetLength = 0;
		payloadOffset = 0;
		payloadLength = 0;
		
		data = new byte[size];
	}


	public int parse() {
		int ret;

		try {
			version = ((int)(data[0] & 0xC0) & 0xff) >> 6;
			packetType = (int) ((int) data[1] & 0xff);
			lengthField = ((int) data[2] << 8) | ((int) data[3] & 0xff);
			ssrc = (((int)data[4]&0xff) << 24) | (((int)data[5]&0xff) << 16) | (((int)data[6]&0xff) << 8) | ((int)data[7]&0xff);
			packetLength = 12;	// q-tag을 가정하지 않음...
			payloadOffset = packetLength;
			// The payload is taken as everything after a fixed 12-byte header; lengthField is read
			// but not used here.
			payloadLength = data.length - packetLength;

			ret = packetType;
		}
		catch(Exception e) {
			if (Logger.isErrorEnabled())
				Logger.error("RTCP", "error: " + e.getMessage(), e);

			ret = PT_NONE;
		}

		return ret;
	}
	
	
	public void setPacketType(int type) {
		packetType = type;
	}

	
	public boolean build() {
		boolean ret = false;

		// A packet type must be set first; any type other than APP or RR writes nothing yet still
		// returns true.
		if (packetType != PT_NONE) {
			// build header
			if (packetType == PT_APP) {
				// RTCP length counts 32-bit words minus one, so 2 means 12 bytes: the eight header
				// and SSRC bytes plus four zero bytes. data must hold at least 12 bytes or this
				// throws.
				lengthField = 2;
				data[0] = (byte) ( (version << 6) |
						(padding << 5) |
						reportCount );
				
				data[1] = (byte) (packetType);
				
				data[2] = (byte) (lengthField >>> 8);
				data[3] = (byte) (lengthField);
				
				data[4] = (byte) (ssrc >>> 24);
				data[5] = (byte) (ssrc >>> 16);
				data[6] = (byte) (ssrc >>> 8);
				data[7] = (byte) (ssrc);
				
				data[8] = (byte) 0;
				data[9] = (byte) 0;
				data[10] = (byte) 0;
				data[11] = (byte) 0;

				packetLength = 12;
			}
			else if (packetType == PT_RR) {
				// Length 1 means 8 bytes, the header and SSRC only, with no report blocks.
				lengthField = 1;
				data[0] = (byte) ( (version << 6) |
						(padding << 5) |
						reportCount );

				data[1] = (byte) (packetType);

				data[2] = (byte) (lengthField >>> 8);
				data[3] = (byte) (lengthField);

				data[4] = (byte) (ssrc >>> 24);
				data[5] = (byte) (ssrc >>> 16);
				data[6] = (byte) (ssrc >>> 8);
				data[7] = (byte) (ssrc);

				packetLength = 8;
			}

			ret = true;
		}

		return ret;
	}

}
