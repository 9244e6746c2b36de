/*
 * Runs one reconnection attempt for a PTTContext when it receives message 0 and ignores every
 * other code. It advances curRetryTime through getSmartRetrySleepTime. If a channel is set, it
 * then marks the retry timer running, sends the retry notice, stops the player, saves the last
 * connected status and requests a new player URL, in that order.
 */
package com.calritor.skytransceiver.core;

import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.util.FileLogger;

class RetryHandler extends Handler {
  final PTTContext context;

  RetryHandler(final PTTContext context) {
    this.context = context;
  }
  
  @Override
  public void handleMessage(final Message msg) {
    switch (msg.what) {
    case 0:
      Logger.debug(PTTContext.class.getSimpleName(), 
          "retryHandler curRetryTime=" + this.context.curRetryTime + ", retryStartTime=" + this.context.retryStartTime + ", currentTime=" + System.currentTimeMillis());

      // The retry time is advanced even when channelInfo is null, so the next attempt still uses
      // the updated value.
      this.context.curRetryTime = this.context.getSmartRetrySleepTime(context.curRetryTime);
      FileLogger.write("retryRun", "start", "" + this.context.curRetryTime);
      if (this.context.channelInfo != null) {
        this.context.retryTimerRunning = true;
        this.context.sendConnectionRetryMessage();
        
        // The player is stopped and the status saved before a new URL is requested.
        this.context.requestPlayerStop();
        this.context.saveLastConnectedStatus();
        this.context.requestPlayerUrl();
      }
      
      FileLogger.write("retryRun", "end", "" + this.context.curRetryTime);
      break;
    }
  }
}
