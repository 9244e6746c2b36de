/*
 * Stops the RTSP session and waits for it, sends a pause, then marks the controller paused, in
 * that order.
 */
package com.zalmemex.tblock.poa.core;

class StopPlaybackTask implements Runnable {
	final RtspSession stream;
	
	StopPlaybackTask(RtspSession stream) {
		this.stream = stream;
	}

	@Override
	public void run() {
		stream.stopAndWait();
		stream.sendPause();
		stream.controller.setState(PoaConst.CONTROLLER_STATE_PAUSED);
	}

}
