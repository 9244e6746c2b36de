/*
 * Rendered-data callback for PlayerUI. Both onTrackDataRendered overloads are empty, so rendered
 * packets are ignored and do not reach the handler or the dump file.
 */
package com.zalmemex.tblock.poa.ui;

import com.zalmemex.tblock.poa.core.listener.OnTrackDataRenderedListener;

/**
 * Rendered track-data listener
 */
class TrackRenderedListener implements OnTrackDataRenderedListener {
    final PlayerUI owner;
    
    /**
     * @param owner parent PlayerUI
     */
    TrackRenderedListener(PlayerUI owner) {
        this.owner = owner;
    }

    @Override
    public void onTrackDataRendered(int trackType, int subTrackType, byte[] data, int offset, int length, long ts) {
    }
    
    @Override
    public void onTrackDataRendered(int trackType, int subTrackType, byte[] data, int offset, int length, long ts, int timestamp) {
    }
    
}
