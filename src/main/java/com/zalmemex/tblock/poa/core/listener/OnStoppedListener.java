/*
 * Called with no arguments to signal a stop.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnStoppedListener { 

	public void onStopped();

}
