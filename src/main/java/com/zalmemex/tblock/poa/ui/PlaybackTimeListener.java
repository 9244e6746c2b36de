package com.zalmemex.tblock.poa.ui;

import com.zalmemex.tblock.poa.core.listener.OnPlaybackTimeUpdatedListener;

/**
 * Playback-position update listener
 */
class PlaybackTimeListener implements OnPlaybackTimeUpdatedListener {
    final PlayerUI owner;
    
    /**
     * @param owner parent PlayerUI
     */
    PlaybackTimeListener(PlayerUI owner) {
        this.owner = owner;
    }

    /**
     * Called when the playback position changes
     * @param timeMillis current playback time
     */
    @Override
    public void onPlaybackTimeUpdated (float timeMillis ) {
        // The value is stored directly without posting a message. Nothing is redrawn here; readers
        // pick it up later.
        owner.currentPosition = timeMillis;
    }

}    // end - PlaybackTimeListener class
