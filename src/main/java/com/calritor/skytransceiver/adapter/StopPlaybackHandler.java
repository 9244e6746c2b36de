/*
 * Handles message 0 by showing the play icon on the adapter's currentHolder, stopping and
 * releasing an initialised track, clearing playUrl and rebinding the list so no row stays
 * highlighted. Other message codes are ignored. It is built in bindView, so it runs on that
 * thread's looper.
 */
package com.calritor.skytransceiver.adapter;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.client.wtConst;

class StopPlaybackHandler extends Handler {

	final PttCursorAdapter adapter;
	StopPlaybackHandler(PttCursorAdapter adapter) {
		this.adapter=adapter;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0: {
			Logger.debug(wtConst.TAGS, "handleMessage 0 ");
			adapter.currentHolder.playImage.setImageResource(R.drawable.btn_p_on);
			if(adapter.audioTrack!=null && adapter.audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED){
				adapter.audioTrack.stop();
				adapter.audioTrack.flush();
				adapter.audioTrack.release();
				adapter.audioTrack = null;
			}
			adapter.playUrl = "";
			adapter.notifyDataSetChanged();
		}
		default:
			break;
		}
	}

}
