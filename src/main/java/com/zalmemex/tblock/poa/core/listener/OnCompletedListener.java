/*
 * Called with no arguments to signal completion.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnCompletedListener { 

	public void onCompleted();

}
