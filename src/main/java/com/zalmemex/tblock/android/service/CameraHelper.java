/*
 * Camera utilities: setZoom writes one zoom rate into three parameter keys, and
 * getAdjustedVideoSize picks a supported preview size for a requested width and height.
 */
package com.zalmemex.tblock.android.service;

import android.hardware.Camera;
import android.hardware.Camera.Size;

import com.zalmemex.tblock.android.util.Logger;

import java.util.List;

public class CameraHelper {
	
	public static void setZoom(float zoomRate, Camera camera) {
		Camera.Parameters param = camera.getParameters();
		// The zoom key gets the rate truncated to an int and the other two keys get the full float
		// text, so 2.7 gives "2" and "2.7".
		param.set("zoom", String.valueOf((int) zoomRate));
		param.set("digi-zoom", String.valueOf(zoomRate));
		param.set("taking-picture-zoom", String.valueOf(zoomRate));
		camera.setParameters(param);
	}
	
    public static int[] getAdjustedVideoSize(Camera.Parameters parameters, int screenAngle, int width, int height) {
    	
	int[] rv = new int[2];
	
	// At 90 degrees with a taller-than-wide request the sides are swapped, so 720x1280 is searched
	// as 1280x720.
	if (screenAngle == 90 && height > width) {
	    rv[0] = height;
	    rv[1] = width;
	} else {
	    rv[0] = width;
	    rv[1] = height;
	}
    	
	int margin = 100000;
	boolean isCanVideoSize = false;
	int adjWidth = 0;
	int adjHeight = 0;
	
	List<Size> lsSize = parameters.getSupportedPreviewSizes();
	for(Size size : lsSize){
		if (Logger.isDebugEnabled()) {Logger. debug("CameraManager.getAdjustedVideoSize", size.width+":"+size.height);}			
		// An exact match ends the loop and keeps the target. For example, a 1280x720 target
		// against 640x480 and 1280x960 has no exact match, and the width gaps of 640 and then 0
		// select 1280x960.
		if(size.width == rv[0] && size.height == rv[1]) {
			isCanVideoSize = true;
			break;
		}
		
		// remember the supported size whose width is closest to the requested one
		if(margin > Math.abs(rv[0]-size.width)) {
			// The strict comparison keeps the first size seen when two widths are equally close.
			margin = Math.abs(rv[0]-size.width);

			adjWidth = size.width;
			adjHeight = size.height;
		}
		
	}
	// With an empty size list, or when no width comes within the starting margin, both sides stay
	// 0.
	if(!isCanVideoSize) {
		rv[0] = adjWidth;
		rv[1] = adjHeight;
	}
	
	return rv;
	
	
    }
}
