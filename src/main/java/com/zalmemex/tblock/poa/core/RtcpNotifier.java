/*
 * Bridges vox events from an AudioCapturer to the controller's RTCP message handler and feeds
 * relayed audio back into the capturer. Lock and unlock requests are packed into a HashMap of
 * sender details and passed to the handler with codes 0x11 and 0x16. Both are dropped when the
 * controller returns no handler. Relayed audio goes to the session's receive with type 0x307, and
 * the ssrc is not passed on.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.echo.RtcpMessageHandler;

import java.util.HashMap;
import java.util.Map;

class RtcpNotifier implements VoxListener {
	
	final AudioCapturer session;
	
	RtcpNotifier(AudioCapturer session) {
		this.session = session;
	}

	@Override
	public void requestChannelUnlock(String senderID, String senderName) {
		RtcpMessageHandler messageHandler = session.controller.getRtcpMessageHandler();
		
		if (messageHandler != null) {
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("SenderID", senderID);
			info.put("SenderName", senderName);	
			messageHandler.receive(null, 0, 0, 0, 0x16, info);
	 	}		
	}
		
	@Override
	public void requestChannelLock(String senderID, String senderName, String location, String lockPW) {
		RtcpMessageHandler messageHandler = session.controller.getRtcpMessageHandler();
		
		if (messageHandler != null) {
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("SenderID", senderID);
			info.put("SenderName", senderName);	
			info.put("Location", location);
			info.put("LockPassword", lockPW);
			// The lock time comes from the controller's setting only when it is a
			// PlayerController; any other controller type sends 0.
			info.put("TOT", (session.controller instanceof PlayerController) ? ((PlayerController)session.controller).getLockTOTSec() : 0);
			info.put("isVox", true);
			messageHandler.receive(null, 0, 0, 0, 0x11, info);
	 	}		
	}

	@Override
	public void relayAudio(byte[] data, int offset, int size, long timestamp,
			int ssrc, Object info) {
		session.receive(data, offset, size, timestamp, 0x307, info);
	}

}
