/*
 * Callback that NativeAudioTrack.notifyPeriodic calls on its registered listener.
 */
package com.zalmemex.tblock.poa.core;

public interface PeriodicListener {
	public void onPeriodicNotification();
	
}
