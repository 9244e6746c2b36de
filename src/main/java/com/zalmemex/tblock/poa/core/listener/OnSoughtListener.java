/*
 * Notified after a seek with the position and microsecond playback timestamp and position.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnSoughtListener { 

	public void onSought(long position, long playbackTimestampUs, long playbackPositionUs);

}
