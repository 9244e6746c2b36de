/*
 * Receives raw capture data as a byte range, with buffer size, type and timestamp.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnCaptureDataReceivedListener {

	public void onCaptureDataReceived(int bufferSize, int dataType, byte[] buffer, int offset, int length, long timestamp);

}
