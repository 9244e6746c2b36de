/*
 * Timer task that waits until more packets are queued than the service's delay threshold allows.
 * It then points the shared MediaPlayer at the proxy RTSP URL, attaches the display when there is
 * video, starts asynchronous preparation and cancels its own timer so it fires no more. A failure
 * also cancels and clears the timer before it is logged.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.android.util.Logger;

import java.util.TimerTask;

class PrepareTimerTask extends TimerTask {
	final RtspProxyPlayer service;
	
	public PrepareTimerTask(RtspProxyPlayer service) {
		super();
		this.service = service;
	}

	@Override
	public void run() {
		try {
		if(Logger.isDebugEnabled())
			Logger.debug ( getClass().getSimpleName(), " PrepareTimerTask 1 Count=" + service.pendingRequests.size() );
			
			// A tick below the threshold does nothing and the timer fires again later; e.g.
			// delayMs 10 needs 11 queued packets.
			if ( service.delayMs < service.pendingRequests.size() ) {
				service.mediaPlayer.setDataSource( service.buildRtspUrl() );

				if(service.hasVideo == true)
					service.mediaPlayer.setDisplay ( service.surfaceHolder ); 
				service.mediaPlayer.prepareAsync();
				service.prepareTimer.cancel();
				service.prepareTimer = null;
			}
		} catch( Exception e ) {
			if (service.prepareTimer != null) {
				service.prepareTimer.cancel();
				service.prepareTimer = null;
			}
			
			if ( Logger.isErrorEnabled() ) { 
				Logger.error ( getClass().getSimpleName(), getClass().getSimpleName() + ":: 1: " + e.getMessage(), e ); 
			}
		}
	}
}
