/*
 * On stream end, sends an empty 1104 (stopped) message to each of the four entries in
 * MultiPlayerActivity.handlers. The entries get the message no matter which player stopped, so the
 * array must hold four non-null handlers.
 */
package com.zalmemex.tblock.poa.ui;

import com.zalmemex.tblock.poa.core.listener.OnStoppedListener;

/**
 * Stream-end listener
 */
class StoppedCallback implements OnStoppedListener {
    final MultiPlayerActivity owner;
    
    /**
     * @param owner parent MultiPlayerActivity
     */
    StoppedCallback(MultiPlayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onStopped() {
        owner.handlers[0].sendEmptyMessage(1104);
        owner.handlers[1].sendEmptyMessage(1104);        
        owner.handlers[2].sendEmptyMessage(1104);
        owner.handlers[3].sendEmptyMessage(1104); 
    }
    
}
