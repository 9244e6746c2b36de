package com.zalmemex.tblock.android.util;

/**
 * Called by TimeoutTimer when a socket write takes longer than the write timeout.
 */
public interface OnTimeOutListener {

	void onTimeOut();
}
