package com.calritor.skytransceiver.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.client.wtConst;

/**
 * On connect, refreshes the whole UI from the service's server info, stream config and channel
 * info. This happens only if walkieTalkie.service is already set; the binder passed in is not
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
		
		if(walkieTalkie.service != null) {
			walkieTalkie.setUIAllRefresh(walkieTalkie.service.getServerInfo(), walkieTalkie.service.getStmConfig(), walkieTalkie.service.getChannelInfo());
		}		
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Disconnect is only logged; no UI state is cleared.
		if(Logger.isInfoEnabled()) Logger.info(wtConst.TAGS, "ServiceConnection onServiceDisconnected - className = " + className.toString());
	}
}
