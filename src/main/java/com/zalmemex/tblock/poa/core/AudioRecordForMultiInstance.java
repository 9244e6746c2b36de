/*
 * Lets several callers read from one shared AudioRecord. Each getInstance call registers a new
 * handle with its own ReceiverQueue, but only the first call, made while no recorder exists,
 * builds the recorder. startRecording, called while exactly one handle is registered, starts the
 * recorder and a ReadLoop reader thread. readAudio then blocks on the caller's own queue for the
 * next MediaFrame. release drops the handle, and the last release stops the reader thread before
 * stopping and releasing the recorder.
 */
package com.zalmemex.tblock.poa.core;

import android.media.AudioRecord;

import com.zalmemex.tblock.android.util.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AudioRecordForMultiInstance {

	/**
	 * Null before the first getInstance and again after the last release.
	 */
	static AudioRecord audioRecord = null;
	/**
	 * Set of live handles; the stored value is never read. Its size decides when recording starts
	 * and when the recorder is torn down.
	 */
	private static Map instanceMap = new HashMap();
	// Each instance's queue of what the shared reader reads, filled from the reader thread.
	static Map callbacks = Collections.synchronizedMap(new HashMap());
	static int bufferSize = 0;
	private static Thread readerThread = null;
	byte[] buffer = null;
	private AudioRecordForMultiInstance() {
		
	}
	public static AudioRecordForMultiInstance getInstance(int audioSource,
            int sampleRateInHz, int channelConfig, int audioFormat,
            int bufferSizeInBytes, int frameBufferSize){
		AudioRecordForMultiInstance instance = new AudioRecordForMultiInstance();
		instanceMap.put(instance, 0);
		callbacks.put(instance, new ReceiverQueue());
		Logger.info("AudioRecordForMultiInstance","AudioRecordForMultiInstance getInstance map_state.size : " + instanceMap.size());
		// the underlying recorder is shared by all instances
		if(audioRecord==null){
			
			audioRecord = new AudioRecord(audioSource,
		            sampleRateInHz, channelConfig, audioFormat,
		            bufferSizeInBytes);
			// While a recorder exists, the source, rate, format and size arguments of later calls
			// are ignored, frameBufferSize included.
			bufferSize = frameBufferSize;
			
		}

		return instance;
	}
	public int readAudio(byte[] audioData,
            int offsetInBytes, int sizeInBytes){
		ReceiverQueue queue = (ReceiverQueue)callbacks.get(this);
		MediaFrame frame = queue.take();
		// null when the waiting thread is interrupted
		if (frame == null) return 0;
		// A frame longer than sizeInBytes is cut. With sizeInBytes 320 and a 512-byte frame, 320
		// bytes are copied and the other 192 are lost, because the frame has already left the
		// queue.
		int length = Math.min(sizeInBytes, frame.length);
		System.arraycopy(frame.data, 0, audioData, offsetInBytes, length);
		return length;
	}
	public void release(){
		instanceMap.remove(this);
		callbacks.remove(this);
		if(instanceMap.size()==0&&audioRecord!=null){
			Logger.info(this.getClass().getSimpleName(), "AudioRecordForMultiInstance release audioRecorder");
			if(readerThread!=null){
				readerThread.interrupt();
				try {
					// Waits for the reader thread to end before the recorder is stopped and
					// released.
					readerThread.join();
				} catch (InterruptedException e) {
					if(Logger.isWarnEnabled()) e.printStackTrace();
				}
			}

			readerThread = null;
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
		
	}
	public void startRecording() {
        // While two or more handles are registered, this call does nothing.
        if(instanceMap.size()==1){
        	if(audioRecord!=null){
        		audioRecord.startRecording();
        	}
		buffer = new byte[bufferSize];
		readerThread = new Thread(new ReadLoop(this));
		readerThread.setName(this.getClass().getSimpleName());
		readerThread.start();
        }
	}
	public int getState() {
		// Reports STATE_UNINITIALIZED whenever no recorder exists.
		return audioRecord!=null?audioRecord.getState():android.media.AudioRecord.STATE_UNINITIALIZED;
	}

}
