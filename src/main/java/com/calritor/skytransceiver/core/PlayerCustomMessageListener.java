/*
 * Forwards custom messages from the player library to the player's handler as message 1199.
 */
package com.calritor.skytransceiver.core;

import android.os.Bundle;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.listener.OnCustomMessageReceivedListener;

class PlayerCustomMessageListener implements OnCustomMessageReceivedListener {

	final PTTPlayer player;

	PlayerCustomMessageListener(final PTTPlayer player) {
		this.player = player;
	}

	@Override
	public void onCustomMessageReceived(final byte commandCode,
			final byte[] customMessage, final int customMessageLength) {

		if (Logger.isDebugEnabled()) {
			Logger.debug(PTTPlayer.class.getSimpleName(),
					"onCustomMessageReceived");
		}

			final Message mm = Message.obtain();
			mm.what = 1199;

			final Bundle data = new Bundle();

			// The length is passed as its own entry beside the byte array rather than derived from
			// it. Nothing is sent, and nothing is logged, when player.handler is null.
			data.putByte("commandCode", commandCode);
			data.putByteArray("customMessage", customMessage);
			data.putInt("customMessageLength", customMessageLength);

			mm.setData(data);

			if (player.handler != null) {
				player.handler.sendMessage(mm);
			}

	}

}
