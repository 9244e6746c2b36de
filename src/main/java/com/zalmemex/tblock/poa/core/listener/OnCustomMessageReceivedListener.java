/*
 * Receives a command byte, a payload and its length; absent fields arrive as 0, null and 0.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnCustomMessageReceivedListener { 
	
	public void onCustomMessageReceived(byte commandCode, byte[] customMessage, int customMessageLength);

}
