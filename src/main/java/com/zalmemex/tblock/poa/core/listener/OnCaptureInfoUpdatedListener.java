/*
 * Receives updated video and audio descriptions for capture, both passed in one call.
 */
package com.zalmemex.tblock.poa.core.listener;

import com.zalmemex.tblock.poa.core.AudioInfo;
import com.zalmemex.tblock.poa.core.VideoInfo;

public interface OnCaptureInfoUpdatedListener {

	public void onCaptureInfoUpdated(VideoInfo videoInfo, AudioInfo audioInfo);

}
