/*
 * Receives buffering progress as an integer percent from the callback handler.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnBufferingUpdatedListener {
	
	public void onBufferingUpdate(int percent);

}
