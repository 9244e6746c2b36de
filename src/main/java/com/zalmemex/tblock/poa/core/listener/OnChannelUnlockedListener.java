/*
 * Notified when a channel lock is released, with the lock owner's id and name.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnChannelUnlockedListener { 
	
	public void onChannelUnlocked(String lockOwnerUserId, String lockOwnerUserName);

}
