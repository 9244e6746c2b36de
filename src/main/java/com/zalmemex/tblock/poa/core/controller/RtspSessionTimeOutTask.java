/*
 * Reports an RTSP session-creation timeout to the listener's controller as a PoaException with
 * code E0043. The message includes the controller's current state.
 */
package com.zalmemex.tblock.poa.core.controller;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.poa.exception.PoaException;

class RtspSessionTimeOutTask implements Runnable {
	final RtspSessionTimeOutListener listener;

	RtspSessionTimeOutTask(RtspSessionTimeOutListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.controller
				.onError(new PoaException(new ErrorObject("E0043",
						"RTSP creating session time out due to network latency : "
								+ listener.controller.state)));
	}

}
