/*
 * Four int constants, LEVEL_0 to LEVEL_3, valued 0 to 3; an instance keeps only its Codes holder.
 */
package com.zalmemex.tblock.poa.core;

public class LevelCodes {
	final Codes holder;
	public static final int LEVEL_0 = 0;
	public static final int LEVEL_1 = 1;
	public static final int LEVEL_2 = 2;
	public static final int LEVEL_3 = 3;
	
	public LevelCodes(Codes holder){
		this.holder = holder;
	}
}
