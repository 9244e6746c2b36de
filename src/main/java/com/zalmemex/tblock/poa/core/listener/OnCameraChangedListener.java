/*
 * Told the identifier of the camera now in use after a switch.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnCameraChangedListener { 
	
	public void onCameraChanged(String cameraId);

}
