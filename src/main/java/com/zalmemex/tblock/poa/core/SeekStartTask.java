/*
 * Stops the RTSP session and waits for it, sends a pause, lets the player controller prepare for a
 * seek, then starts again from the argument: a Float position for command 772, otherwise a String.
 * The controller must be a PlayerController.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.poa.core.controller.PlayerController;

class SeekStartTask implements Runnable {
	final RtspSession stream;
	
	private final int command;
	
	private final Object argument;
	
	SeekStartTask(RtspSession stream, int command, Object argument) {
		this.stream = stream;
		this.command = command;
		this.argument = argument;
	}

	@Override
	public void run() {
		stream.stopAndWait();
		stream.sendPause();
		((PlayerController)stream.controller).preprocessForSeekToBeforeStart();
		if (command == 772) {
			((PlayerController)stream.controller).start(((Float)argument).floatValue());
		} else {
			((PlayerController)stream.controller).start((String)argument);
		}
	}
}
