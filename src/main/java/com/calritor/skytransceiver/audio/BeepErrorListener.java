/*
 * Error counterpart of the completion listener: on a beep playback error it posts the same service
 * message and re-enables capture for the lock beeps, so a failed beep does not leave those steps
 * undone.
 */
package com.calritor.skytransceiver.audio;

import android.media.MediaPlayer;

import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.service.PlayerService;

class BeepErrorListener implements MediaPlayer.OnErrorListener {

    final PTTBeepManager beepManager;
    private final PTTBeepManager.BEEP_TYPE beepType;

    BeepErrorListener(PTTBeepManager beepManager, PTTBeepManager.BEEP_TYPE beepType) {
        this.beepManager = beepManager;
        this.beepType = beepType;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if(PlayerService.instance != null) {
            PlayerService.instance.serviceHandler.sendEmptyMessage(PlayerService.MSG_UNLOCKED_DELAYED);
        }

        if((PTTBeepManager.BEEP_TYPE.lock_by_me_song.equals(beepType) || PTTBeepManager.BEEP_TYPE.group_locked_song.equals(beepType)) && PTTContextManager.getInstance().getCurrentPTTContext() != null) {
            PTTContextManager.getInstance().getCurrentPTTContext().playerCaptureAudioEnable(true);
        }
        // Returning false makes MediaPlayer also call its OnCompletionListener, so the completion
        // listener set beside this one runs the same steps again.
        return false;
    }
}
