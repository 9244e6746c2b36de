package com.zalmemex.tblock.poa.ui;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.listener.OnConnectedListener;

/**
 * Connect-status listener
 */
class ConnectedListener implements OnConnectedListener {
    final PlayerUI owner;
    
    /**
     * @param owner parent PlayerUI
     */
    ConnectedListener(PlayerUI owner) {
        this.owner = owner;
    }

    @Override
    public void onConnected() {
        // This only logs and posts no message. The UI shows a running stream only after the 1105
        // start message.
        if (Logger.isDebugEnabled()) {
            Logger.debug("OnConnectedListener", "OnConnectedListener :");
        }
    }    // end - onConnected method

}    // end - ConnectedListener class
