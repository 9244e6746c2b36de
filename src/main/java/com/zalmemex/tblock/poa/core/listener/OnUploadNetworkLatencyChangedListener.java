/*
 * Receives the latest upload network latency as a float.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnUploadNetworkLatencyChangedListener {
	
	public void onUploadNetworkLatencyChanged(float latency);

}
