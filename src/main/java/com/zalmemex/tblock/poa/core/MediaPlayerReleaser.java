/*
 * Takes one MediaPlayer from the service's shared pool and resets, then releases it; when the pool
 * is empty the run does nothing.
 */
package com.zalmemex.tblock.poa.core;

import android.media.MediaPlayer;

class MediaPlayerReleaser implements Runnable {
	final RtspProxyPlayer service;
	
	MediaPlayerReleaser(RtspProxyPlayer service) {
		this.service = service;
	}

	@Override
	public void run() {
		MediaPlayer mediaPlayer;
		
		mediaPlayer = (MediaPlayer) service.mediaPlayerPool.poll();
		
		if (mediaPlayer != null) {
	        mediaPlayer.reset();
	        mediaPlayer.release();
        }
	}

}
