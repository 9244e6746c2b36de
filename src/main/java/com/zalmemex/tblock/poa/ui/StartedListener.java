/*
 * Records stream-start data on PlayerUI, then queues message 1105. PlayerHandler uses that message
 * to disable play, close the connecting dialog and open the dump file.
 */
package com.zalmemex.tblock.poa.ui;

import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.AudioInfo;
import com.zalmemex.tblock.poa.core.VideoInfo;
import com.zalmemex.tblock.poa.core.listener.OnStartedListener;

/**
 * Stream-start listener (onStarted() callback)
 */
class StartedListener implements OnStartedListener {
    final PlayerUI owner;
    
    /**
     * @param owner parent PlayerUI
     */
    StartedListener(PlayerUI owner) {
        this.owner = owner;
    }

    @Override
    public void onStarted(long videoBaseTS, long audioBaseTS, long metaBaseTS, VideoInfo videoInfo, AudioInfo audioInfo) {
        if (Logger.isDebugEnabled()) {
            Logger.debug("onStarted", "videoBaseTS=" + videoBaseTS + ", audioBaseTS=" + audioBaseTS + ", metaBaseTS=" + metaBaseTS);
        }
        // This log call has no isDebugEnabled guard, so the info objects are converted to strings
        // on every start.
        Logger.debug("onStarted", "videoInfo=" + videoInfo + ", audioInfo=" + audioInfo);

        // Only the video base timestamp becomes startTime; the audio and meta bases are only
        // logged. The fields are set before the message is sent, so the handler sees them.
        owner.startTime = videoBaseTS;
        owner.videoInfo = videoInfo;
        owner.audioInfo = audioInfo;

        Message msg = Message.obtain();
        msg.what = 1105;    // started
        owner.handler.sendMessage(msg);
    }
    
}    // end - StartedListener class
