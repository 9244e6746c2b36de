/*
 * Called with no arguments to signal a pause.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnPausedListener { 

	public void onPaused();

}
