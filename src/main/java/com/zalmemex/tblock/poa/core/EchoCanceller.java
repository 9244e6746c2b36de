/*
 * Sits in a receiver chain and runs each captured frame, together with a queued far-end frame,
 * through a native canceller before handing it to peerReceiver. queueEchoFrame stores far-end
 * frames in a private queue, and processFrame pairs each near-end frame from receive with the
 * oldest one, using the handle in echoHandle. prepare must run first, since it loads the native
 * library and creates the handle and the queue. Until then, or after release, frames pass through
 * unchanged.
 */
package com.zalmemex.tblock.poa.core;

import android.media.AudioFormat;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

public class EchoCanceller extends Receiver {
	FileOutputStream farEndDump = null;
	FileOutputStream nearEndDump = null;
	FileOutputStream outputDump = null;

	/**
	 * Holds far-end frames waiting to be paired. It hides the public queue field inherited from
	 * Receiver, and code in this class uses only this one.
	 */
	private ReceiverQueue queue;
	private boolean prepared = false;
	
	protected int echoHandle=0;
	
	private int frameSize = 0;
	private int maxSkipCount = 100;
	
	private int frameCounter = 0;
	byte[] frameBuffer = new byte[320];

	public EchoCanceller(Receiver peer, Controller controller) {
		super(controller);
		peerReceiver = peer;
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(),
				this.getClass().getSimpleName() + "::" + "EchoCanceller");
		}
	}
	
	public EchoCanceller() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(),
				this.getClass().getSimpleName() + "::" + "EchoCanceller");
		}
	}
	
	private MediaFrame takeEchoFrame() {
		return queue.poll();
	}
	
	private void dumpFrames(byte[] nearEndFrame, byte[] outputFrame, byte[] farEndFrame) {
		
	}
	
	/**
	 * Takes at most one far-end frame per call, the oldest queued. Every path that does not cancel
	 * returns the very array passed in.
	 */
	public byte[] processFrame(byte[] nearEndFrame) {	
		byte[] outputFrame = null;
		
		if (queue == null) {
			outputFrame = nearEndFrame;
			dumpFrames(nearEndFrame, null, null);
		}
		else if (!controller.isEchoCancelling()) {
			outputFrame = nearEndFrame;
			dumpFrames(nearEndFrame, null, null);
		}
		else if (echoHandle == 0) {
			outputFrame = nearEndFrame;
			dumpFrames(nearEndFrame, null, null);
		}
		// the first frames, up to the device's skip count, pass through uncancelled
		else if (DeviceCharacteristicHandler.getSkipCountForAEC() < frameCounter++) {
			MediaFrame farEndFrame = takeEchoFrame();		// 상대방 소리
			if (farEndFrame != null) {
				outputFrame = cancel2(nearEndFrame, farEndFrame.data, echoHandle);
				dumpFrames(nearEndFrame, outputFrame, farEndFrame.data);
			
			}
			else {
				// With no far-end frame to cancel against, the frame passes through, but the
				// counter has still advanced.
				outputFrame = nearEndFrame;
				dumpFrames(outputFrame, null, null);
			}
		}
		else {
			outputFrame = nearEndFrame;
			dumpFrames(nearEndFrame, null, null);
		}
		
		return outputFrame;
	}

	/**
	 * Frames are dropped rather than stored while there is no queue or echo cancelling is off, so
	 * the queue does not grow during those times.
	 */
	public void queueEchoFrame(MediaFrame farEndFrame) {
		if (queue == null) {
			return;
		}
		else if (!controller.isEchoCancelling()) {
			return;
		}
		queue.push(farEndFrame);		// 상대방 소리 저장
	}
	
	protected native byte[] cancel(byte[] nearEndFrame, int echoHandle);
	
	protected native byte[] cancel2(byte[] nearEndFrame, byte[] farEndFrame, int echoHandle);

	/**
	 * Restarts the skip window as well as emptying the queue. It needs prepare first, since the
	 * queue is null until then.
	 */
	public void reset() {
		queue.clear();
		frameCounter = 0;
	}
	
	protected native int prepare(int frameSize, int filterLength, int sampleRate);
	@Override
	public Map prepare(Map map) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "::" + "prepare");
		}
		if (prepared == false) {
			System.loadLibrary("echoCanceller");
			prepared = true;
		}
		
		// Sizes the native frame starting from 320, halving once for stereo and once more in all
		// cases, so mono gives 160 and stereo gives 80.
		frameSize = 320;
		
        if (controller.getAudioCaptureChannelConfig() == AudioFormat.CHANNEL_IN_STEREO) frameSize = frameSize / 2;
        
		frameSize = frameSize /2;

		
		// A zero handle makes processFrame pass frames through unchanged.
		echoHandle = prepare(frameSize, 1000, controller.getAudioCaptrueSampleRate());

		queue = new ReceiverQueue();		// 상대방 소리를 저장하기 위함
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "prepared : "+ echoHandle);
		}
		frameCounter = 0;
		return null;
	}
	
	@Override
	public void receive(byte[] data, int off, int len, long timestamp, int sequenceNo, Object opaque) { 
		// Copies only when the slice covers part of the array; a whole-array call, with offset 0
		// and full length, uses the array directly.
		byte[] frame = (off == 0 && len == data.length) ? data : Arrays.copyOfRange(data, off, off + len);
		byte[] output = processFrame(frame);
		if (peerReceiver != null) {
			peerReceiver.receive(output, 0, output.length, timestamp, sequenceNo, opaque);
		}
	}

	protected native int release(int echoHandle);
	@Override
	public void release() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "release :" + echoHandle);
		}
		if (echoHandle != 0) {
			release(echoHandle);
		}
		// Zeroing the handle turns later frames into pass-through and keeps a second release from
		// freeing the handle again.
		echoHandle = 0;
	}
	
	protected native int setEchoFrame(byte[] bytes, int echoHandle);
	
	@Override
	public void start() {

		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), ":: start");
		}
	}

	@Override
	public void stop() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(),this.getClass().getSimpleName() +":: stop");
		}
	}
}
