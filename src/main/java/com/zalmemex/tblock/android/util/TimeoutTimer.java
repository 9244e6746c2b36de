package com.zalmemex.tblock.android.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Write-timeout watchdog for the RTSP socket. beforeSend arms a timer of writeTimeout ms and
 * afterSend or onSendFailed disarms it; if a write is still blocked when the timer runs out, the
 * listener's onTimeOut is called. A timeout of 0 or less turns the watchdog off.
 */
public class TimeoutTimer implements SendListener {

	private static Timer timer = null;

	private int writeTimeout;
	private OnTimeOutListener listener;
	private TimerTask pending = null;

	public TimeoutTimer(int writeTimeout, OnTimeOutListener listener) {
		this.writeTimeout = writeTimeout;
		this.listener = listener;
	}

	public synchronized void setWriteTimeout(int writeTimeout) {
		this.writeTimeout = writeTimeout;
	}

	@Override
	public synchronized void beforeSend() {
		cancel();
		if (writeTimeout <= 0 || listener == null) return;
		if (timer == null) timer = new Timer("TimeoutTimer", true);
		pending = new TimerTask() {
			@Override
			public void run() {
				synchronized (TimeoutTimer.this) {
					if (pending != this) return;
					pending = null;
				}
				if (Logger.isDebugEnabled()) Logger.debug("TimeoutTimer", "write timed out after " + writeTimeout + " ms");
				listener.onTimeOut();
			}
		};
		timer.schedule(pending, writeTimeout);
	}

	@Override
	public void afterSend() {
		cancel();
	}

	@Override
	public void onSendFailed() {
		cancel();
	}

	/**
	 * Disarms a pending timeout; the watchdog can be armed again by the next write.
	 */
	public synchronized void cancel() {
		if (pending != null) {
			pending.cancel();
			pending = null;
		}
	}
}
