/*
 * Lowers the priority of whichever thread runs this Runnable to background. When PTTAudioManager
 * reports Bluetooth SCO on, it resets the shared AudioManager to MODE_NORMAL and logs the mode
 * before and after. When SCO is off it does nothing.
 */
package com.calritor.skytransceiver.service;

import android.media.AudioManager;
import android.os.Process;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.audio.PTTAudioManager;

class PlayerUnlockTask implements Runnable {
    final PlayerService service;

    PlayerUnlockTask(PlayerService playerService) {
        this.service = playerService;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        if (PTTAudioManager.getInstance().isBluetoothScoOn()) {
            Logger.debug(this.getClass().getSimpleName(), "playerUnlock" + " audioManager.getMode="
                    + PlayerService.audioManager.getMode());
            PlayerService.audioManager.setMode(AudioManager.MODE_NORMAL);
            Logger.debug(this.getClass().getSimpleName(), "playerUnlock" + " audioManager.getMode="
                    + PlayerService.audioManager.getMode());
        }

    }
}
