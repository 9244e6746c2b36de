/*
 * Decides whether a captured buffer is sent. With VAD or auto VAD on, it is sent only when
 * transformTool.transformBytes returns exactly the buffer's length; with both off, every buffer is
 * sent.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.tools.TFT;

public class VadFilter {

	public static boolean shouldTransmit(byte[] buffer, Controller controller, TFT transformTool) {
		boolean shouldTransmit = true;
		if(controller.isVADEnabled() || controller.isAutoVADEnabled()) {
			if(transformTool.transformBytes(buffer, buffer.length, null, 0) != buffer.length) {
				shouldTransmit = false;
			}
		}
		return shouldTransmit;
	}
	
}
