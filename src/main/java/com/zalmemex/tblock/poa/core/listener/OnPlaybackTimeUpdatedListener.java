/*
 * Receives the current playback time as a float.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnPlaybackTimeUpdatedListener { 

	public void onPlaybackTimeUpdated(float playbackTime);

}
