/*
 * Notified of a leave caused by a duplicated login, given that login's user id and name.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnChannelLeavedByDuplicatedLoginListener { 
	
	public void onChannelLeaved(String duplicateLoginedUserId, String duplicateLoginedUserName);

}
