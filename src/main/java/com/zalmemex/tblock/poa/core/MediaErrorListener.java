/*
 * Logs each MediaPlayer error code pair when debug logging is on, then returns false, so Android
 * treats the error as unhandled and goes on to call the completion listener.
 */
package com.zalmemex.tblock.poa.core;

import android.media.MediaPlayer;

import com.zalmemex.tblock.android.util.Logger;

class MediaErrorListener implements MediaPlayer.OnErrorListener {
	final RtspProxyPlayer service;
	
	MediaErrorListener(RtspProxyPlayer service) {
		this.service = service;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), " setOnErrorListener what=" + what + ", extra=" + extra);
		}
		
		return false;
	}
};
