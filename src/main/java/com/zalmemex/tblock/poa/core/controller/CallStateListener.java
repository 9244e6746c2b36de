/*
 * Logs each telephony call-state change under the "Controller" tag and then stores the raw state
 * in the owning Controller's callState field. getCallState later reads that field.
 */
package com.zalmemex.tblock.poa.core.controller;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalmemex.tblock.android.util.Logger;

public class CallStateListener extends PhoneStateListener 
{
	final Controller controller;
	public CallStateListener(Controller controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
	        case TelephonyManager.CALL_STATE_IDLE:
	        	Logger.info("Controller","TelephonyManager.CALL_STATE_IDLE");
	            break;	            
	        case TelephonyManager.CALL_STATE_RINGING:
	        	Logger.info("Controller","TelephonyManager.CALL_STATE_RINGING");
	            break;
	        case TelephonyManager.CALL_STATE_OFFHOOK:
	        	Logger.info("Controller","TelephonyManager.CALL_STATE_OFFHOOK");
	            break;
	        default:
	            break;
        }	
       // This runs after the switch for every state, so even a value the switch does not name
       // overwrites the stored state.
       controller.callState = state;
    }  
}
