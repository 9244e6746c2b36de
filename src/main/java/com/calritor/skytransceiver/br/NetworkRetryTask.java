/*
 * A Runnable that lowers its thread to background priority and then asks PTTContextManager to
 * restart all its retry handlers.
 */
package com.calritor.skytransceiver.br;

import android.os.Process;

import com.calritor.skytransceiver.core.PTTContextManager;

class NetworkRetryTask implements Runnable {
	final NetworkEventListner listener;
	NetworkRetryTask(NetworkEventListner net ){
		listener		= net;

	}
	@Override
	public void run(){
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		PTTContextManager.getInstance().retryHandlerStartAll();
	}
}
