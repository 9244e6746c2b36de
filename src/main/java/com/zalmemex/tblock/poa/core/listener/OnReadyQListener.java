/*
 * Single callback, onReadyQ, that receives one integer argument.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnReadyQListener {
	
	public void onReadyQ(int no); 

}
