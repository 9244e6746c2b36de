/*
 * Notified of a channel join with user, count and session id; missing fields arrive as "" or 0.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnChannelJoinedListener {
	
	public void onChannelJoined(String userId, String userName, int userCount, int selfJoinSessionId);

}
