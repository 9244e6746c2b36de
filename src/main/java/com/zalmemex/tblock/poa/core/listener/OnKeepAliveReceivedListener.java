/*
 * Notified of a keep-alive, given the user's id and name.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnKeepAliveReceivedListener {
	
	public void onKeepAliveReceived(String userId, String userName);

}
