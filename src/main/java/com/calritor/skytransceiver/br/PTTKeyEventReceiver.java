/*
 * Turns hardware push-to-talk key broadcasts from several devices into channel lock and unlock
 * calls on PTTContextManager. Every press sends sendChannelLock and every release sends
 * sendChannelUnLock, always with lock id 1 and 0 as the second argument. One action instead
 * carries a KeyEvent extra and is split by that event's key action. Unrecognised actions are only
 * written to the file log.
 */
package com.calritor.skytransceiver.br;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.util.FileLogger;

public class PTTKeyEventReceiver extends BroadcastReceiver
{
	public static final String ACTION_BLUEBIRD_KEY_PTT_PRESS = "kr.co.bluebird.android.barcodeservice.KEY_PTT_PRESS";
	public static final String ACTION_BLUEBIRD_KEY_PTT_RELEASE = "kr.co.bluebird.android.barcodeservice.KEY_PTT_RELEASE";
	
	public static final String ACTION_AIRPTT_LOCK_PRESS = "com.zalmemex.airptt.action.pttkey.ACTION_DOWN";
	public static final String ACTION_AIRPTT_LOCK_RELEASE = "com.zalmemex.airptt.action.pttkey.ACTION_UP";

	public static final String ACTION_POINTMOBILE_INTENT_BROADCAST_KEY = "device.common.BROADCAST_KEYEVENT";
	public static final String ACTION_POINTMOBILE_EXTRA_BROADCAST_KEY = "EXTRA_KEYEVENT";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action 			= intent.getAction();
		
		Logger.info(wtConst.TAGS, "PTTKeyEventReceiver action=" + action);
		Bundle bundle 			= intent.getExtras();
		FileLogger.write("broadcast", "begin", action);

		// Two action pairs map directly: press locks and release unlocks. There is no debounce, so
		// duplicate press broadcasts each send a lock.
		if( action.equals(ACTION_AIRPTT_LOCK_PRESS) )
		{
			int lockId = 1;
			PTTContextManager.getInstance().sendChannelLock(lockId, 0);
		}
		else if( action.equals(ACTION_AIRPTT_LOCK_RELEASE) )
		{
			int lockId = 1;
			PTTContextManager.getInstance().sendChannelUnLock(lockId, 0);
		}
		else if( action.equals(ACTION_BLUEBIRD_KEY_PTT_PRESS) )
		{
			int lockId = 1;
			PTTContextManager.getInstance().sendChannelLock(lockId, 0);
		}
		else if( action.equals(ACTION_BLUEBIRD_KEY_PTT_RELEASE) )
		{
			int lockId = 1;
			PTTContextManager.getInstance().sendChannelUnLock(lockId, 0);
		}
		else if( action.equals(ACTION_POINTMOBILE_INTENT_BROADCAST_KEY) )
		{
			KeyEvent event = intent.getParcelableExtra(ACTION_POINTMOBILE_EXTRA_BROADCAST_KEY);
			if( event != null )
			{
				// Only ACTION_DOWN locks, and ACTION_UP or any other key action unlocks. So a down
				// then up pair gives one lock followed by one unlock.
				if( event.getAction() == KeyEvent.ACTION_DOWN )
				{
					int lockId = 1;
					PTTContextManager.getInstance().sendChannelLock(lockId, 0);
				}
				else
				{
					int lockId = 1;
					PTTContextManager.getInstance().sendChannelUnLock(lockId, 0);
				}
			}
			else
			{
				// A broadcast without the KeyEvent extra changes no channel state and is only
				// logged.
				FileLogger.write("broadcast", "KeyEvent is null", "EXTRA_KEY=" + ACTION_POINTMOBILE_EXTRA_BROADCAST_KEY);
			}
		}
		
		FileLogger.write("broadcast", "end", action);
	}
}
