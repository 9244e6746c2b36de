/*
 * Asks the player context for a channel unlock from a background thread, after a 100 ms pause.
 * When the request succeeds, it re-arms message 131 on the service handler, which
 * PlayerServiceHandler logs as the unlock timeout, to fire 3 seconds later.
 */
package com.calritor.skytransceiver.core;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.client.wtConst;

class ChannelUnlockTask implements Runnable {
      final PlayerServiceHandler handler;

      ChannelUnlockTask(PlayerServiceHandler handler) {
        this.handler = handler;
      }

      @Override
      public void run() {
        // Gives this worker a lower thread priority (nice value 10) so it does not compete with
        // the handler and audio threads.
        android.os.Process.setThreadPriority(10);

        try {
          Thread.sleep(100L);
          if (handler.owner.pttContext.requestChannelUnlock()) {
            // Removing first leaves only one pending 131, so repeated unlock requests restart the
            // 3 s window instead of stacking timeouts.
            handler.owner.serviceHandler.removeMessages(131);
            handler.owner.serviceHandler.sendEmptyMessageDelayed(131, 3000L);
          }
        } catch (Exception e) {
          Logger.error(wtConst.TAGS, "BluetoothGattManager Exception", e);
        }

      }
    }
