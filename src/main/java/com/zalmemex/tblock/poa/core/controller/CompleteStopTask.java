/*
 * Runnable that stops a playback controller and then notifies its completion listener. A stop
 * failure is logged rather than rethrown.
 */
package com.zalmemex.tblock.poa.core.controller;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.exception.PoaException;

class CompleteStopTask implements Runnable {
	final PlaybackController controller;

	CompleteStopTask(PlaybackController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		try {
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(),
						"################### onComplete STOP BEGIN");
			}

			controller.stop();

			// The listener runs only after stop() returns normally. If stop throws a PoaException,
			// the listener is skipped and the error is only logged. Exceptions from the listener
			// are ignored.
			if (controller.onCompletedListener != null) {
				try {
					controller.onCompletedListener.onCompleted();
				} catch (Exception e) {
					/*
					 * ignore the exception from the listener
					 */
				}
			}

			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(),
						"################### onComplete STOP END");
			}
		} catch (PoaException pe) {
			if (Logger.isErrorEnabled()) {
				Logger.error(getClass().getSimpleName(),
						getClass().getSimpleName() + ":: stop :" + pe.getMessage(), pe);
			}
		}
	}
}
