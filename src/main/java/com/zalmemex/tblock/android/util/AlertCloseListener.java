/*
 * Dialog click listener that logs the close and, if given a handler, posts a message carrying the
 * what code chosen at construction.
 */
package com.zalmemex.tblock.android.util;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

class AlertCloseListener implements DialogInterface.OnClickListener {

	private final Handler handler;
	private final int what;
	
	AlertCloseListener(Handler handler, int what) {
		this.handler = handler;
		this.what = what;
	}
	
	@Override
    public void onClick(DialogInterface dialog, int which) {
    	if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName() , "alert box closed");
    	
    	// With a null handler the listener only logs.
    	if(this.handler == null) return;
    	
    	Message msg = Message.obtain();
    	msg.what = this.what;
        this.handler.sendMessage(msg);
    }
}
