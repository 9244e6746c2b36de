/*
 * Receives the latest download network latency as a float.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnDownloadNetworkLatencyChangedListener { 

	public void onDownloadNetworkLatencyChanged(float latency); 

}
