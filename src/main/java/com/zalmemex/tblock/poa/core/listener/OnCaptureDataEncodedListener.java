/*
 * Receives each encoded capture frame as a byte range, with its type and timestamp.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnCaptureDataEncodedListener {
	
	public void onCaptureDataEncoded(int dataType, byte[] buffer, int offset, int length, long timestamp);

}
