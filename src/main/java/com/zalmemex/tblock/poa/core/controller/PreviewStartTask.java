/*
 * Runnable that waits half a second and then binds the controller's camera to the preview surface.
 * If the task was made for a channel-leave callback, it also hands the camera to the video
 * capturer. It then tells any camera-changed listener which camera is current.
 */
package com.zalmemex.tblock.poa.core.controller;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.VideoCapturer;
import com.zalmemex.tblock.poa.core.listener.ListenerCallbackHandler;

class PreviewStartTask implements Runnable {
	
	final Controller controller;
	private final int callbackType;
	
	PreviewStartTask(Controller controller, int callbackType){
		this.controller = controller;
		this.callbackType = callbackType;
	}
	
	@Override
	public void run() {
		
		try {
			// sleep is static, so this pauses whichever thread runs the task for 500 ms before
			// binding.
			Thread.currentThread().sleep(500);
			
			if (Logger.isDebugEnabled()) {
				Logger.debug("controller", "setPreviewDisplay : ");
			}
			
			controller.bindPreviewSurface();
			
			if (callbackType == ListenerCallbackHandler.CALLBACK_TYPE_CHANNEL_LEAVED && VideoCapturer.getInstance() != null) {
				VideoCapturer.getInstance().updateCamera(controller.camera);
			}
	
			if (controller.getOnCameraChangedListener() != null) controller.getOnCameraChangedListener().onCameraChanged(controller.currentCamera);
			
		} catch (Exception e) {
			Logger.error("controller", "startCameraPreview error", e);
		} finally {
			// This runs in finally so the controller's camera-switch flag is cleared even when
			// binding or a listener throws; such errors are only logged.
			controller.changingCamera = false;
		}
	}
}
