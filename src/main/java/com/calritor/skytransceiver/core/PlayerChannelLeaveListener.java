/*
 * Turns a channel-left-by-duplicate-login callback into message 60001 for the player's handler,
 * with the user id under userId and the second argument under userName; nothing is sent when the
 * handler is null.
 */
package com.calritor.skytransceiver.core;

import android.os.Bundle;
import android.os.Message;

import com.zalmemex.tblock.poa.core.listener.OnChannelLeavedByDuplicatedLoginListener;

class PlayerChannelLeaveListener implements
		OnChannelLeavedByDuplicatedLoginListener {

	final PTTPlayer player;

	PlayerChannelLeaveListener(final PTTPlayer player) {
		this.player = player;
	}

	@Override
	public void onChannelLeaved(final String userId, final String protocal) {
		final Message mm = Message.obtain();
		mm.what = 60001;
		final Bundle b = new Bundle();
		b.putString("userId", userId);
		b.putString("userName", protocal);
		mm.setData(b);

		if (player.handler != null) {
			player.handler.sendMessage(mm);
		}
	}

}
