/*
 * Receives an error as a code string and a message string.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnErrorListener {
	
	public void onError(String errorCode, String errorMessage);

}
