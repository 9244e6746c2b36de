/*
 * Callback given a MediaFrame, processed count and empty flag, returning int.
 */
package com.zalmemex.tblock.poa.core;

public interface BufferProcessor {
	
	public int handleBuffer(MediaFrame mediaFrame, int processedCount, boolean isEmpty);
}
