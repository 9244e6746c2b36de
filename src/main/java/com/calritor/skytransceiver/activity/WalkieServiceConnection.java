package com.calritor.skytransceiver.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.client.wtConst;

/**
 * On connect, refreshes the whole UI from the service's server info, stream config and channel
 * info. This happens only if walkieTalkie.pttContext is already set; the binder passed in is not
 * used.
 */
class WalkieServiceConnection implements ServiceConnection {
	final WalkieTalkie walkieTalkie;
	
	WalkieServiceConnection(WalkieTalkie walkieTalkie) {
		this.walkieTalkie = walkieTalkie;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder iservice) {
		if(Logger.isInfoEnabled()) Logger.info(wtConst.TAGS,"ServiceConnection onServiceConnected - className = " + className.toString() + " iservice = "+iservice);
		
		if(walkieTalkie.pttContext != null) {
			walkieTalkie.setUIAllRefresh(walkieTalkie.pttContext.getServerInfo(), walkieTalkie.pttContext.getStmConfig(), walkieTalkie.pttContext.getChannelInfo());
		}		
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Disconnect is only logged; no UI state is cleared.
		if(Logger.isInfoEnabled()) Logger.info(wtConst.TAGS, "ServiceConnection onServiceDisconnected - className = " + className.toString());
	}
}
