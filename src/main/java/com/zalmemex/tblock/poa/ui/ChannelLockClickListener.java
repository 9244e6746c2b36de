/*
 * Toggles a channel lock from a button in a ChannelSessionAdapter row. It reads the session
 * controller's lock status and requests a lock when the channel is unlocked, or an unlock when
 * this client holds it. It then tints the button yellow or light gray.
 */
package com.zalmemex.tblock.poa.ui;

import com.zalmemex.tblock.poa.core.PoaConst;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

/**
 * Lock-button click listener
 */
class ChannelLockClickListener implements View.OnClickListener {
    final ChannelSessionAdapter owner;
    private final ChannelSession panel;
    private final Button button;
    
    /**
     * @param owner parent ChannelSessionAdapter
     * @param panel ChannelSession to operate on
     * @param button lock-button
     */
    ChannelLockClickListener(ChannelSessionAdapter owner, ChannelSession panel, Button button) {
        this.owner = owner;
        this.panel = panel;
        this.button = button;
    }

    /*
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick (View v) {
        // Any other status leads to no request and no colour change. The colour is set right after
        // the request, before any lock or unlock event comes back.
        if (panel.getController().getChannelLockStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_UNLOCKED) {
            panel.requestLock();
            button.setBackgroundColor(Color.YELLOW);
        } else if (panel.getController().getChannelLockStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME) {
            panel.requestUnlock();
            button.setBackgroundColor(Color.LTGRAY);
        }
    }

}    // end - ChannelLockClickListener class
