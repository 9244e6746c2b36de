/*
 * Turns every observed content change into an empty message with code 100 on the given Handler.
 * The same Handler is passed to the superclass, so onChange itself runs on that Handler's thread.
 */
package com.calritor.skytransceiver.util;

import android.database.ContentObserver;
import android.os.Handler;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.client.wtConst;

public class SettingsContentObserver extends ContentObserver {
	
	
	Handler	handler;
	
	public SettingsContentObserver(Handler handler) {
		super( handler );
		this.handler = handler;
	}

	 @Override
	 public boolean deliverSelfNotifications() {
	     return super.deliverSelfNotifications();
	 }

	 @Override
	 public void onChange(boolean selfChange) {
		 super.onChange(selfChange);

		 Logger.debug(wtConst.TAGS, "onChange - " + selfChange );
		 handler.sendEmptyMessage(100);
	}
     
}
