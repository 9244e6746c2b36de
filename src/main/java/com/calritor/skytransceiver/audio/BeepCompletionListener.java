/*
 * When a beep's MediaPlayer finishes, posts MSG_UNLOCKED_DELAYED to the running PlayerService, if
 * there is one, and, for the two lock beeps only, turns capture audio back on for the current PTT
 * context.
 */
package com.calritor.skytransceiver.audio;

import android.media.MediaPlayer;

import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.service.PlayerService;

class BeepCompletionListener implements MediaPlayer.OnCompletionListener {

    final PTTBeepManager beepManager;
    private final PTTBeepManager.BEEP_TYPE beepType;

    BeepCompletionListener(PTTBeepManager beepManager, PTTBeepManager.BEEP_TYPE beepType) {
        this.beepManager = beepManager;
        this.beepType = beepType;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if(PlayerService.instance != null) {
            PlayerService.instance.serviceHandler.sendEmptyMessage(PlayerService.MSG_UNLOCKED_DELAYED);
        }

        // Skipped when no PTT context is current; other beep types leave capture as it is.
        if((PTTBeepManager.BEEP_TYPE.lock_by_me_song.equals(beepType) || PTTBeepManager.BEEP_TYPE.group_locked_song.equals(beepType)) && PTTContextManager.getInstance().getCurrentPTTContext() != null) {
            PTTContextManager.getInstance().getCurrentPTTContext().playerCaptureAudioEnable(true);
        }
    }
}
