/*
 * Waits 100 ms at background priority, then asks pttContext to unlock the group channel and logs
 * any failure. It is started by the talk-time counter in GroupServiceHandler.
 */
package com.calritor.skytransceiver.core;

import android.os.Process;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.client.wtConst;

class GroupUnlockTask implements Runnable {

    final GroupServiceHandler handler;

    GroupUnlockTask(GroupServiceHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try {

            Thread.sleep(100);
            handler.channel.pttContext.requestGroupChannelUnlock();

        } catch (Exception e) {
            Logger.error(wtConst.TAGS, "BluetoothGattManager Exception", e);
        }
    }
}
