/*
 * Captures 16-bit PCM from the microphone with AudioRecord and pushes fixed-size chunks, each with
 * a generated sample-count timestamp, into a peer receiver. In the factory path that peer is an
 * encoder. prepare must run first: it sizes the capture and read buffers from the peer's reported
 * input size and builds the recorder. start resets the timing fields, starts recording, reads one
 * chunk on the caller's thread and then loops captureOnce on a worker thread until stop interrupts
 * it. With a PlayerController and vox enabled, chunks go through Vox instead of straight to
 * receive. A read failure ends the worker, and the error reaches the controller on the main thread
 * through errorHandler.
 */
package com.zalmemex.tblock.poa.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.tools.TFT;

import java.io.FileOutputStream;
import java.util.Map;

public class AudioCapturer extends Receiver implements Runnable
{	
	final int captureType = 1;
	
	public static int MAX_DELAY = 10000;
	public static final int DEFAULT_DELAY = 1000;
	
	int sampleRate;
	int channelConfig;
	private int encoderInputSamples = 0;
	private int captureBufferSize = 0;
	private int frameSize = 0;
	int audioSource;
	
	private AudioRecord recorder = null;

	/**
	 * Running sample-count timestamp; each captured chunk normally advances it by frameSize.
	 */
	private long timeStamp = 0;
	
	TFT tft;
	private Thread thread;

	int bytesRead = 0;
	/**
	 * Wall-clock time of the first successful read since start; -1 means no read yet.
	 */
	long firstTime = -1;
	long lastTime = -1;
	/**
	 * Chunks read since start, compared against elapsed wall-clock time to detect that capture has
	 * fallen behind.
	 */
	long frameCount = 0;
	long prevTimeStamp = 0;
	
	private FileOutputStream dumpStream = null;
	byte[] buffer = null;
	
	Vox vox = null;	
	/**
	 * Milliseconds one chunk covers; prepare sets it from the encoding type, otherwise it stays
	 * 20.
	 */
	int frameMs = 20;	

	/**
	 * Posts capture-thread failures to the main looper, so controller.onError runs on the main
	 * thread.
	 */
	Handler errorHandler = new CaptureErrorHandler(this, Looper.getMainLooper());	
	VoxListener voxListener = new RtcpNotifier(this);
	
	/**
	 * Last constructed capturer, returned by getInstance; null until one has been built.
	 */
	private static AudioCapturer instance;
	
	public AudioCapturer(Receiver peerReceiver, Controller controller)
	{		
		super(controller);
		
		if(Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(),  "AudioCapturer");
		}
	
		this.peerReceiver = peerReceiver;
		instance = this;
	}
	
	public static AudioCapturer getInstance(){		
		return instance;
	}
	
	/**
	 * Rebuilds the recorder mid-session, but only when the recorder is initialized and the
	 * controller is started. The worker is interrupted and joined before the recorder is stopped
	 * and released, so no read runs against a released recorder. The timing fields are not reset,
	 * so timestamps continue from their previous values.
	 */
	public void restart(AudioManager audioManager)
	{		
		if(Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(),  "restart");
		}
		
		if(recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED ){			
			if(controller!=null && controller.getState() == PoaConst.CONTROLLER_STATE_STARTED){				
				if (thread!=null &&  thread.isAlive()){
					thread.interrupt();
					try {
						thread.join();
					} catch (InterruptedException e) {
						if(Logger.isWarnEnabled())
							e.printStackTrace();
					}
					thread=null;
				}				
				recorder.stop();								
				recorder.release();		
				
				audioManager.setMode(AudioManager.MODE_IN_CALL);			
				audioManager.setMode(AudioManager.MODE_NORMAL);
				
				// The new recorder reuses the source, rate, channel config and buffer size chosen
				// in prepare.
				recorder = new AudioRecord(audioSource, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, captureBufferSize);					
				recorder.startRecording();				
				
				thread = new Thread(this, getClass().getSimpleName()+"_Thread");
				thread.start();
			}
		}
	}
	
	@Override
	public Map prepare(Map parameters)
	{
		if(Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(),  "prepare");
		}
		
		// prepare refuses to run while the controller reports a nonzero call state, and throws the
		// same E0040 error used for the other failures.
		if(controller.getCallState() != 0){
			String msg = "AudioRecord initialized fail";
			throw new PoaException(new ErrorObject("E0040", msg));
		}
		
		tft = new TFT(4);
		// amplifierRate is written into the shared parameters map, so both tft and the peer
		// receiver get it.
		parameters.put("amplifierRate", 1);
		tft.prepare(parameters);

		sampleRate = (Integer) parameters.get("audioSampleRate");
		channelConfig = (Integer) parameters.get("channelConfig");
		
		if(Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(),  getClass().getSimpleName() + " : prepare : sampleRate="+sampleRate
					+" : channelConfig="+channelConfig);
		}
		// getMinBufferSize returns a negative error code for an unsupported rate or config; the
		// check below catches that.
		captureBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		if(captureBufferSize < 0){
			// Before throwing, the controller's announce type 1602 is changed to 1601.
			if(controller.announceAVType == 1602){
				controller.announceAVType = 1601;
			}			
			
			String errMsg = "AudioRecord captureBufferSize less than 0";
			throw new PoaException(new ErrorObject("E0040", errMsg));
		}
		if(Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(),  getClass().getSimpleName() + " : prepare : getMinBufferSize="+captureBufferSize);
		}
		Map receiverParam = peerReceiver.prepare(parameters);
		
		try
		{
			// The peer must report inputSamples as a Long. A missing key, a null map or any other
			// type falls back to the minimum buffer size.
			encoderInputSamples = ((Long) receiverParam.get("inputSamples")).intValue();
		}
		catch (Exception e)
		{
			encoderInputSamples = captureBufferSize;
		}
		if(Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(),  getClass().getSimpleName() + " : prepare : captureBufferSizeRequiredByEncoder="+encoderInputSamples);
		}
		
		// Minimum buffers under 4096 bytes are raised to 6144.
		captureBufferSize = captureBufferSize < 4096 ? 6144 : captureBufferSize;
		
		// round the capture buffer up to a multiple of the encoder input size
		if (encoderInputSamples < captureBufferSize)
		{
			// Example: with a capture size of 6144 and an encoder input of 320, num steps 0, 320,
			// and so on up to 6400. That is the first multiple not below 6144.
			int num = 0;
			for (num = 0; num < captureBufferSize; num += encoderInputSamples)
				;
			captureBufferSize = num;
		}
		else
		{
			// When the encoder input is at least as large as the capture buffer, the buffer
			// becomes exactly one encoder input.
			captureBufferSize = encoderInputSamples;
		}

		if(Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(),  getClass().getSimpleName() + " : prepare : captureBufferSize="+captureBufferSize);
		}
		
		if(Build.VERSION.SDK_INT >=11 )
		{
			// VOICE_COMMUNICATION is used only on API 11 and above, and only where the device
			// handler allows it; every other case uses DEFAULT.
			if(DeviceCharacteristicHandler.isAudioRecordAudioSourceWithVoiceCommunication())
				audioSource = AudioSource.VOICE_COMMUNICATION;
			else
				audioSource = AudioSource.DEFAULT;
		}
		else
		{
			audioSource = AudioSource.DEFAULT;
		}

		Logger.debug(getClass().getSimpleName(), "audioCapturer audioSource : " + audioSource);
		
		recorder = new AudioRecord(audioSource, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, captureBufferSize);

		if(Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(),  getClass().getSimpleName() + " : prepare :  recorder.getState()="+recorder.getState()+": audioSource="+audioSource+" captureBufferSize : "+captureBufferSize);
		}
		
		// The exception goes to the caller; CaptureFactory then stops and releases the capturer.
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
		{
			Logger.error(getClass().getSimpleName(), "recorder.getState() !=AudioRecord.STATE_INITIALIZED");			
			
			if(controller.announceAVType == 1602){
				controller.announceAVType = 1601;
			}			
			
			String errMsg = "AudioRecord initialized fail";
			throw new PoaException(new ErrorObject("E0040", errMsg));
		}

		// frameSize is the number of samples per chunk: the byte count divided by 2 for mono
		// 16-bit or by 4 for stereo. For example, 320 mono bytes give 160.
		int byteNum = channelConfig == AudioFormat.CHANNEL_IN_MONO ? 2 : 4; // 2:mono, 4:stereo
		frameSize = (encoderInputSamples / byteNum);		
		Logger.debug(getClass().getSimpleName(), "[AudioCapturer] frameSize : "+frameSize + " captureBufferSizeRequiredByEncoder : "+encoderInputSamples);
		
		buffer = new byte[encoderInputSamples];
		
		// Vox exists only for a PlayerController; with other controllers every chunk goes straight
		// to receive.
		if(controller instanceof PlayerController){
			vox = new Vox((PlayerController)controller);
			vox.setListener(voxListener);
		}
		
		if(controller.audioEncodingType == 5){		
			frameMs = 20;
		}else if(controller.audioEncodingType == 2){			
			// Example: 8000 Hz with an encoder input of 320 gives (1000/8000)*320 = 40 ms. Other
			// encoding types keep the current frameMs.
			frameMs = (int)((1000f / sampleRate) * encoderInputSamples);
		}
		
		Logger.debug(getClass().getSimpleName(), "[AudioCapturer] frameMs : "+frameMs);
		
		// Returns null, so callers get no parameters back from this receiver.
		return null;
	}
	
	/**
	 * Counts the chunk in statistics and forwards it to the peer from index 0 with the given
	 * length. It then hands the same array to the capture-data listener, tagged 1.
	 */
	@Override
	public void receive(byte[] rtpPayload, int offset, int length, long timeStamp, int type, Object context)
	{	
		if(Statistics.enabled)
		{
			statistics.updateStatistics(1250, null);
		}
		
		if (peerReceiver != null)
		{
			peerReceiver.receive(rtpPayload, 0, length, timeStamp, type, context);
		}
		
		if (controller.getOnCaptureDataReceivedListener() != null)
		{
			controller.getOnCaptureDataReceivedListener().onCaptureDataReceived(1, 0, rtpPayload, 0, length, timeStamp);
		}
	}
	
	/**
	 * Reads one encoder-sized chunk, stamps it and routes it. Both start and the worker loop call
	 * it.
	 */
	private void captureOnce(){
		
		if(recorder!=null){
			// Each read gets a fresh array, so a chunk already passed to the peer or to vox is not
			// overwritten by the next read.
			byte[] bufferRead = new byte[encoderInputSamples];			
			int outBufferLen = recorder.read(bufferRead, 0, bufferRead.length);
			
			bytesRead = outBufferLen;
			
			// When read returns zero or a negative value, the recorder is stopped if initialized
			// and then released. A PoaException is thrown, which ends the run loop.
			if(outBufferLen > 0){
				try{
																
					lastTime = System.currentTimeMillis();
					if(firstTime == -1){
						firstTime = lastTime;
					}
					
					frameCount++;
					
					// resync the timestamp with the wall clock when capture falls behind
					if((lastTime - firstTime) / frameMs > frameCount){
						// Example with frameMs 20 and frameSize 160: after 1000 ms with 45 chunks
						// read, 50 > 45, so the timestamp jumps to 50*160 = 8000. If the previous
						// stamp was already at least 8000, it becomes the previous stamp plus 160,
						// so stamps keep increasing.
						timeStamp = ((lastTime - firstTime) / 20) * frameSize;						
						if(prevTimeStamp >= timeStamp){			
							timeStamp = prevTimeStamp + frameSize;
						}
					}else{						
						timeStamp = timeStamp + frameSize;
					}
				
					prevTimeStamp = timeStamp;			
				
					if(controller instanceof PlayerController){
						PlayerController pc = (PlayerController)controller;
						// A chunk bypasses vox when vox is disabled, when the rtcp message handler
						// is recording, or when the channel is locked. Otherwise vox decides
						// whether to pass it on.
						if(!pc.isVoxEnabled() || controller.getRtcpMessageHandler().isRecording() || pc.getChannelLockStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED){
							// The chunk is tagged 775, and its capture wall-clock time goes along
							// as context.
							receive(bufferRead, 0, outBufferLen, timeStamp, 775, lastTime);
						}else{										
							if(vox != null)
								vox.process(bufferRead, outBufferLen, timeStamp, lastTime);
						}
					}else{
						receive(bufferRead, 0, outBufferLen, timeStamp, 775, lastTime);
					}
										
				}catch(Exception e){
					// An exception while routing is logged and the chunk is dropped; the loop
					// keeps going.
					if(Logger.isErrorEnabled())
						Logger.error(this.getClass().getSimpleName(), this.getClass().getSimpleName(), e);
				}
			}else{
				if(recorder!=null){
					if(recorder.getState()==AudioRecord.STATE_INITIALIZED){
						recorder.stop();
					}
					
					recorder.release();
				}
				
				Logger.error(this.getClass().getSimpleName(), "audioRecord read fail outBufferLen : "+outBufferLen);				
				throw new PoaException(new ErrorObject("E0040", "AudioRecord read fail result : "+outBufferLen));
			}
		}
	}
	
	/**
	 * Releases tft, the recorder and the peer, then drops the references. The worker is not
	 * stopped here, so call stop first, as CaptureFactory does.
	 */
	@Override
	public void release()
	{
		if(Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(),  getClass().getSimpleName() + ":: release");
		}
		
		if (tft != null)
		{
			tft.release();
		}
		
		if (recorder != null)
		{
			recorder.release();
		}
		
		if (peerReceiver != null)
		{
			peerReceiver.release();
		}
		
		tft = null;
		recorder = null;
		peerReceiver = null;		
		vox = null;
	}

	/**
	 * Loops captureOnce until interrupted. Any exception other than InterruptedException, such as
	 * the PoaException from a failed read, exits the loop and is posted to errorHandler.
	 */
	@Override
	public void run(){
		
		try
		{			
			while (!Thread.currentThread().isInterrupted())
			{
				if (recorder != null)
				{
					this.captureOnce();
				}
			}
		}
		catch (Exception e)
		{
			if(Logger.isErrorEnabled())
			{
				Logger.error(getClass().getSimpleName(),  getClass().getSimpleName() + ":: interrupted??? :" + e.getMessage() , e);
			}
			
			if (!(e instanceof InterruptedException))
			{
				try
				{
					Logger.debug(getClass().getSimpleName(), "audio capturer run error : "
							+ "recorder is "
							+ (recorder == null ? "null" : "not null"));
					
					// Message.obtain takes a pooled message; the exception rides in obj for
					// CaptureErrorHandler.
					Message msg = Message.obtain();
					msg.obj = e;
					errorHandler.sendMessage(msg);
				}
				catch (Exception e2)
				{
					if(Logger.isErrorEnabled())  
					{
						Logger.error(getClass().getSimpleName(),  Thread.currentThread().getName()+" : " + getClass().getSimpleName() + ":: " + e2.getMessage() , e2);
					}
				}
			}
		}
	}
	
	/**
	 * Resets timing so timestamps restart at zero in each session.
	 */
	@Override
	public void start()
	{
		if(Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(),  getClass().getSimpleName() + ":: start ");
		} 
		
		firstTime = -1;
		lastTime = -1;
		frameCount = 0;
		prevTimeStamp = 0;
		timeStamp = 0;
		
		if (peerReceiver != null)
			peerReceiver.start();

		if (recorder != null)
		{
			if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
			{
				recorder.startRecording();
				
				// One chunk is read synchronously before the worker starts, so a read failure here
				// throws out of start.
				captureOnce();
			}
		}
		
		// A new worker is created on every start, even when the recorder is null or uninitialized.
		thread = new Thread(this, getClass().getSimpleName()+"_Thread");
		thread.start();	
	}

	/**
	 * Zeroes the timestamp, then interrupts and joins the worker before stopping the recorder,
	 * resetting vox and stopping the peer. The recorder is stopped but kept, so start can reuse
	 * it. Any exception is logged, not thrown.
	 */
	@Override
	public void stop()
	{
		try
		{
			if(Logger.isDebugEnabled())
			{
				Logger.debug(getClass().getSimpleName(),  getClass().getSimpleName() + ":: stop AudioCapturer ##### start thread : "+thread);
			}
			
			timeStamp = 0;
			
			if (thread!=null &&  thread.isAlive())
			{
				thread.interrupt();
				try
				{
					thread.join();
				}
				catch (Exception e)
				{
					if(Logger.isWarnEnabled())  e.printStackTrace();
				}
				thread=null;
			}

			Logger.debug(getClass().getSimpleName(),  getClass().getSimpleName() + ":: stop AudioCapturer ##### start 2");
			
			if(vox != null){
				vox.reset();
			}
			
			if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED)
			{
				recorder.stop();
			}
			
			if (peerReceiver != null)
			{
				peerReceiver.stop();
			}
			Logger.debug(getClass().getSimpleName(),  getClass().getSimpleName() + ":: stop AudioCapturer ##### start 3");
		}
		catch (Exception e)
		{
			if(Logger.isErrorEnabled())
			{
				Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + " : " + "Error while stopping the capturing!", e);
			}
		}
	}	
}
