/*
 * Filters track-data callbacks from the player library and forwards only one kind to the player's
 * handler as message 1115.
 */
package com.calritor.skytransceiver.core;

import android.os.Bundle;
import android.os.Message;

import com.zalmemex.tblock.poa.core.listener.OnTrackDataReceivedListener;
import com.calritor.skytransceiver.service.PlayerService;

class PlayerTrackDataListener implements OnTrackDataReceivedListener {

	final PTTPlayer player;

	PlayerTrackDataListener(final PTTPlayer player) {
		this.player = player;
	}

	/**
	 * The five-argument callback is ignored; only the six-argument form can produce a message.
	 */
	@Override
	public void onTrackDataReceived(final int track1, final byte[] track2,
			final int track3, final int track4, final long track5) {
	}

	/**
	 * player.initInfo must be non-null whenever track4 is 6, because its provision is read to
	 * decide forwarding.
	 */
	@Override
	public void onTrackDataReceived(final int track1, final byte[] track2,
			final int track3, final int track4, final long track5,
			final int track6) {

		// forward track type 6 only when the server does not support duplicate checking
		if (track4 == 6 && !PlayerService.isSupportedDuplicateCheckServer(player.initInfo.provision)) {
			final Message mm = Message.obtain();
			mm.what = 1115;

			// Bundle keys count from zero while the parameters start at track1, so track1 goes
			// under arg0 and track6 under arg5.
			final Bundle data = new Bundle();
			data.putInt("arg0", track1);
			data.putByteArray("arg1", track2);
			data.putInt("arg2", track3);
			data.putInt("arg3", track4);
			data.putLong("arg4", track5);
			data.putInt("arg5", track6);

			mm.setData(data);

			if (player.handler != null) {
				player.handler.sendMessage(mm);
			}
		}
	}

}
