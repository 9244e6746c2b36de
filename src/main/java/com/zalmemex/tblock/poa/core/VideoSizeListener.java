/*
 * Callback that VideoPlayer calls with the new dimensions once it applies a pending size change.
 */
package com.zalmemex.tblock.poa.core;

public interface VideoSizeListener 
{
	public void onVideoSizeChanged(int width, int height);
}
