/*
 * Relays keep-alive callbacks to the player's handler as message 60000 while the player context is
 * ready, and stops the player otherwise.
 */
package com.calritor.skytransceiver.core;

import android.os.Bundle;
import android.os.Message;

import com.zalmemex.tblock.poa.core.listener.OnKeepAliveReceivedListener;
import com.calritor.skytransceiver.util.FileLogger;

class PlayerKeepAliveListener implements OnKeepAliveReceivedListener {

	final PTTPlayer player;

	PlayerKeepAliveListener(final PTTPlayer player) {
		this.player = player;
	}

	@Override
	public void onKeepAliveReceived(final String userId, final String protocal) {
		if (player.isContextReady()) {
			final Message mm = Message.obtain();
			mm.what = 60000;
			final Bundle b = new Bundle();
			b.putString("userId", userId);
			b.putString("userName", protocal);
			mm.setData(b);

			if (player.handler != null) {
				player.handler.sendMessage(mm);
			}
		} else {
			// A keep-alive that arrives without a ready context is logged to file and ends
			// playback through player.stop() instead of being forwarded.
			FileLogger.write("keepAliveReceived", "checkPTTInfo false");
			player.stop();
		}
	}

}
