/*
 * Handles a launcher logout broadcast. If its "LAUNCHERLOGOUT" extra matches the one-time value in
 * PlayerService, it posts message 999 to the running service's handler.
 */
package com.calritor.skytransceiver.br;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.calritor.skytransceiver.service.PlayerService;

public class LauncherEventListner extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String strLoginOTP = intent.getStringExtra("LAUNCHERLOGOUT");
		// A missing extra reads as null, and equals never matches null, so only an exact match
		// posts the message.
		if(PlayerService.strLauncherOTP.equals(strLoginOTP)) {
			Message msg = Message.obtain();
			msg.what = 999;
			
			try {
				if(PlayerService.instance != null) {
					PlayerService.instance.serviceHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
