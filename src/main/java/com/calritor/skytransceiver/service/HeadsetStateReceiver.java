/*
 * Switches audio routing for the player service according to a broadcast's integer "state" extra.
 * With state 1 it turns the speakerphone off and, outside a phone call, stops Bluetooth SCO for a
 * connected Bluetooth headset. With state 0 it re-enables the speakerphone if
 * PlayerService.isSpeakerOn is set, or otherwise restarts SCO outside a call. Both branches notify
 * the WalkieTalkie handler through PTTContextManager. The 0 branch also releases a type-2 channel
 * lock held by a volume or headset-hook key, and beeps are reinitialised after every broadcast.
 */
package com.calritor.skytransceiver.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.audio.PTTAudioManager;
import com.calritor.skytransceiver.audio.PTTBeepManager;
import com.calritor.skytransceiver.bluetooth.PTTBTHeadsetManager;
import com.calritor.skytransceiver.core.PTTContextManager;

class HeadsetStateReceiver extends BroadcastReceiver {
    final PlayerService service;

    HeadsetStateReceiver(PlayerService playerService) {
        service = playerService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The intent must carry extras with an integer state; the value is unboxed directly with
        // no check.
        int state = (Integer) intent.getExtras().get("state");
        Logger.debug(HeadsetStateReceiver.class.getSimpleName(), "HeadsetStateReceiver action=" + action + ", state=" + state
                + ", isCalling=" + PlayerService.isCalling);
        Logger.debug(HeadsetStateReceiver.class.getSimpleName(), "HeadsetStateReceiver audioManager.isSpeakerphoneOn() - "
                + PlayerService.audioManager.isSpeakerphoneOn() + " audioManager.isBluetoothScoOn() - " + PlayerService.audioManager.isBluetoothScoOn()
                + ", PlayerService.isSpeakerOn=" + PlayerService.isSpeakerOn);

        if (state == 1) {

            // Clearing the flag means the next headset-hook message in ServiceMessageHandler
            // starts from the unpressed state.
            PlayerService.isMediaButtonPress = false;
            PlayerService.audioManager.setSpeakerphoneOn(false);

            if (!(PTTAudioManager.getInstance().isCalling())) {

                if (PTTBTHeadsetManager.getInstance().isHeadsetConnected(PlayerService.instance)) {
                    PTTBTHeadsetManager.getInstance().stopBluetoothSCO(PlayerService.audioManager);
                }

            }
            PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(11101);
        } else if (state == 0) {

            // With the speaker preference off, audio goes to Bluetooth SCO when a Bluetooth
            // headset is connected and no call is active.
            if (!PlayerService.isSpeakerOn) {
                PlayerService.audioManager.setSpeakerphoneOn(false);

                if (!(PTTAudioManager.getInstance().isCalling())) {
                    if (PTTBTHeadsetManager.getInstance().isHeadsetConnected(PlayerService.instance)) {
                        PTTBTHeadsetManager.getInstance().startBluetoothSCO(PTTAudioManager.getInstance().getAudioManager(), PlayerService.instance);
                    }
                }
            } else {
                PlayerService.audioManager.setSpeakerphoneOn(true);
            }
            PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(11102);
            // ServiceMessageHandler takes a type-2 lock with sendChannelLock(2,
            // KEYCODE_HEADSETHOOK), and this branch releases such a lock held by a volume or hook
            // key.
            if (service.currentPttContext.getLockType() == 2) {
                int lock_keyCode = service.currentPttContext.getLastLockKeyCode();
                if (lock_keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || lock_keyCode == KeyEvent.KEYCODE_VOLUME_UP
                        || lock_keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                    service.currentPttContext.sendChannelUnLock(2, lock_keyCode);
                }
            }
        }

        PTTBeepManager.getInstance().initBeep();
    }
}
