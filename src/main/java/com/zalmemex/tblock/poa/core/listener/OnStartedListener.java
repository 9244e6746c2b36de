/*
 * Notified when playback starts, with position, microsecond timestamps, and video and audio info.
 */
package com.zalmemex.tblock.poa.core.listener;

import com.zalmemex.tblock.poa.core.AudioInfo;
import com.zalmemex.tblock.poa.core.VideoInfo;

public interface OnStartedListener { 

	public void onStarted(long position, long playbackTimestampUs, long playbackPositionUs, 
			VideoInfo videoInfo, AudioInfo audioInfo);

}
