/*
 * Receives a track's current presentation timestamp in microseconds.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnPlaybackTimestampUpdatedListener { 

	public void onPlaybackTimestampUpdated(int trackId, long presentationTimeUs); 

}
