/*
 * Reports a socket write timeout to the listener's controller through onError, as a PoaException
 * with code E0034 whose message carries the controller's current state.
 */
package com.zalmemex.tblock.poa.core.controller;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.poa.exception.PoaException;

class SocketWriteTimeOutTask implements Runnable {
	final SocketWriteTimeOutListener listener;

	SocketWriteTimeOutTask(SocketWriteTimeOutListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.controller
				.onError(new PoaException(new ErrorObject("E0034",
						"socket write time out due to network latency : "
								+ listener.controller.state)));
	}

}
