/*
 * Notified when a channel becomes locked. It receives the lock owner, the channel id and name,
 * whether the lock is this client's own, and video and audio info; the second overload adds a
 * vertical-flip flag.
 */
package com.zalmemex.tblock.poa.core.listener;

import com.zalmemex.tblock.poa.core.AudioInfo;
import com.zalmemex.tblock.poa.core.VideoInfo;

public interface OnChannelLockedListener {
	
	public void onChannelLocked(String lockOwnerUserId, String lockOwnerUserName, String channelId, String channelName, boolean isSelfChannelLocked,
			VideoInfo videoInfo, AudioInfo audioInfo);
	
	public void onChannelLocked(String lockOwnerUserId, String lockOwnerUserName, String channelId, String channelName, boolean isSelfChannelLocked,
			VideoInfo videoInfo, AudioInfo audioInfo, boolean bVideoFlipVertical);
	
}
