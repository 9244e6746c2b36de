/*
 * Mutable holder for one media buffer slice: data with an offset and length, a numeric type tag, a
 * timestamp and a free-form context, such as a chunk offset or a capture time. toString prints
 * only the numeric fields, not data or context.
 */
package com.zalmemex.tblock.poa.core;

public class MediaFrame
{
	public byte[] data;
	public int offset;
	public int length;
	public Object context;	
	
	public int dataType;
	public long timeStamp;
	
	public MediaFrame(byte[] data, int offset, int bufferLen, int type, long timeStamp, Object context)
	{
		this.data = data;
		this.offset = offset;
		this.length = bufferLen;
		this.dataType = type;
		this.timeStamp = timeStamp;
		this.context = context;		
	}
	
	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("offset="+offset).append("\r\n");
		buf.append("bufferLen="+length).append("\r\n");
		buf.append("timeStamp="+timeStamp).append("\r\n");
		buf.append("dataType="+dataType).append("\r\n");
		return buf.toString();
	}
}
