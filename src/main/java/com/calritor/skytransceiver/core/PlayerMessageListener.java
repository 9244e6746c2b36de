/*
 * Repackages each received text message as message 1121 for the player's handler, with sender id,
 * sender name and text under their own bundle keys.
 */
package com.calritor.skytransceiver.core;

import android.os.Bundle;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.listener.OnMessageReceivedListener;
import com.calritor.skytransceiver.client.wtConst;

class PlayerMessageListener implements OnMessageReceivedListener {

	final PTTPlayer player;

	PlayerMessageListener(final PTTPlayer player) {
		this.player = player;
	}

	@Override
	public void onMessageReceived(final String senderId,
			final String senderName, final String message) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(wtConst.TAGS, "onMessageReceivedListener");
		}

		final Message mm = Message.obtain();
		mm.what = 1121;
		final Bundle data = new Bundle();

		data.putString("senderId", senderId);
		data.putString("senderName", senderName);
		data.putString("message", message);
		mm.setData(data);

		// When player.handler is null the message is dropped, with no log beyond the debug line
		// above.
		if (player.handler != null) {
			player.handler.sendMessage(mm);
		}
	}

}
