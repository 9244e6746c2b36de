/*
 * Runs a ChannelSession start: it sets the session's uri on its controller, prepares with an empty
 * parameter map and starts at 0.0. The order matters, since prepare follows the data source and
 * start follows prepare. Any exception is only logged at error level, and nothing else here
 * reports the failure.
 */
package com.zalmemex.tblock.poa.ui;

import com.zalmemex.tblock.android.util.Logger;

import java.util.HashMap;

/*
 * ChannelSession runnable (starts streaming)
 */
class StreamStartRunnable implements Runnable {
    final ChannelSession owner;
    
    /**
     * @param owner parent ChannelSession
     */    
    StreamStartRunnable(ChannelSession owner) {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run () {
        try {
            HashMap params = new HashMap();
            owner.controller.setDataSourceUri(owner.uri);
            owner.controller.prepare(params);
            owner.controller.start(0.0f);
        } catch (Exception e) {
            if (Logger.isErrorEnabled()) {
                Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + ": onStart : error occured!!  ", e);
            }
        }
    }

}
