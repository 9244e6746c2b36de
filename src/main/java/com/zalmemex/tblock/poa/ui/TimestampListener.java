/*
 * Timestamp callback for PlayerUI; onPlaybackTimestampUpdated is empty, so presentation timestamps
 * that reach this listener are dropped.
 */
package com.zalmemex.tblock.poa.ui;

import com.zalmemex.tblock.poa.core.listener.OnPlaybackTimestampUpdatedListener;

/**
 * Presentation-timestamp update listener
 */
class TimestampListener implements OnPlaybackTimestampUpdatedListener {
    final PlayerUI owner;
    
    /**
     * @param owner parent PlayerUI
     */
    TimestampListener(PlayerUI owner) {
        this.owner = owner;   
    }    
    
    @Override
    public void onPlaybackTimestampUpdated(int trackType, long timestamp) {
    }

}
