/*
 * Callbacks for group locking: the reply to a lock-info request with a result code, lock and
 * unlock notices, and lock failure. Each carries a channel id, a user id and name, and a numeric
 * group id.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnGroupLockListener {
	public void OnResponseGroupLockInfo(String channelID, String r_userId, String r_userName, String ownerId, 
				String ownerName, String resourceId, int groupId, int result_code); 
	public void OnLockedGroup(String channelID, String r_userId, String r_userName, String ownerId, 
				String ownerName, String resourceId, int groupId);
	public void OnUnlockedGroup(String channelID, String r_userId, String r_userName, int groupId);
	public void OnFailLockGroup(String channelID, String r_userId, String r_userName, int groupId); 
}
