/*
 * Reacts to telephony call-state changes for the player service and keeps PlayerService.isCalling
 * and PTTAudioManager's calling flag in step. On ringing or off-hook it marks a call as active,
 * turns the service's speaker setting off, records through isScoStoppedByCall whether Bluetooth
 * SCO was on, and asks PTTContextManager to unlock all players. On idle after a call it schedules
 * message 11100 on the service handler three seconds later, where ServiceMessageHandler restores
 * speaker or SCO routing, and it reapplies the saved volume. Every recognised state refreshes the
 * ringer mode, and the chosen message code goes to the WalkieTalkie activity when one exists.
 */
package com.calritor.skytransceiver.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.audio.PTTAudioManager;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContextManager;

class CallStateListener extends PhoneStateListener {
    final PlayerService service;

    CallStateListener(PlayerService playerService) {
        service = playerService;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        Logger.info(this.getClass().getSimpleName(), "onCallStateChanged" + " state=" + state + " incomingNumber=" + incomingNumber);
        // Any state not matched below keeps this idle code.
        int msg = PlayerService.MSG_CALL_STATE_IDLE;
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Logger.debug(wtConst.TAGS, "TelephonyManager.CALL_STATE_IDLE" + " isBluetoothScoOn="
                        + PTTAudioManager.getInstance().isBluetoothScoOn());
                // This runs before isCalling is reset, so the delayed routing restore is sent only
                // when a call has just ended, not on a repeated idle event.
                if (PlayerService.isCalling) {
                    service.serviceHandler.sendEmptyMessageDelayed(11100, 3000);
                }
                // Reloads the stored volume and applies it again now that the call has finished.
                int currentVolume = PTTAudioManager.getInstance().loadAudioVolume();
                PTTAudioManager.getInstance().setAudioVolume(currentVolume);
                PTTAudioManager.getInstance().setCalling(false);
                PlayerService.isCalling = false;
                PTTAudioManager.getInstance().setRingerModeChanged();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Logger.debug(wtConst.TAGS, "TelephonyManager.CALL_STATE_OFFHOOK" + " isBluetoothScoOn="
                        + PTTAudioManager.getInstance().isBluetoothScoOn());
                msg = PlayerService.MSG_CALL_STATE_OFFHOOK;
                PlayerService.isCalling = true;
                PTTAudioManager.getInstance().setCalling(true);
                service.setAudioManagerSpeakerChange(false);
                if (PTTAudioManager.getInstance().isBluetoothScoOn()) {
                    // ServiceMessageHandler's 11100 case reads this flag to decide whether to
                    // bring SCO back after the call.
                    PlayerService.isScoStoppedByCall = true;
                }
                PTTAudioManager.getInstance().setRingerModeChanged();

                PTTContextManager.getInstance().setPlayerRequestUnlockAll();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Logger.debug(wtConst.TAGS, "TelephonyManager.CALL_STATE_RINGING" + " isBluetoothScoOn="
                        + PTTAudioManager.getInstance().isBluetoothScoOn());
                msg = PlayerService.MSG_CALL_STATE_RINGING;
                PlayerService.isCalling = true;
                PTTAudioManager.getInstance().setCalling(true);
                service.setAudioManagerSpeakerChange(false);
                if (PTTAudioManager.getInstance().isBluetoothScoOn()) {
                    PlayerService.isScoStoppedByCall = true;
                }
                PTTAudioManager.getInstance().setRingerModeChanged();
                PTTContextManager.getInstance().setPlayerRequestUnlockAll();
                break;
        }
        // The activity may not be running, so the code is forwarded only when its static instance
        // exists.
        if (WalkieTalkie.instance != null) {
            WalkieTalkie.instance.callStateChanged(msg);
        }
    }
}
