/*
 * Camera autofocus callback: logs whether focusing succeeded, cancels the autofocus, and has the
 * shared controller reset its focus areas in either case.
 */
package com.zalmemex.tblock.poa.core.controller;

import android.hardware.Camera;

import com.zalmemex.tblock.android.util.Logger;

class AutoFocusListener implements Camera.AutoFocusCallback {
	final Controller controller;

	AutoFocusListener(Controller controller) {
		this.controller = controller;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		Logger.error(this.getClass().getSimpleName(), "onAutoFocus success : " + success);
		camera.cancelAutoFocus();
		controller.resetFocusAreas(camera);
	}
	
}
