/*
 * Process-wide singleton that gathers media pipeline counters and turns them into per-interval
 * reports and network latency rates. Callers feed events through updateStatistics, which counts
 * frames, sums processing times and pairs a sent audio timestamp with its return to time audio
 * delay. initialize must supply the Handler and Controller first, because every report is a
 * Message sent to that handler and every rate is pushed to that controller. startStatistics resets
 * state and schedules a StatisticsTask each second. Each send method then copies one group of
 * counters into a Bundle and zeroes that group, so each report covers one interval.
 */
package com.zalmemex.tblock.poa.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlayerController;

import java.io.FileOutputStream;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;

public class Statistics {
	private Controller controller;
	
	/**
	 * Window size of both latency queues, and also the number of enabled intervals that pass
	 * before a rate is first published.
	 */
	final int queueCapacity=5;
	
	private static Statistics instance = new Statistics();

	private FileOutputStream logStream = null;
	
	private Handler handler = null;

    private int audioDecodingCount = 0;
    private int videoDecodingCount = 0;
    
    private int audioDecodingTotalTime = 0;
    private int videoDecodingTotalTime = 0;
    
    private int audioDecoderBufferCount = 0;
    private int videoDecoderBufferCount = 0;
    
    private int audioReceivedCount = 0;
    private int videoReceivedCount = 0;
    
    private int videoPlayedCount = 0;
    private int audioPlayedCount = 0;
    private int audioDummyPlayedCount = 0;
    
    private int droppedDataTotal = 0;
    
    /**
     * Audio delay probe: sentAudioTimestamp and sendStartTimeMs mark one frame in flight, with
     * sendStartTimeMs 0 meaning none is pending, and audioDelayMs keeps the last measured round
     * trip.
     */
    private long lastAudioTimestamp = 0;	
    private long sentAudioTimestamp = 0;

    private int audioEncodingCount = 0;
    private int videoEncodingCount = 0;
    
    private int audioEncodingTotalTime = 0;
    private int videoEncodingTotalTime = 0;
    
    private int audioEncoderBufferCount = 0;
    private int videoEncoderBufferCount = 0;
    
    private int audioSentCount = 0;
    private int videoSentCount = 0;
    
    private int videoCapturedCount = 0;
    private int audioCapturedCount = 0;
    
    private long audioDelayMs = 0;
    
    private long sendStartTimeMs = 0;
    private boolean downloadLatencyEnabled = false;
    private boolean uploadLatencyEnabled = false;
    private int downloadSampleCount=0;
    private int uploadSampleCount=0;
    /**
     * Created in startStatistics, so the send methods need that call first or they reach null
     * queues.
     */
    ArrayBlockingQueue<Integer> audioLatencySamples;
    ArrayBlockingQueue<Integer> uploadLatencySamples;
    
	private static int maxLatencyRate= 10000;
	
	public static boolean enabled = true;
	
	Timer timer = null; 
	
	/**
	 * Posts the audio decoding group as message 1291, then zeroes it. The latency update must run
	 * before the reset because it reads this interval's audioPlayedCount. Average time uses
	 * integer division, so 95 ms over 10 decodes reports 9, and zero decodes reports 0 instead of
	 * dividing.
	 */
	final void sendAudioDecodingStatistics(){
		Message msg = Message.obtain();
		msg.what = 1291;
		Bundle data = new Bundle();
		data.putInt("countOfAudioDecoding", audioDecodingCount);
		if(audioDecodingCount > 0){
			data.putInt("processTimeOfAudioDecoding", audioDecodingTotalTime / audioDecodingCount);
		} else {
			data.putInt("processTimeOfAudioDecoding", 0);
		}
		data.putInt("countOfAudioDecoderBuffer", audioDecoderBufferCount);
		data.putInt("countOfAudioReceived", audioReceivedCount);
		data.putInt("countOfAudioPlayed", audioPlayedCount);
		data.putInt("countOfAudioDummyPlayed", audioDummyPlayedCount);
		data.putLong("audioDelay", audioDelayMs);
		msg.setData(data);
		handler.sendMessage(msg);
		
		updateDownloadLatencyRate();
		
		audioDecodingCount = 0;
		audioDecoderBufferCount = 0;
		audioReceivedCount = 0;
		audioDecodingTotalTime = 0;
		audioPlayedCount = 0;
		audioDummyPlayedCount = 0;
	}

	/**
	 * Same pattern for video decoding, posted as message 1292, with no latency update.
	 */
	final void sendVideoDecodingStatistics(){
		Message msg = Message.obtain();
		msg.what = 1292;
		Bundle data = new Bundle();
		data.putInt("countOfVideoDecoding", videoDecodingCount);
		if(videoDecodingCount > 0){
			data.putInt("processTimeOfVideoDecoding", videoDecodingTotalTime / videoDecodingCount);
		} else {
			data.putInt("processTimeOfVideoDecoding", 0);
		}
		data.putInt("countOfVideoDecoderBuffer", videoDecoderBufferCount);
		data.putInt("countOfVideoPlayed", videoPlayedCount);
		data.putInt("countOfVideoReceived", videoReceivedCount);
		msg.setData(data);
		handler.sendMessage(msg);
		videoDecodingCount = 0;
		videoDecoderBufferCount = 0;
		videoReceivedCount = 0;
		videoDecodingTotalTime = 0;
		videoPlayedCount = 0;
	}
	
	/**
	 * Encoding group, posted as message 1293; updateUploadLatencyRate must run before the reset
	 * because its sample is this interval's audioSentCount.
	 */
	final void sendAudioEncodingStatistics(){
		Message msg = Message.obtain();
		msg.what = 1293;
		Bundle data = new Bundle();
		data.putInt("countOfAudioEncoding", audioEncodingCount);
		if(audioEncodingCount > 0){
			data.putInt("processTimeOfAudioEncoding", audioEncodingTotalTime / audioEncodingCount);
		} else {
			data.putInt("processTimeOfAudioEncoding", 0);
		}
		data.putInt("countOfAudioEncoderBuffer", audioEncoderBufferCount);
		data.putInt("countOfAudioSent", audioSentCount);
		data.putInt("countOfAudioCaptured", audioCapturedCount);;
		msg.setData(data);
		handler.sendMessage(msg);
		
		updateUploadLatencyRate();
				
		audioEncodingCount = 0;
		audioEncoderBufferCount = 0;
		audioSentCount = 0;
		audioEncodingTotalTime = 0;
		audioCapturedCount = 0;
	}

	final void sendVideoEncodingStatistics(){
		Message msg = Message.obtain();
		msg.what = 1294;
		Bundle data = new Bundle();
		data.putInt("countOfVideoEncoding", videoEncodingCount);
		if(videoEncodingCount > 0){
			data.putInt("processTimeOfVideoEncoding", videoEncodingTotalTime / videoEncodingCount);
		} else {
			data.putInt("processTimeOfVideoEncoding", 0);
		}
		data.putInt("countOfVideoEncoderBuffer", videoEncoderBufferCount);
		data.putInt("countOfVideoCaptured", videoCapturedCount);
		data.putInt("countOfVideoSent", videoSentCount);
		msg.setData(data);
		handler.sendMessage(msg);
		videoEncodingCount = 0;
		videoEncoderBufferCount = 0;
		videoSentCount = 0;
		videoEncodingTotalTime = 0;
		videoCapturedCount = 0;
	}
	
	/**
	 * Turns the audio playback shortfall into a download latency rate from 0 to 10000, taking one
	 * sample per call and treating 50 plays per interval as full.
	 */
	private void updateDownloadLatencyRate()
	{
		int sum = 0;
		float latencyRate=0;
		
		// Drops the oldest sample when the queue is full, since ArrayBlockingQueue.add throws once
		// capacity is reached.
		if(audioLatencySamples.size()>=queueCapacity)
		{
			audioLatencySamples.poll();
		}
		
		// Measurement is off only for a controller that is not a PlayerController and whose
		// channel is unlocked; in that case latencyRate stays 0 and 0 is published.
		if ( !(controller instanceof PlayerController) && controller.getChannelLockStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_UNLOCKED )
		{
			downloadLatencyEnabled = false;
		}
		else
		{
			audioLatencySamples.add( 50 - audioPlayedCount);
			
			// On first enabling, the clear also throws away the sample just added, and the warm-up
			// below polls each new sample away, so no rate is published for four intervals.
			if(!downloadLatencyEnabled)
			{
				downloadLatencyEnabled=true;
				downloadSampleCount = 0;
				audioLatencySamples.clear();
			}
			
			downloadSampleCount++;
			if(downloadSampleCount < queueCapacity)
			{
				audioLatencySamples.poll();
				return;
			}
			
			// From the fifth enabled interval the sum covers one sample, and the window then grows
			// to five. For example, 45 plays gives a sample of 5, so the rate is 10000*5/(1*50) =
			// 1000; 60 plays gives -10, which clamps to 0.
			for(Integer ele : audioLatencySamples)
			{
				sum = ele + sum;
			}
							
			latencyRate = (float) maxLatencyRate * sum / (audioLatencySamples.size() * 50);
			if(maxLatencyRate< latencyRate)
				latencyRate = maxLatencyRate;
			else if(0 > latencyRate)
				latencyRate = 0;
		}

		controller.setDownloadNetworkLatencyRate((int)latencyRate);
	}
	
	
	/**
	 * Upload counterpart that compares audio frames sent per interval with an expected 50 per
	 * sample, divided by Config.multiSendCntForAudio when that is above 1; it has the same
	 * four-interval warm-up.
	 */
	private void updateUploadLatencyRate()
	{
		int sum = 0;
		
		if(uploadLatencySamples.size()>=queueCapacity)
		{
			uploadLatencySamples.poll();
		}
		
		// A controller that is not a PlayerController always measures, and a PlayerController
		// measures only while it holds the channel lock itself. Otherwise tracking is switched off
		// and 0 is published.
		if ( !(controller instanceof PlayerController) || controller.getChannelLockStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME )
		{
			uploadLatencySamples.add( audioSentCount );
			
			if(!uploadLatencyEnabled)
			{
				uploadLatencyEnabled=true;
				uploadSampleCount = 0;
				uploadLatencySamples.clear();
			}
			
			uploadSampleCount++;
			if(uploadSampleCount < queueCapacity)
			{
				uploadLatencySamples.poll();
				return;
			}			
			
			for(Integer ele : uploadLatencySamples)
			{
				sum = ele + sum;
			}
			
			int appropNum =  50 * uploadLatencySamples.size();
			
			if(Config.multiSendCntForAudio>1)
			{
				appropNum =  50 * uploadLatencySamples.size() /Config.multiSendCntForAudio;
			}
			
			// Integer math: five samples summing to 225 give appropNum 250 and a rate of
			// 10000*25/250 = 1000. With multiSendCntForAudio at 2, appropNum is 125, the result
			// goes negative and clamps to 0.
			int latencyRate = maxLatencyRate*(appropNum-sum)/appropNum; 
			
			
			if(maxLatencyRate< latencyRate)
				latencyRate = maxLatencyRate;
			else if(0 > latencyRate)
				latencyRate = 0;
			
			controller.setUploadNetworkLatencyRate(latencyRate);
		}
		else
		{
			uploadLatencyEnabled = false;
			
			controller.setUploadNetworkLatencyRate(0);
		}
		

	}
	
		
	// get instance
	public static Statistics getInstance(){
		return instance;
	}
	
	// singleton
	private Statistics(){
		
	}
	
	/**
	 * Must run before startStatistics, which schedules the timer only once a handler is set, and
	 * before any report, since reports use both handler and controller.
	 */
	public void initialize(Handler handler, Controller controller){
		if(Logger.isDebugEnabled()){
			Logger.debug("Statistics", "initialize");
		}
		this.handler = handler;
		this.controller = controller;
	}

	
	
	public boolean isProcessingDownloadLatencyEnabled() {
		return downloadLatencyEnabled;
	}

	/**
	 * Sends the same message 1290 that start and stop send, and needs initialize first.
	 */
	public void resetAllStatistics(){
		Message msg = Message.obtain();
		msg.what = 1290;
		handler.sendMessage(msg);		
	}
	
	public void setProcessingDownloadLatencyEnabled(boolean processingDownloadLatencyEnabled) {
		this.downloadLatencyEnabled = processingDownloadLatencyEnabled;
	}

	/**
	 * Resets the decoding, receiving and delay counters and the latency state. The reset message
	 * and the once-per-second task, whose first run is after 1 s, start only when no timer exists
	 * and a handler is set, so a repeat call while running just zeroes counters.
	 */
	public void startStatistics(){
		if(Logger.isDebugEnabled()){
			Logger.debug("Statistics", "startStatistics");
		}
		
		audioLatencySamples = new ArrayBlockingQueue<Integer>(queueCapacity);
		uploadLatencySamples = new ArrayBlockingQueue<Integer>(queueCapacity);
		
		downloadLatencyEnabled = false;
		downloadSampleCount = 0;
		uploadLatencyEnabled = false;
		uploadSampleCount = 0;
	
        audioDecodingCount = 0;
        audioDecoderBufferCount = 0;
        audioReceivedCount = 0;
        audioDecodingTotalTime = 0;
        audioPlayedCount = 0;
        audioDummyPlayedCount = 0;
        videoDecodingCount = 0;
        videoDecoderBufferCount = 0;
        videoReceivedCount = 0;
        videoDecodingTotalTime = 0;
        videoPlayedCount = 0;
        droppedDataTotal = 0;
        lastAudioTimestamp = 0;	
        sentAudioTimestamp = 0;
        audioDelayMs = 0;
        sendStartTimeMs = 0;
		if(timer == null && handler != null){
			// reset statistics
			Message msg = Message.obtain();
			msg.what = 1290;
			handler.sendMessage(msg);		
			
			StatisticsTask statisticsTask = new StatisticsTask(this);
			timer = new Timer();
			timer.schedule(statisticsTask,1000,1000);
		}
	}
	
	/**
	 * Cancels the timer and drops it so startStatistics can schedule a fresh one, then sends
	 * message 1290 if a handler is set.
	 */
	public void stopStatistics(){
		if(Logger.isDebugEnabled()){
			Logger.debug("Statistics", "stopStatistics");
		}
		if(timer != null){
			timer.cancel();
		}
		timer = null;
		Message msg = Message.obtain();
		msg.what = 1290;
		if(handler != null){
			handler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Dispatches on the event number. Some events only count, some add value as a time or total,
	 * and buffer events overwrite with the latest level. Branches that cast need an Integer or a
	 * Long; a wrong type or null throws, and the catch logs the error and swallows it.
	 */
	public void updateStatistics(int event, final Object value) 
	{
		try{
    		if(event == 1202){
				audioDecodingCount++;
				audioDecodingTotalTime = audioDecodingTotalTime + (Integer)value;
				
			}
			else if(event == 1203){
				videoDecodingCount++;
				videoDecodingTotalTime = videoDecodingTotalTime + (Integer)value;
			}
			else if(event == 1204){
				audioDecoderBufferCount = (Integer)value;
			}
			else if(event == 1205){
				videoDecoderBufferCount = (Integer)value;
			}
			else if(event == 1200){
				audioReceivedCount++;
				lastAudioTimestamp = (Long)value;
				
				// A received timestamp that matches the pending sent one completes the probe, so a
				// frame sent at 1000 ms and matched at 1180 ms records 180.
				if(lastAudioTimestamp == sentAudioTimestamp){
					audioDelayMs = System.currentTimeMillis() - sendStartTimeMs;
					sendStartTimeMs = 0;
				} else if(sendStartTimeMs != 0 && lastAudioTimestamp > sentAudioTimestamp){
					// A later frame arrived first, so the measured one will not come; start over.
					sendStartTimeMs = 0;
				}
			}
			else if(event == 1201){
				videoReceivedCount++;
			}
			else if(event == 1207){
				videoPlayedCount++;
			}
			else if(event == 1206){
				audioPlayedCount++;
			}
			else if(event == 1208){
				audioDummyPlayedCount++;
			}
			else if(event == 1209){
				droppedDataTotal = droppedDataTotal + (Integer)value;
			}
			else if(event == 1250){
				audioCapturedCount++;
			}
			else if(event == 1251){
				videoCapturedCount++;
			}
			else if(event == 1252){
				audioEncodingCount++;
				audioEncodingTotalTime = audioEncodingTotalTime + (Integer)value;
			}
			else if(event == 1253){
				videoEncodingCount++;
				videoEncodingTotalTime = videoEncodingTotalTime + (Integer)value;
			}
			else if(event == 1254){
				audioEncoderBufferCount = (Integer)value;
			}
			else if(event == 1255){
				videoEncoderBufferCount = (Integer)value;
			}
			else if(event == 1256){
				audioSentCount++;
				
				// Only one probe runs at a time: later sends are counted but not timed until a
				// match or a skip clears sendStartTimeMs.
				if(sendStartTimeMs == 0){
					sendStartTimeMs = System.currentTimeMillis();
					sentAudioTimestamp = (Long)value;
				}
			}
			else if(event == 1257){
				videoSentCount++;
			}
		} catch(Exception e) {
			if (Logger.isErrorEnabled()) 
				Logger.error("Statistics", "Statistics : " + e.getMessage(), e);
		}
	}
}
