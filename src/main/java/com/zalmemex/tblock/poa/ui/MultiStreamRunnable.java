package com.zalmemex.tblock.poa.ui;

import com.zalmemex.tblock.poa.core.PoaConst;
import java.util.HashMap;

/**
 * {@link MultiPlayerActivity} runnable
 */
class MultiStreamRunnable implements Runnable {
    final MultiPlayerActivity owner;
    
    /**
     * @param owner parent MultiPlayerActivity
     */
    MultiStreamRunnable(MultiPlayerActivity owner) {
        this.owner = owner;
    }

    /*
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run () {
        // The controllers array must hold at least four entries. A controller in state 1003
        // triggers stopping and releasing all players; any other controller is started.
        for (int i=0; i<4; i++) {
            if (owner.controllers[i].getState() == PoaConst.CONTROLLER_STATE_STARTED) {
                owner.stopPlayers();
                owner.releasePlayers();
                return;
            } else {
                // Every controller plays the URI stored by the settings screens.
                owner.controllers[i].setDataSourceUri(SettingsActivity.getConfigString(owner, "dataSourceURI1", PoaConfig.playUri));
                HashMap params = new HashMap();
                owner.controllers[i].prepare(params);
                owner.controllers[i].start(0.0f);
            }
        }    // end for
    }

}
