/*
 * Handles a channel unlock by clearing the player's locker name and started flag and posting
 * message 1123 with the unlocker's id and name to the player's handler. If the context is not
 * ready, it logs that case and stops the player instead.
 */
package com.calritor.skytransceiver.core;

import android.os.Bundle;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.listener.OnChannelUnlockedListener;
import com.calritor.skytransceiver.util.FileLogger;

class PTTPlayerUnlockListener implements OnChannelUnlockedListener {
  final PTTPlayer player;
  
  PTTPlayerUnlockListener(final PTTPlayer player) {
    this.player = player;
  }

  @Override
  public void onChannelUnlocked(final String userId, final String userName) {
    if (Logger.isDebugEnabled()) {
      Logger.debug(PTTPlayer.class.getSimpleName(), "onChannelUnlocked");
    }

    if (this.player.isContextReady()) {
      Message msg = Message.obtain();
      msg.what = 1123;
      Bundle data = new Bundle();
      data.putCharSequence("lockerId", userId);
      data.putCharSequence("userName", userName);
      
      msg.setData(data);
      
      // These undo what the lock listener sets, so after an unlock started is false and no locker
      // name is held.
      this.player.lockerName = "";
      this.player.started = false;
      
      FileLogger.write("unlocked", this.player.controller.getDataSourceUri(), userId);
      
      if (this.player.handler != null) {
        this.player.handler.sendMessage(msg);
      }
    } else {
      FileLogger.write("unlocked", "checkPTTInfo false");

      this.player.stop();
    }
  }
}
