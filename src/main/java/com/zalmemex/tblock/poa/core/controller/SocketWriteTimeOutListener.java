/*
 * Timeout callback for socket writes. Each timeout starts a new thread running
 * SocketWriteTimeOutTask, so the error is reported off the thread that fired the timeout.
 */
package com.zalmemex.tblock.poa.core.controller;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.OnTimeOutListener;

class SocketWriteTimeOutListener implements OnTimeOutListener {
	final PlaybackController controller;

	SocketWriteTimeOutListener(PlaybackController controller) {
		this.controller = controller;
	}

	@Override
	public void onTimeOut() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(),
					"OnSocketWritingTimeOutListener.onTimeOut "
							);
		}

		new Thread(new SocketWriteTimeOutTask(this)).start();
	}
}
