/*
 * Receives a track's data as a byte range with presentation time; one overload adds a frame index.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnTrackDataReceivedListener { 
	
	public void onTrackDataReceived(int trackId, byte[] data, int offset, int size, long presentationTimeUs, int frameIndex);
	public void onTrackDataReceived(int trackId, byte[] data, int offset, int size, long presentationTimeUs);

}
