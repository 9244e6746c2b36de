/*
 * Handler tied to WalkieTalkie that logs each message it receives; the switch has no cases, so no
 * code triggers further action.
 */
package com.calritor.skytransceiver.activity;

import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;

class TimerHandler extends Handler
{

	private final WalkieTalkie activity;

	TimerHandler( WalkieTalkie activity )
	{
		this.activity = activity;
	}

	@Override
	public void handleMessage( Message msg )
	{
		Logger.debug( WalkieTalkie.class.getSimpleName(), "timerHandler msg=" + msg );

		switch( msg.what )
		{
		}
	}
}
