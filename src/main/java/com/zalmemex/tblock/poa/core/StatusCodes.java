/*
 * Ten int status constants named after their own values, 1 to 9 and 99, declared out of order;
 * unlike the other code classes, this one has no holder.
 */
package com.zalmemex.tblock.poa.core;

public class StatusCodes {
	public static final int STATUS_5 = 5;
	public static final int STATUS_9 = 9;
	public static final int STATUS_3 = 3;
	public static final int STATUS_2 = 2;
	public static final int STATUS_99 = 99;
	public static final int STATUS_7 = 7;
	public static final int STATUS_4 = 4;
	public static final int STATUS_1 = 1;
	public static final int STATUS_8 = 8;
	public static final int STATUS_6 = 6;
}
