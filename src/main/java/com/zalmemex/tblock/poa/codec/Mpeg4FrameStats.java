/*
 * Plain data holder of thirteen public int fields, with no methods or logic of its own.
 */
package com.zalmemex.tblock.poa.codec;

public class Mpeg4FrameStats
{
	public int type;
	public int hlength;
	public int length;
	public int version;
	public int vol_flags;
	public int vop_flags;
	public int quant;
	public int mblks;
	public int kblks;
	public int ublks;
	public int sse_y;
	public int sse_u;
	public int sse_v;
}
