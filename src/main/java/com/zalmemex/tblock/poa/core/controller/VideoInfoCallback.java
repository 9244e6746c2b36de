/*
 * Passes video format events from the RTCP message handler to the controller's video decoder, when
 * one is set.
 */
package com.zalmemex.tblock.poa.core.controller;

import com.zalmemex.tblock.poa.echo.RtcpMessageHandler.DataListener;

import java.util.Map;

class VideoInfoCallback implements DataListener {
	final PlaybackController controller;

	VideoInfoCallback(PlaybackController controller) {
		this.controller = controller;
	}

	@Override
	public void onEvent(int event, Map data) {
		// Only event 0 is handled. Its map needs an Integer width and height and a Long ts, since
		// unboxing a missing value throws.
		switch (event) {
		case 0:
			int width = (Integer) data.get("width");
			int height = (Integer) data.get("height");
			long ts = (Long) data.get("ts");
			String vCodecInfo = (String) data.get("vCodecInfo");
			
			if (controller.videoDecoder != null) {
				controller.videoDecoder.updateVideoInfo(width, height, ts, vCodecInfo);
			}

			break;
		}
	}
}
