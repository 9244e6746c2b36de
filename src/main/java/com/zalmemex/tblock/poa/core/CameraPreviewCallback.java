/*
 * Handles camera preview frames for a VideoCapturer. It throttles them to the controller's send
 * rate, JPEG-compresses NV21 data unless JPEG preview is supported, and hands the result to the
 * capturer's receive with a clock-rate timestamp. That timestamp then advances by the elapsed
 * time. The capturer's startTime, resumeTime and timeOffset are shared state, updated here on
 * every forwarded frame.
 */
package com.zalmemex.tblock.poa.core;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.zalmemex.tblock.android.util.Logger;

class CameraPreviewCallback implements Camera.PreviewCallback
{
	final VideoCapturer capturer;

	CameraPreviewCallback(VideoCapturer capturer)
	{
		this.capturer = capturer;
	}

	@Override
	public void onPreviewFrame(byte[] imageData, Camera camera)
	{
		if (imageData != null && imageData.length > 0)
		{			
			// A frame arriving less than 1000/sendFps - 20 ms after the last forwarded frame is
			// dropped. At 10 fps that window is 80 ms, so a frame 50 ms later is skipped. A send
			// rate of 0 drops every frame.
			capturer.startTime = System.currentTimeMillis();
			// drop frames that arrive faster than the send frame rate allows
			if (capturer.controller.getSendFps() != 0 && !((capturer.startTime - capturer.resumeTime) < 1000 / capturer.controller.getSendFps() - 20))
			{
				if(Statistics.enabled)
				{
					capturer.statistics.updateStatistics(1251, null);
				}
				
				if(capturer.controller.getOnCaptureDataReceivedListener() != null)
				{
					capturer.controller.getOnCaptureDataReceivedListener().onCaptureDataReceived(2, 11, imageData,
							0,
							imageData.length,
							capturer.timeOffset
						);					
				}
				
				try
				{
					byte[] buffer = null;			
										
					if (capturer.controller.videoEncodingType == 1)
					{	
						if(Config.supportJPEGPreview == false){
														
							// For a rotation of 90 or 270, the YuvImage is built with height and
							// width swapped. outputBuffer is reset first because it is reused
							// across frames.
							if(capturer.rotation == 90 || capturer.rotation == 270){
								YuvImage image = new YuvImage(imageData, ImageFormat.NV21, capturer.videoHeight, capturer.videoWidth, null);
								capturer.outputBuffer.reset();
								image.compressToJpeg(capturer.previewRect, Config.jpegQuality, capturer.outputBuffer);
								
							}else{							
								YuvImage image = new YuvImage(imageData, ImageFormat.NV21, capturer.videoWidth, capturer.videoHeight, null);
								capturer.outputBuffer.reset();
								image.compressToJpeg(capturer.previewRect, Config.jpegQuality, capturer.outputBuffer);
							}
							buffer = capturer.outputBuffer.toByteArray();
							
						}else
							buffer = imageData;
						
						if(capturer.controller.getOnCaptureDataEncodedListener() != null)
						{
							capturer.controller.getOnCaptureDataEncodedListener().onCaptureDataEncoded(2,
								buffer,
								0,
								buffer.length,
								capturer.timeOffset
							);	
						}
																		
					}else{
						buffer = imageData;
					}
										
					// The frame is stamped with the offset computed before this update.
					capturer.receive(buffer, 0, buffer.length, capturer.timeOffset, 776, capturer.startTime);
					
					// The first forwarded frame (resumeTime 0) sets the offset to one frame period
					// in clock units; later frames add the elapsed ms times clockRate/1000. For
					// example, clockRate 90000 at 15 fps gives 6000, and a frame 66 ms later adds
					// 5940.
					if (capturer.resumeTime == 0)
						capturer.timeOffset = capturer.clockRate / (capturer.controller.getSendFps() < 1 ? 1 : (int) capturer.controller.getSendFps());
					else
						capturer.timeOffset += (capturer.startTime - capturer.resumeTime) * (capturer.clockRate / 1000);
					
					capturer.controller.lastVideoCaptureTimeStamp = capturer.timeOffset;
					capturer.resumeTime = capturer.startTime;
				}
				catch (Exception e)
				{
					// On failure resumeTime is not updated, so the next frame is throttled against
					// the last successful one.
					if(Logger.isErrorEnabled())
						Logger.error(getClass().getSimpleName(), getClass().getSimpleName(), e);
				}
			}
		}
	}
}
