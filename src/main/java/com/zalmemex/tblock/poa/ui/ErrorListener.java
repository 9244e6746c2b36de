/*
 * Forwards a player error to the PlayerUI handler as message 1100, with errorCode and message
 * stored in the message Bundle under those keys. PlayerHandler reads both keys to build its alert,
 * so renaming a key here needs the same change there.
 */
package com.zalmemex.tblock.poa.ui;

import android.os.Bundle;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.listener.OnErrorListener;

/**
 * Playback-error listener
 */
class ErrorListener implements OnErrorListener {
    final PlayerUI owner;
    
    /**
     * @param owner parent PlayerUI
     */
    ErrorListener(PlayerUI owner) {
        this.owner = owner;
    }

    @Override
    public void onError(String errorCode, String message) {
        if (Logger.isDebugEnabled()) {
            Logger.debug("OnErrorListener", "OnErrorListener : errorCode=" + errorCode + " : message=" + message);
        }
        Message msg = Message.obtain();
        msg.what = 1100;    // error
        Bundle data = new Bundle();
        data.putString("errorCode", errorCode);
        data.putString("message", message);
        msg.setData(data);
        owner.handler.sendMessage(msg);
    }    // end - onError method
    
}    // end - ErrorListener class
