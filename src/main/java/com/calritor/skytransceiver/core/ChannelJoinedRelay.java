/*
 * Relays the controller's channel-joined callback to the player. When the player's context check
 * passes, it packs the user id, user name and head count into a Bundle on a message with what
 * 1124, and records the head count on the shared player state. When the joining user is this
 * device's own server user, it also records the session id and may push player info. It then posts
 * the message to the player's handler; if the context check fails, it logs that and stops the
 * player instead.
 */
package com.calritor.skytransceiver.core;

import android.os.Bundle;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.listener.OnChannelJoinedListener;
import com.calritor.skytransceiver.util.FileLogger;

class ChannelJoinedRelay implements OnChannelJoinedListener {
    final PTTPlayer player;

    ChannelJoinedRelay(PTTPlayer pttPlayer) {
        this.player = pttPlayer;
    }

    @Override // com.zalmemex.tblock.poa.core.listener.OnChannelJoinedListener
    public void onChannelJoined(String userID, String userName, int peopleCount, int sessionID) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(PTTPlayer.class.getSimpleName(), "onChannelJoined");
        }
        if (this.player.isContextReady()) {
            Message msg = Message.obtain();
            msg.what = 1124;
            Bundle bundle = new Bundle();
            bundle.putCharSequence("userId", userID);
            bundle.putCharSequence("userName", userName);
            bundle.putInt("userCount", peopleCount);
            msg.setData(bundle);
            // Only this device's own join, matched against the current server's user id, can set
            // the session id or send player info.
            if (this.player.initInfo.curServer.userId.equals(userID)) {
                // The session id is taken only while it is 0, so the first own join after
                // StartedRelay or StoppedRelay reset it wins and later joins keep that value.
                if (this.player.sessionId == 0) {
                    this.player.sessionId = sessionID;
                }
                FileLogger.write("JoinedChannel", "getGroupChannelUserID : " + this.player.pttContext.getGroupChannel().getGroupChannelUserID());
                // Player info is sent only when the group channel's user id is set, meaning
                // neither null nor empty.
                if (this.player.pttContext.getGroupChannel().getGroupChannelUserID() != null && !this.player.pttContext.getGroupChannel().getGroupChannelUserID().equals("")) {
                    this.player.sendPlayerInfo2(this.player.pttContext);
                }
            }
            this.player.peopleCount = peopleCount;
            FileLogger.write("joined", this.player.controller.getDataSourceUri(), userID, "" + peopleCount);
            // With no handler the message is dropped, but peopleCount above has already been
            // updated.
            if (this.player.handler != null) {
                this.player.handler.sendMessage(msg);
                return;
            }
            return;
        }
        // If the context is not ready, the join is never relayed; the player is stopped instead.
        FileLogger.write("joined ", "checkPTTInfo false");
        this.player.stop();
    }


}
