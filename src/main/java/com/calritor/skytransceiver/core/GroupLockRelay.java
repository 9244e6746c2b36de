/*
 * Maps group lock events onto player state and onto messages for the player's handler. A
 * successful lock and a failed lock both send what 1127, told apart by a success value of "true"
 * or "false". Both clear locked, set started to true and store the locker name. An unlock sends
 * 1128 and clears the locker name and started. Lock-info responses are only logged.
 */
package com.calritor.skytransceiver.core;

import android.os.Bundle;
import android.os.Message;

import com.zalmemex.tblock.poa.core.listener.OnGroupLockListener;
import com.calritor.skytransceiver.util.FileLogger;

class GroupLockRelay implements OnGroupLockListener {
    final PTTPlayer player;

    GroupLockRelay(PTTPlayer pttPlayer) {
        this.player = pttPlayer;
    }

    @Override
    public void OnUnlockedGroup(String receiverID, String lockerID, String lockerName, int groupSessionID) {
        // The log prints the player's stored lockerName, read before it is cleared below, while
        // the Bundle gets the lockerName argument.
        FileLogger.write("===========================\n OnUnlockedGroup", "\n receiverID : " + receiverID + "\n lockerID : " + lockerID + "\n lockerName : " + this.player.lockerName + "\n groupID : " + groupSessionID + "\n===========================");
        Message msg = Message.obtain();
        msg.what = 1128;
        Bundle bundle = new Bundle();
        bundle.putCharSequence("lockerId", lockerID);
        bundle.putCharSequence("userName", lockerName);
        msg.setData(bundle);
        // Unlocking resets the state the lock callbacks set: the locker name becomes empty and
        // started becomes false.
        this.player.lockerName = "";
        this.player.started = false;
        if (this.player.handler != null) {
            this.player.handler.sendMessage(msg);
        }
    }

    @Override
    public void OnLockedGroup(String receiverID, String lockerID, String lockerName, String lockerDetail, String location, String lockedTime, int groupSessionID) {
        FileLogger.write("===========================\n OnLockedGroup", "\n receiverID : " + receiverID + "\n lockerID : " + lockerID + "\n lockerName : " + lockerName + "\n location : " + location + "\n lockedTime : " + lockedTime + "\n groupID : " + groupSessionID + "\n===========================");
        Message msg = Message.obtain();
        msg.what = 1127;
        Bundle bundle = new Bundle();
        bundle.putCharSequence("success", "true");
        bundle.putCharSequence("lockerId", lockerID);
        bundle.putCharSequence("userName", lockerName);
        bundle.putCharSequence("location", location);
        bundle.putCharSequence("lockedTime", lockedTime);
        msg.setData(bundle);
        // locked is reset here; InitAndStartTask also sets it false after each start.
        this.player.locked = false;
        // The name is written through pttContext.player, so pttContext must be non-null here; this
        // method does not check it.
        this.player.pttContext.player.lockerName = lockerName;
        this.player.started = true;
        if (this.player.handler != null) {
            this.player.handler.sendMessage(msg);
        }
    }

    @Override
    public void OnFailLockGroup(String receiverID, String lockerID, String lockerName, int groupSessionID) {
        FileLogger.write("===========================\n OnFailLockGroup", "\n receiverID : " + receiverID + "\n lockerID : " + lockerID + "\n lockerName : " + lockerName + "\n groupID : " + groupSessionID + "\n===========================");
        Message msg = Message.obtain();
        // A failure reuses code 1127 with success "false" and carries no location or lockedTime.
        msg.what = 1127;
        Bundle bundle = new Bundle();
        bundle.putCharSequence("success", "false");
        bundle.putCharSequence("lockerId", lockerID);
        bundle.putCharSequence("userName", lockerName);
        msg.setData(bundle);
        // A failure updates state exactly like a success: locked becomes false, lockerName is set
        // and started becomes true.
        this.player.locked = false;
        this.player.pttContext.player.lockerName = lockerName;
        this.player.started = true;
        if (this.player.handler != null) {
            this.player.handler.sendMessage(msg);
        }
    }

    @Override
    public void OnResponseGroupLockInfo(String receiverID, String lockerID, String lockerName, String lockerDetail, String location, String lockedTime, int lockStatus, int groupSessionID) {
        // Lock-info responses go only to the log; lockStatus and lockerDetail are not used.
        FileLogger.write("===========================\n OnResponseGroupLockInfo", "\n receiverID : " + receiverID + "\n lockerID : " + lockerID + "\n lockerName : " + lockerName + "\n location : " + location + "\n lockedTime : " + lockedTime + "\n groupID : " + groupSessionID + "\n===========================");
    }
}
