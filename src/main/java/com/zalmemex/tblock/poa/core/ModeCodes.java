/*
 * Five int constants, MODE_0 to MODE_4, valued 0 to 4; an instance keeps only its Codes holder.
 */
package com.zalmemex.tblock.poa.core;

public class ModeCodes {
	final Codes holder;
	public static final int MODE_0 = 0;
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;
	public static final int MODE_3 = 3;
	public static final int MODE_4 = 4;
	
	public ModeCodes(Codes holder){
		this.holder = holder;
	}
}
