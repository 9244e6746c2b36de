/*
 * Notified of a channel leave with user, count and session id; missing fields arrive as "" or 0.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnChannelLeavedListener { 
	
	public void onChannelLeaved(String userId, String userName, int userCount, int selfJoinSessionId);

}
