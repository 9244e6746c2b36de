/*
 * Receives rendered data by track and session index as a byte range with presentation time; one
 * overload adds a frame index.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnTrackDataRenderedListener { 
	
	public void onTrackDataRendered(int trackIndex, int sessionIndex, byte[] buffer, int offset, int size, long presentationTimeUs, int frameIndex);
	public void onTrackDataRendered(int trackIndex, int sessionIndex, byte[] buffer, int offset, int size, long presentationTimeUs);

}
