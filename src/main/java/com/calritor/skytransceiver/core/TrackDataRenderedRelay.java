/*
 * Forwards rendered audio data from the controller. The overload without dataType ignores its
 * input. The other builds a WTAUDIOCAPTURE_RAW_DATA message whose Bundle holds the track type,
 * offset, length, timestamp and origin type, and whose obj is the raw buffer. A dataType of 1 goes
 * to the player's handler and 2 goes to the group channel's lock handler; any other value, or a
 * missing target, drops the message.
 */
package com.calritor.skytransceiver.core;

import com.calritor.skytransceiver.service.PlayerService;
import android.os.Bundle;
import android.os.Message;

import com.zalmemex.tblock.poa.core.listener.OnTrackDataRenderedListener;

class TrackDataRenderedRelay implements OnTrackDataRenderedListener {
    final PTTPlayer player;

    TrackDataRenderedRelay(PTTPlayer pttPlayer) {
        this.player = pttPlayer;
    }

    @Override
    public void onTrackDataRendered(int trackType, int ssrc, byte[] buf, int offset, int size, long timestamp) {
    }

    @Override
    public void onTrackDataRendered(int trackType, int ssrc, byte[] buf, int offset, int size, long timestamp, int dataType) {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        msg.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA;
        bundle.putInt("trackType", trackType);
        bundle.putInt("offset", offset);
        bundle.putInt("dataLength", size);
        bundle.putLong("timeStamp", timestamp);
        bundle.putInt("originType", dataType);
        msg.setData(bundle);
        // The buffer array is attached as is, so receivers must use offset and dataLength from the
        // Bundle to find the data within it.
        msg.obj = buf;
        // For example, dataType 2 with pttContext null reaches neither target and is dropped.
        if (dataType == 1) {
            if (this.player.handler != null) {
                this.player.handler.sendMessage(msg);
            }
        } else if (dataType == 2 && this.player.pttContext != null && this.player.pttContext.getGroupChannel() != null && this.player.pttContext.getGroupChannel().getLockHandler() != null) {
            this.player.pttContext.getGroupChannel().getLockHandler().sendMessage(msg);
        }
    }
}
