/*
 * Turns a channel-leave event into message 1125 carrying the leaving user's id, name and the new
 * user count, and posts it to the player's handler. When the player's context is not ready, it
 * logs that case and stops the player instead.
 */
package com.calritor.skytransceiver.core;

import android.os.Bundle;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.listener.OnChannelLeavedListener;
import com.calritor.skytransceiver.util.FileLogger;

class PTTPlayerLeaveListener implements OnChannelLeavedListener {
  final PTTPlayer player;
  
  PTTPlayerLeaveListener(final PTTPlayer player) {
    this.player = player;
  }

  @Override
  public void onChannelLeaved(final String userId, final String userName, final int count, final int code) {
    if (Logger.isDebugEnabled()) {
      Logger.debug(PTTPlayer.class.getSimpleName(), "onChannelLeaved");
    }

    if (this.player.isContextReady()) {
      Message msg = Message.obtain();
      msg.what = 1125;
      Bundle data = new Bundle();
      data.putCharSequence("userId", userId);
      data.putCharSequence("userName", userName);
      data.putInt("userCount", count);

      msg.setData(data);
      
      // peopleCount is updated before the handler check, so the count stays current even when no
      // handler is set.
      this.player.peopleCount = count;
      
      FileLogger.write("leaved", this.player.controller.getDataSourceUri(), userId, "" + count);
      
      if (this.player.handler != null) {
        this.player.handler.sendMessage(msg);
      }
    } else {
      FileLogger.write("leaved", "checkPTTInfo false");

      this.player.stop();
    }
  }
}
