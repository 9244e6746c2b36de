/*
 * Timeout callback for RTSP session creation. Each timeout starts a new thread running
 * RtspSessionTimeOutTask, which reports the failure through the controller's onError.
 */
package com.zalmemex.tblock.poa.core.controller;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.OnTimeOutListener;

class RtspSessionTimeOutListener implements OnTimeOutListener {
	final PlaybackController controller;

	RtspSessionTimeOutListener(PlaybackController controller) {
		this.controller = controller;
	}

	@Override
	public void onTimeOut() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(),
					"onRtspCreatingSessionTimeOutListener.onTimeOut "
							);
		}

		new Thread(new RtspSessionTimeOutTask(this)).start();
	}
}
