package com.zalmemex.tblock.android.util;

/**
 * Told around each interleaved write on the RTSP socket (RtspClient), so a watchdog can time it.
 */
public interface SendListener {

	void beforeSend();

	void afterSend();

	void onSendFailed();
}
