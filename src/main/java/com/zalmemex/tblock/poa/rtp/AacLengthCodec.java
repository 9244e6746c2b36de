/*
 * Encodes and decodes a length prefix of 0xFF bytes, each adding 255, closed by one byte below 255
 * that holds the rest. writeLength fills the prefix backwards, ending just before end, and moves
 * offset to its start. readLength scans it forward from offset, sets end just past it, and returns
 * false if the buffer runs out first.
 */
package com.zalmemex.tblock.poa.rtp;

import com.zalmemex.tblock.android.util.Logger;

public class AacLengthCodec {
	public byte[] buffer;
	public int offset;

	public int size;
	public int end;
	public int length;

	public AacLengthCodec(byte[] buffer, int offset)
	{
		this.buffer = null;
		this.offset = 0;

		this.size = 0;
		this.end = 0;
		this.length = 0;

		this.buffer = buffer;
		this.offset = offset;
	}

	
	public void writeLength(int end, int length)
	{
		// Write length
		try
		{
			this.end = end;
			this.length = length;

			// Length 600: the last byte is 90 and length2 is 510, so two 0xFF bytes precede it;
			// offset moves back three and size becomes 603.
			int length2 = this.length - this.length % 0x000000ff;

			int offset2 = this.end - 1;
			buffer[offset2] = (byte) ((this.length % 0x000000ff) & 0xff);

			while(length2 > 0)
			{
				buffer[--offset2] = -1;
				length2 -= 0x000000ff;
			}

			offset = offset2;
			size = this.length + this.end - this.offset;
		}
		catch(Exception e)
		{
			if (Logger.isErrorEnabled())
				Logger.error("AAC", "error: " + e.getMessage(), e);
		}
	}

	
	public boolean readLength()
	{
		boolean ret = false;
		
		// Read length
		try
		{
			size = buffer.length - offset;
			length = 0;

			int i = offset;

			while(true)
			{
				int value = ((int)buffer[i]&0xff);
				i++;

				if(value != 0x000000ff)
				{
					length += value;
					break;
				}

				length += 0x000000ff;
			}

			end = i;
			ret = true;
		}
		catch(Exception e)
		{
			if (Logger.isErrorEnabled())
				Logger.error("AAC", "error: " + e.getMessage(), e);
		}
		
		return ret;
	}
}
