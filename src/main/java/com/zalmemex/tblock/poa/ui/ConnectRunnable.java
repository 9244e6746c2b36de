package com.zalmemex.tblock.poa.ui;

import com.zalmemex.tblock.poa.core.PoaConst;
import android.os.Message;

import java.util.HashMap;

/**
 * {@link PlayerUI} runnable that stops a running playback or starts a new one
 */
class ConnectRunnable implements Runnable {
    final PlayerUI owner;
    
    /**
     * @param owner parent PlayerUI
     */
    ConnectRunnable(PlayerUI owner) {
        this.owner = owner;
    }

    /*
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run () {
        // This works as a toggle. In state 1003 it stops and releases; in any other state it
        // starts from PoaConfig.playUri.
        if (owner.playerController.getState() == PoaConst.CONTROLLER_STATE_STARTED) {
            owner.stopPlayback();
            owner.releasePlayer();
        } else {
            // 1102 is sent first so the "Connecting..." dialog shows while prepare and start run.
            Message msg = Message.obtain();
            msg.what = 1102;    // connecting
            owner.handler.sendMessage(msg);
            owner.playerController.setDataSourceUri(PoaConfig.playUri);
            HashMap params = new HashMap();
            owner.playerController.prepare(params);
            owner.playerController.start(0.0f);
        }    // endif
    }

}
