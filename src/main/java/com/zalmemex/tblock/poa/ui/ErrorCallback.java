/*
 * Error callback for MultiPlayerActivity. It logs the error code and message at error level, but
 * only when debug logging is enabled. Nothing is sent to a handler, so this listener changes
 * nothing on screen.
 */
package com.zalmemex.tblock.poa.ui;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.listener.OnErrorListener;

/**
 * Playback-error listener
 */
class ErrorCallback implements OnErrorListener {
    final MultiPlayerActivity owner;
    
    /**
     * @param owner parent MultiPlayerActivity
     */
    ErrorCallback(MultiPlayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onError(String errorCode, String message) {
        if (Logger.isDebugEnabled()) {
            Logger.error("OnErrorListener", "OnErrorListener : errorCode=" + errorCode + " : message=" + message);
        }
    }    // end - onError method
    
}
