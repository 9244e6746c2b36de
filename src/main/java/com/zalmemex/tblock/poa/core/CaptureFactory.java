/*
 * Builds and prepares the audio capture chain according to Config.audioCaptureMode. Mode 1400
 * yields a ProxyMediaRecorder; any other mode yields an AudioCapturer that feeds an AudioEncoder,
 * which feeds peerReceiver. Both paths put 8000 Hz and channel config 16
 * (AudioFormat.CHANNEL_IN_MONO) into the shared parameters map before prepare reads them.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.poa.codec.AudioEncoder;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.PoaException;

import java.util.Map;

public class CaptureFactory
{
	/**
	 * a recorder becomes a receiver to another object
	 */
	public static Receiver createCapturer(Receiver peerReceiver, Controller controller, boolean duplex, Map parameters)
	{
		Receiver capture = null;
		
		if (Config.audioCaptureMode == 1400)
		{
			parameters.put("audioSampleRate", 8000);
			parameters.put("channelConfig", 16);
			capture = new ProxyMediaRecorder(peerReceiver, controller, duplex);			
			parameters.put("recordMode", 1600);
		}
		else
		{
			parameters.put("audioSampleRate", 8000);
			parameters.put("channelConfig", 16);
			
			Receiver audioEncoder = new AudioEncoder(peerReceiver, controller, duplex);
			capture = new AudioCapturer(audioEncoder, controller);
		}
		
		try
		{
			// Only PoaException is handled; other runtime exceptions from prepare reach the
			// caller.
			capture.prepare(parameters);
		}
		catch (PoaException e)
		{			
			// A failed prepare tears the capturer down, notifies the controller and returns null.
			capture.stop();
			capture.release();
			controller.onError(e);
			capture = null;
		}
		
		return capture;
	}
}
