/*
 * Handles channel-lock events: the overload with isEmergency posts message 1122 with the lock
 * result, locker, location and time to the player's handler and records the locker's name. If a
 * lock arrives under this device's own user id while the player has not locked, it asks the
 * controller to unlock. A context that is not ready stops the player instead, and the
 * seven-argument overload does nothing.
 */
package com.calritor.skytransceiver.core;

import android.os.Bundle;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.AudioInfo;
import com.zalmemex.tblock.poa.core.VideoInfo;
import com.zalmemex.tblock.poa.core.listener.OnChannelLockedListener;
import com.calritor.skytransceiver.util.FileLogger;

class PTTPlayerLockListener implements OnChannelLockedListener {
  final PTTPlayer player;
  
  PTTPlayerLockListener(PTTPlayer player) {
    this.player = player;
  }

  @Override
  public void onChannelLocked(final String userId, final String userName, final String location, final String time, final boolean isLocked, final VideoInfo videoInfo, final AudioInfo audioInfo, boolean isEmergency) {
    if (Logger.isDebugEnabled()) {
      Logger.debug(PTTPlayer.class.getSimpleName(), "onChannelLocked");
    }

    if (this.player.isContextReady() == true) {
      // Another lock on our own id that we did not request: release it
      if (isLocked == true && this.player.locked == false) {
        String myId = this.player.controller.getUserId();
        // Names beginning with "*" are exempt, so such locks on the same id are left in place.
        if (userId.equals(myId) && !userName.startsWith("*")) {
          FileLogger.write("unlock", "duplicate", 
              this.player.controller.getDataSourceUri(), 
              "userId=" + userId, 
              "lastSenderId=" + this.player.lockerId);
          // The unlock uses the player's stored lockerId and lockerUserName, not the incoming
          // userId.
          this.player.controller.requestChannelUnlock(this.player.lockerId, this.player.lockerUserName); 
        }
      }

      Message msg = Message.obtain();
      msg.what = 1122;
      Bundle data = new Bundle();
      // success is sent as the text "true" or "false", not as a boolean extra.
      data.putCharSequence("success", (isLocked ? "true" : "false"));
      data.putCharSequence("lockerId", userId);
      data.putCharSequence("userName", userName);
      data.putCharSequence("location", location);
      data.putCharSequence("lockedTime", time);
      
      msg.setData(data);
      
      // These run for every lock event, including one with isLocked false, so started becomes true
      // and locked is cleared either way.
      this.player.locked = false;
      this.player.lockerName = userName;
      this.player.started = true;

      FileLogger.write("locked", this.player.controller.getDataSourceUri(), userId, location);
      
      if (this.player.handler != null) {
        this.player.handler.sendMessage(msg);
      }
    } else {
      FileLogger.write("locked", "checkPTTInfo false");

      this.player.stop();
    }
  }

  /**
   * Left empty; only the overload with isEmergency reacts to a lock.
   */
  @Override
  public void onChannelLocked(final String userId, final String userName, final String location, final String time, final boolean isLocked, final VideoInfo videoInfo, final AudioInfo audioInfo) {
  }
}
