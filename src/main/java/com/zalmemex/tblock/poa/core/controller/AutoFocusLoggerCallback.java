/*
 * Receives camera auto-focus movement notifications and logs, at error level, whether focusing
 * started or stopped, tagged with this class's simple name.
 */
package com.zalmemex.tblock.poa.core.controller;

import android.hardware.Camera;

import com.zalmemex.tblock.android.util.Logger;

class AutoFocusLoggerCallback implements Camera.AutoFocusMoveCallback {
	
    final Controller controller; 
    
    AutoFocusLoggerCallback(Controller controller){
    	this.controller = controller;
    }
    
    @Override
    public void onAutoFocusMoving(boolean start, Camera camera) {
        Logger.error(getClass().getSimpleName(), "onAutoFocusMoving start : " + start);
    }
}
