/*
 * Start callback for MultiPlayerActivity. Its onStarted ignores the base timestamps and stream
 * info, so a stream start changes nothing on that screen through this listener.
 */
package com.zalmemex.tblock.poa.ui;

import com.zalmemex.tblock.poa.core.AudioInfo;
import com.zalmemex.tblock.poa.core.VideoInfo;
import com.zalmemex.tblock.poa.core.listener.OnStartedListener;

/**
 * Stream-start listener
 */
class StartedCallback implements OnStartedListener {
    final MultiPlayerActivity owner;
    
    /**
     * @param owner parent MultiPlayerActivity
     */
    StartedCallback(MultiPlayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onStarted(long videoBaseTS, long audioBaseTS, long metaBaseTS, VideoInfo videoInfo, AudioInfo audioInfo) {
    }
    
}
