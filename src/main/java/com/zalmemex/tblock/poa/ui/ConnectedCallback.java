/*
 * Connection callback for MultiPlayerActivity. Its onConnected is empty, so a connection changes
 * nothing on that screen through this listener.
 */
package com.zalmemex.tblock.poa.ui;

import com.zalmemex.tblock.poa.core.listener.OnConnectedListener;

/**
 * Connect-status listener
 */
class ConnectedCallback implements OnConnectedListener {
    final MultiPlayerActivity owner;
    
    /**
     * @param owner parent MultiPlayerActivity
     */
    ConnectedCallback(MultiPlayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onConnected() {
    }
    
}
