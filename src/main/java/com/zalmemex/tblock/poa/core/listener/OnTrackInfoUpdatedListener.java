/*
 * Receives updated video and audio track info; the second overload also passes an integer named
 * remaining.
 */
package com.zalmemex.tblock.poa.core.listener;

import com.zalmemex.tblock.poa.core.AudioInfo;
import com.zalmemex.tblock.poa.core.VideoInfo;

public interface OnTrackInfoUpdatedListener { 

	public void onTrackInfoUpdated(VideoInfo videoInfo, AudioInfo audioInfo);
	public void onTrackInfoUpdated(VideoInfo videoInfo, AudioInfo audioInfo, int remaining);

}
