/*
 * Starts a MediaPlayer once its asynchronous preparation completes, after logging its playing flag
 * at debug level.
 */
package com.zalmemex.tblock.poa.core;

import android.media.MediaPlayer;

import com.zalmemex.tblock.android.util.Logger;

class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
	final RtspProxyPlayer service;
	
	MediaPreparedListener(RtspProxyPlayer service) {
		this.service = service;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), " setOnPreparedListener play=" + mp.isPlaying());
		}
		
		// Clearing status resets the restart counter that RtspListenerThread increments on each
		// failure, so a successful prepare restores the full retry allowance.
		service.status = 0;
		mp.start();
	}
}
