/*
 * Connect button for one channel-session row. Each click reads the controller state and starts the
 * session in the background unless the state is started; when it is started, it stops and releases
 * the session. The button label flips at click time, not when the controller reports the change.
 */
package com.zalmemex.tblock.poa.ui;

import com.zalmemex.tblock.poa.core.PoaConst;
import android.view.View;
import android.widget.Button;

import com.zalmemex.tblock.android.util.Logger;

/**
 * Connect-button click listener (per channel-session)
 */
class ConnectClickListener implements View.OnClickListener {
    final ChannelSessionAdapter owner;
    private final Button button;
    private final ChannelSession panel;

    /**
     * @param owner parent ChannelSessionAdapter
     * @param panel ChannelSession to operate on
     * @param button connect-button
     */
    ConnectClickListener(ChannelSessionAdapter owner, ChannelSession panel, Button button) {
        this.owner = owner;
        this.panel = panel;
        this.button = button;
    }

    /*
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick (View v) {
        int state = panel.getController().getState();
        
        Logger.debug(getClass().getSimpleName(), "btn_connect state : " + state);
        
        // Every state except CONTROLLER_STATE_STARTED starts the session, so a click while an
        // earlier start has not yet reached that state requests another start.
        if (state != PoaConst.CONTROLLER_STATE_STARTED) {
            // connect
            panel.startInBackground();
            button.setText("disconnect");
        } else if (state == PoaConst.CONTROLLER_STATE_STARTED) {
            // disconnect
            panel.stopAndRelease();
            button.setText("connect");
        }    // end if            
    }

}
