/*
 * Mutable pair of low and high int bounds held together with an owning ProxyMediaRecorder.
 */
package com.zalmemex.tblock.poa.core;

class OffsetRange {
	final ProxyMediaRecorder owner;
	
	int low;
	int high;

	public OffsetRange(ProxyMediaRecorder owner, int low, int high) {
		this.owner = owner;
		this.low = low;
		this.high = high;
	}

}
