package com.zalmemex.tblock.poa.echo;

import android.os.Handler;

import com.zalmemex.tblock.poa.core.controller.Controller;

/**
 * Announcer-side RTCP handler. RtcpMessageHandler tells announcer and player handlers apart with
 * instanceof; the app itself only uses the player side.
 */
public abstract class AnnouncerRtcpHandler extends RtcpMessageHandler {

	public AnnouncerRtcpHandler(Handler uiHandler, Controller controller) {
		super(uiHandler, controller);
	}
}
