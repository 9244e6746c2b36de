/*
 * Receives a text message together with a user id and name.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnMessageReceivedListener { 
	
	public void onMessageReceived(String userId, String userName, String message);

}
