/*
 * Plays received audio and video streams on Android. prepare picks a receiver engine from the
 * first four characters of the data-source URI (an RtspSession, an EchoReceiver or a
 * PlayerReceiver) and wires it to the audio and video decoders, which feed the audio and video
 * players. start launches a play thread that may buffer first, then takes audio-play ticks from
 * the controller queue and writes audio frames, or silence when none are queued. Video frames are
 * written in playVideo on whichever thread delivers the video play command, and AvSync paces them.
 * Both paths update the playback position, handle timestamp wrap-around by trimming the other
 * stream's queue, and call onComplete near the estimated end. Most public calls check the state
 * field first; errors go through onError, which runs doStop and then calls the listeners.
 */
package com.zalmemex.tblock.poa.core.controller;

import com.zalmemex.tblock.poa.core.PoaConst;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.OnTimeOutListener;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.TimeoutTimer;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.codec.AudioDecoder;
import com.zalmemex.tblock.poa.codec.VideoDecoder;
import com.zalmemex.tblock.poa.core.AudioInfo;
import com.zalmemex.tblock.poa.core.AudioPlayer;
import com.zalmemex.tblock.poa.core.AvSync;
import com.zalmemex.tblock.poa.core.ControllerWorker;
import com.zalmemex.tblock.poa.core.EchoReceiver;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.core.Receiver;
import com.zalmemex.tblock.poa.core.PGLSurfaceView;
import com.zalmemex.tblock.poa.core.PlayerReceiver;
import com.zalmemex.tblock.poa.core.ReceiverQueue;
import com.zalmemex.tblock.poa.core.RtspSession;
import com.zalmemex.tblock.poa.core.Statistics;
import com.zalmemex.tblock.poa.core.StreamReceiver;
import com.zalmemex.tblock.poa.core.VideoCapturer;
import com.zalmemex.tblock.poa.core.VideoInfo;
import com.zalmemex.tblock.poa.core.VideoPlayer;
import com.zalmemex.tblock.poa.echo.RtcpMessageHandler;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.rtp.RtspClient;
import com.zalmemex.tblock.tools.TFT;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Implements Runnable so the same object is the body of playThread; run holds this object's
 * monitor only while waiting for start, and wait releases it.
 */
public class PlaybackController extends PlayerController implements Runnable {
	
	/**
	 * Held only by getInstanceWithPreview; create and createWithGLView return new controllers that
	 * are never stored here.
	 */
	private static PlaybackController instance2 = null;

	/**
	 * Created on the first prepare and kept afterwards; it paces each video frame in playVideo,
	 * and run and setBufferSizes set its maximum wait.
	 */
	private AvSync avSync;
	
	/**
	 * Thread running run(); doStop interrupts it, and the run loop and both buffering loops stop
	 * once it reports interrupted.
	 */
	protected Thread playThread = null;
	/**
	 * Built anew by each prepare according to the URI scheme; start, seek, pause and audio-only
	 * requests reach it as receive calls carrying a command number.
	 */
	private Receiver engine = null;
	private AudioDecoder audioDecoder = null;
	VideoDecoder videoDecoder = null;
	

	/**
	 * Set during prepare, from the play type or from the map the engine returns; they decide which
	 * player drives the position and which queue buffering watches.
	 */
	private boolean hasAudio = false;
	private boolean hasVideo = false;
	
	private int bufferingRound = 0;
	
	/**
	 * Set when a stream's timestamps go backwards; adjustQueueForTimeStampWrapAround clears both
	 * once the second stream has also wrapped.
	 */
	private boolean wrapAroundVideo = false;
	private boolean wrapAroundAudio = false;

	MediaFrame lastAudioPacket = null;
	
	int audioPacketCount = 0;

	/**
	 * Timestamp at which playback is expected to end, computed by calculateEstimatedLastTimeStamp
	 * and compared in isLastPacket.
	 */
	protected long estimatedLastTimeStamp = 0;
	
	/**
	 * Both are created anew in prepare, so the methods that use them need prepare to have run.
	 * videoSyncLock goes to AvSync and is notified to wake a frame being paced; audioSyncLock
	 * carries the videoDecoding handshake between playVideo and preprocessForSeekToBeforeStart.
	 */
	Object audioSyncLock = null;
	Object videoSyncLock = null;
	
	/**
	 * True while playVideo handles a frame; volatile because preprocessForSeekToBeforeStart first
	 * reads it outside any lock.
	 */
	volatile boolean videoDecoding = false;
	
	// Set by onError; an error that came while prepare ran (such as a licence refusal) keeps the player stopped.
	private volatile boolean errorWhilePreparing = false;
	
	/**
	 * Silence frames played that real audio has not yet offset; playAudio uses it to decide
	 * whether to drop a queued frame to catch up.
	 */
	int dummyAudioPlayedCount = 0;
	long lastAudioTime = 0;
	long lastAudioWallClock = 0;
	/**
	 * Created by doStart and set on every audio write, so audio must not play before doStart has
	 * run.
	 */
	Calendar clock = null;
	
	/**
	 * Seconds that updatePlayBackSec adds the elapsed timestamp span to.
	 */
	protected float startPlayBackSec = 0;
	
	/**
	 * Real audio frames played since the last silence frame or since the last catch-up drop.
	 */
	int audioPlayedCount = 0;
	/**
	 * Wall-clock millis of recent silence plays. Entries are removed as real audio catches up, and
	 * the list is passed to auditDownloadNetworkLatencyRate.
	 */
	private LinkedList dummyHistory;
	
	/**
	 * First audio timestamp since start or since the last audio wrap-around; -1 means unset, so
	 * the next audio frame fills it in.
	 */
	long baseTimeStamp;
	
	/**
	 * Wall-clock time and timestamp of the first video frame of the current run. Both stay -1
	 * until playVideo sets them, and AvSync paces frames against this pair.
	 */
	long videoStartSystemTime;
	long videoStartTimeStamp;
	
	/**
	 * Reused buffer that carries decoded bitmaps to the rendered-data listener; it is reallocated
	 * only when the bitmap byte size changes, and doStop drops it.
	 */
	ByteBuffer videoFrameBuffer = null;
	int videoFrameByteCount = 0;
	
	/**
	 * Uses one play surface and a new RTSP client whose socket write timeouts are reported through
	 * rtspTimeoutHandler.
	 */
	private PlaybackController(SurfaceHolder playSurfaceHolder, Handler messageHandler) {
		super(messageHandler);
		setRtsp(new RtspClient());
		setUiMessageHandler(messageHandler);
		setPlaySurfaceHolder(playSurfaceHolder);
		queue = new ReceiverQueue();
		// socketWriteTimeOutListener is a field initializer, so it is already set when this runs.
		rtspTimeoutHandler = new TimeoutTimer(getRtspSocketWriteTimeOut(), socketWriteTimeOutListener);
		getRtsp().setListener(rtspTimeoutHandler);
	}
	
	/**
	 * Same wiring as the two-argument constructor, plus a second play surface and a preview
	 * surface.
	 */
	private PlaybackController(SurfaceHolder playSurfaceHolder, SurfaceHolder playSurfaceHolder2, SurfaceHolder previewSurfaceHolder, Handler messageHandler) {
		super(messageHandler);
		setRtsp(new RtspClient());
		setUiMessageHandler(messageHandler);
		setPlaySurfaceHolder(playSurfaceHolder);
		setPlaySurfaceHolder2(playSurfaceHolder2);
		setPreviewSurfaceHolder(previewSurfaceHolder);
		if (getPreviewSurfaceHolder() != null)
			getPreviewSurfaceHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		queue = new ReceiverQueue();
		rtspTimeoutHandler = new TimeoutTimer(getRtspSocketWriteTimeOut(), socketWriteTimeOutListener);
		getRtsp().setListener(rtspTimeoutHandler);
	}
	
	/**
	 * Returns a new controller on every call.
	 */
	public static PlaybackController create(SurfaceHolder previewSurfaceHolder,
			Handler messageHandler) {
		return new PlaybackController(previewSurfaceHolder, messageHandler);
	}
	
	/**
	 * Returns the shared controller, creating it on the first call.
	 * Later calls update its message handler and surface holders.
	 * 
	 * @param previewSurfaceHolder set to SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS when not null
	 * @param messageHandler handler the controller uses to post messages to the application
	 * @return the shared controller
	 */
	public static PlaybackController getInstanceWithPreview(SurfaceHolder playSurfaceHolder, SurfaceHolder playSurfaceHolder2,
			SurfaceHolder previewSurfaceHolder,
			Handler messageHandler) {
		if (instance2 == null) {
			instance2 = new PlaybackController(playSurfaceHolder, playSurfaceHolder2, previewSurfaceHolder, messageHandler);
		} else {
			instance2.setUiMessageHandler(messageHandler);
			instance2.setPlaySurfaceHolder(playSurfaceHolder);
			instance2.setPlaySurfaceHolder2(playSurfaceHolder2);
			instance2.setPreviewSurfaceHolder(previewSurfaceHolder);
			if (instance2.getPreviewSurfaceHolder() != null)
				instance2.getPreviewSurfaceHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		return instance2;
	}
	
	/**
	 * The GL view's holder becomes the play surface; prepare gives the video player that holder,
	 * and prepareRtsp hands the view to the engine.
	 */
	public static PlaybackController createWithGLView(PGLSurfaceView vv, Handler h) {
		PlaybackController pc = new PlaybackController(vv.getHolder(), h);
		pc.setPlayGLView(vv);
		return pc;
	}
	
	/**
	 * Synchronized with the other controller calls. Returns at once when idle, initialized or
	 * stopped, so repeated calls do nothing. If a step throws before the final assignment, state
	 * stays at the stopping value, which onError treats as already stopping. The finally block
	 * still resets the receiver map and cancels the RTSP timeout.
	 */
	private synchronized void doStop() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), ":: doStop : state=" + state + ":" + Thread.currentThread().getName());
		}
		
		if (state == PoaConst.CONTROLLER_STATE_IDLE || state == PoaConst.CONTROLLER_STATE_INITIALIZED || state == PoaConst.CONTROLLER_STATE_STOPPED) {
			return;
		}
		
		state = PoaConst.CONTROLLER_STATE_STOPPING_FROM_STARTED;
		
		if (Statistics.enabled)
			statistics.stopStatistics();
		
		// Position and silence counters are reset, so a later start begins at zero unless
		// start(float) sets a position.
		lastAudioPacket = null;
		dummyAudioPlayedCount = 0;
		currentPlaybackSec = 0;
		
		videoFrameByteCount = 0;
		videoFrameBuffer = null;
		
		// Queues are emptied before the engine stops, so decoders and players have no frames left
		// to process.
		clearQueue();
		
		try {
			super.stop();
			queue.clear();
			if (engine != null)
				engine.stop();
			
			stopAudioCapturerForDeviceBugWorkAround();
			
			int maxWaitCnt = 10;
			
			Logger.error(getClass().getSimpleName(), ":: doStop : thread.interrupt() start");
			// The interrupt ends the play thread's loop and wakes it from sleep or wait.
			if (playThread != null && playThread.isAlive()) {
				playThread.interrupt();
				if (Logger.isDebugEnabled()) {
					Logger.debug(getClass().getSimpleName(), "interrupt called :" + playThread.isInterrupted() + " : " + playThread.getState());
				}
			}
			Logger.error(getClass().getSimpleName(), ":: doStop : thread.interrupt() end");

			if (state == PoaConst.CONTROLLER_STATE_STOPPING_FROM_STARTED) {
				// wait up to about one second for the receivers to stop
				while (true) {
					// Receivers report back through notifyReceiverStopped. Starting at 10, the
					// loop sleeps at most ten times for 100 ms, and a logged maxWaitCnt of -1
					// means not every receiver had stopped when waiting ended.
					if (!checkIfReceiverAllStopped()) {
						if (maxWaitCnt-- > 0) {
							Thread.currentThread().sleep(100);
							continue;
						}
					}
					break;
				}
				
				if (Logger.isDebugEnabled()) {
					Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + " : Receiver All Stopped : maxWaitCnt=" + maxWaitCnt);
				}
			}
			
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + " : Receiver All Stopped 2 ");
			}
			
			state = PoaConst.CONTROLLER_STATE_STOPPED;

		} catch (PoaException e) {
			Logger.error(getClass().getSimpleName(), this.getClass().getSimpleName() + "Stop Exception : doStop error 1 : " + state, e);
		} catch (IllegalStateException e) {
			Logger.error(getClass().getSimpleName(), this.getClass().getSimpleName() + "Stop Exception : doStop error 2 : " + state, e);
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), this.getClass().getSimpleName() + "Stop Exception : doStop error 3 : " + state, e);
		} finally {
			resetReceiverMapValue("STOPPED");
			if (rtspTimeoutHandler != null) {
				rtspTimeoutHandler.cancel();
			}
		}
	}
	
	/**
	 * Writes the audio player's silence buffer straight into the player with type 775. The count
	 * is delay*1000 divided by the decoder's frame duration: delay 2 with frame duration 40 gives
	 * 50 frames, and delay 0, which prepareEcho passes, gives none. Nothing is written when the
	 * player has no silence buffer.
	 */
	private void startCameraPreview(int delay) {
		byte[] data = getAudioPlayer().getSilenceBuffer();
		
		if (data != null) {
			int cnt = (delay * 1000) / audioDecoder.getFrameDuration();
			
			Logger.debug(getClass().getSimpleName(), "doAudioDummyBuffering cnt : " + cnt + " silentAudio.length : " + data.length);
			while (cnt-- > 0) {
				getAudioPlayer().receive(data, 0, data.length, 0, 775, null);
			}
		}
	}

	
	
	/**
	 * Called by the stream that just wrapped, with the other stream's worker c. If that stream had
	 * already wrapped, both flags are cleared and nothing is dropped. Otherwise frames from before
	 * the wrap, whose timestamps exceed c.elapsedTime, are removed from the head until one at or
	 * below it appears, and c.elapsedTime becomes 0. Example: elapsed 90000 and queue 91000,
	 * 92000, 300 drops two frames and stops at 300.
	 */
	private synchronized void adjustQueueForTimeStampWrapAround(ControllerWorker c) {
		int i = 0;
		
		if (wrapAroundVideo && wrapAroundAudio) {
			wrapAroundVideo = false;
			wrapAroundAudio = false;
		}
		
		else {
			while (true) {
				Logger.debug(getClass().getSimpleName(), "adjustQueueForTimeStampWrapAround : delete queue : i=" + i++);
				
				MediaFrame e = c.queue.peek();
				
				if (e == null) {
					break;
				}
				
				if (c.elapsedTime >= e.timeStamp) {
					break;
				}
				
				c.queue.removeFrame(e);
			}
			
			c.elapsedTime = 0;
		}
	}
	
	/**
	 * Used when the URI is neither RTSP nor echo. Play type 1602 prepares both decoders, 1600 only
	 * audio and 1601 only video, and any other type leaves hasAudio and hasVideo false. The
	 * PlayerReceiver engine gets the same map after the decoders.
	 */
	private void configureDecoders(Map params) {
		// audio
		params.put("encodedAudioType", getAudioDecodingType());
		params.put("audioSampleRate", getRecvAudioSampleRate());
		
		// Any channel count other than 1 maps to stereo, and any bit depth other than 16 maps to
		// 8-bit PCM.
		if (getRecvAudioChannelCount() == 1) {
			params.put("channelConfig", AudioFormat.CHANNEL_OUT_MONO);
		}
		
		else {
			params.put("channelConfig", AudioFormat.CHANNEL_OUT_STEREO);
		}
		
		if (getRecvAudioBitPerSample() == 16) {
			params.put("encodingPcmBitConfig", AudioFormat.ENCODING_PCM_16BIT);
		}
		
		else {
			params.put("encodingPcmBitConfig", AudioFormat.ENCODING_PCM_8BIT);
		}
		
		// video
		params.put("videoSampleRate", getRecvVideoSampleRate());
		params.put("encodedVideoType", getVideoDecodingType());
		params.put("spropParameterSets", getRecvVideoCodecConf());
		params.put("videoConfig", getRecvVideoCodecConf());
		
		hasAudio = false;
		hasVideo = false;
		
		if (getPlayAVType() == 1602 || getPlayAVType() == 1600) {
			audioDecoder.prepare(params);
			hasAudio = true;
		}
		
		if (getPlayAVType() == 1602 || getPlayAVType() == 1601) {
			videoDecoder.prepare(params);
			hasVideo = true;
		}
		
		engine = new PlayerReceiver(audioDecoder, videoDecoder, this);
		
		engine.prepare(params);
	}
	
	/**
	 * Shared by all three start methods, which set currentPlaybackSec before calling it. Only
	 * PREPARED, PAUSED or SEEKING are accepted; any other state ends in onError with E0015.
	 * Failures are reported through onError rather than thrown to the caller.
	 */
	private void doStart(boolean isTimeStampAbsolute, String absoluteTime) {
		queue.clear();
		
		dummyAudioPlayedCount = 0;
		
		videoDecoding = false;
		
		resetVideoPlayStartSystemTimeAndTimeStamp();
		baseTimeStamp = -1;
		
		audioPlayedCount = 0;
		
		try {
			if (state != PoaConst.CONTROLLER_STATE_PREPARED && state != PoaConst.CONTROLLER_STATE_PAUSED && state != PoaConst.CONTROLLER_STATE_SEEKING) {
				if (Logger.isDebugEnabled()) {
					Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + " : start error : " + state);
				}
				throw new IllegalStateException();
			}

			// 활성 스레드를 생성
			if (state == PoaConst.CONTROLLER_STATE_PREPARED) {
				if (Statistics.enabled)
					statistics.startStatistics();
				super.start();
				playThread = new Thread(this, getClass().getSimpleName() + "_Thread");
				playThread.start();
			}
			
			else if (state == PoaConst.CONTROLLER_STATE_SEEKING) {
				state = PoaConst.CONTROLLER_STATE_STARTING_FROM_SEEKING;
			}
			
			else if (state == PoaConst.CONTROLLER_STATE_PAUSED) {
				state = PoaConst.CONTROLLER_STATE_STARTING_FROM_PAUSED;
			}
			
			else {
				state = PoaConst.CONTROLLER_STATE_STARTING;
			}
			
			startAudioCapturerBeforehandForDeviceBugWorkAround();
			
			// The engine gets command 778 with the absolute time string, or command 768 with the
			// start position in seconds.
			if (isTimeStampAbsolute) {
				engine.receive(null, 0, 0, 0, 778, absoluteTime);
			}
			else {
				// -1 asks the engine to start from the first frame
				engine.receive(null, 0, 0, 0, 768, currentPlaybackSec == 0 ?
						-1.0F : currentPlaybackSec);
			}
			
			engine.start();

		} catch (PoaException e) {
			onError(e);
		} catch (IllegalStateException e) {
			onError(new PoaException(new ErrorObject("E0015", "Illegal State : " + state), e));
		} catch (Exception e) {
			onError(new PoaException(new ErrorObject("E0002", "start fail"), e));
		}
		
		// Set even when starting failed; playAudio writes to it on every frame, so it has to exist
		// before audio plays.
		clock = Calendar.getInstance();
		
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "doStart end : " + state);
		}
	}
	
	@Override
	public void adjustCurrentPlaybackSec(
			float currentPlayBackSec) {
		this.currentPlaybackSec = currentPlayBackSec;
		return;
	}
	
	/**
	 * The players' last timestamps feed the wrap-around and gap checks in playAudio and playVideo.
	 * Clearing the video anchor makes the next video frame the new pacing reference.
	 */
	@Override
	public void adjustLastPlayedTimestamp(long lastPlayedVideoTimestamp, long lastPlayedAudioTimestamp) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "adjustLastPlayedTimestamp : " +
					" : videoTimestamp=" + lastPlayedVideoTimestamp + " : audioTimestamp=" + lastPlayedAudioTimestamp);
		}
		
		if (getVideoPlayer() != null) {
			getVideoPlayer().elapsedTime = lastPlayedVideoTimestamp;
		}
		
		if (getAudioPlayer() != null) {
			getAudioPlayer().elapsedTime = lastPlayedAudioTimestamp;
		}
		

		resetVideoPlayStartSystemTimeAndTimeStamp();
	}
	
	/**
	 * Adds the timestamp span of the remaining play time to the last timestamp of the driving
	 * player, checking video first. Forward: (total - current) * rate / scale; total 60, current
	 * 20, rate 90000 and scale 1 give elapsed + 3,600,000. Backward: current * rate / |scale|;
	 * current 10, rate 8000 and scale -2 give elapsed + 40,000. With neither stream present the
	 * old value stays.
	 */
	@Override
	public void calculateEstimatedLastTimeStamp() {
		if (hasVideo && getVideoPlayer() != null) {
			if (scale > 0) {
				estimatedLastTimeStamp = getVideoPlayer().elapsedTime + (long) ((totalSecond - currentPlaybackSec) * getVideoSampleRate() * (1/scale));
			} else {
				estimatedLastTimeStamp = getVideoPlayer().elapsedTime + (long) ((currentPlaybackSec) * getVideoSampleRate() * (1/(scale * -1)));
			}
		} else if (hasAudio && getAudioPlayer() != null) {
			if (scale > 0) {
				estimatedLastTimeStamp = getAudioPlayer().elapsedTime + (long) ((totalSecond - currentPlaybackSec) * getAudioSampleRate() * (1/scale));
			} else {
				estimatedLastTimeStamp = getAudioPlayer().elapsedTime + (long) ((currentPlaybackSec) * getAudioSampleRate() * (1/(scale * -1)));
			}
		}
		
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "calculateEstimatedLastTimeStamp"  +
					"  : getVideoPlayer().lastPlayedTimeStamp=" + (getVideoPlayer() != null ? getVideoPlayer().elapsedTime : -1) +
					" : totalPlayBackSec=" + totalSecond +
					" : currentPlayBackSec=" + currentPlaybackSec +
					" : estimatedLastTimeStamp=" + estimatedLastTimeStamp);
		}
	}

	/**
	 * Returns null when there is no video player, or on the GL path when there is no last frame.
	 * Without a GL view the player's last Bitmap is returned. With one, the raw last frame is
	 * converted from YUV to RGB565 by a TFT made and released on each call, into width*height*2
	 * bytes (two per pixel); 640x480 gives 614,400 bytes.
	 */
	@Override
	public Bitmap captureVideo() {
		Bitmap b = null;
		
		if (getVideoPlayer() != null) {
			if (getPlayGLView() == null) {
				b = getVideoPlayer().getLastFrame();
			} else {
				byte[] d;
				int w = getVideoPlayer().getVideoWidth();
				int h = getVideoPlayer().getVideoHeight();
				
				Logger.debug(getClass().getSimpleName(), "width : " + w + " height : " + h);
				
				d = getVideoPlayer().getLastFrameData();
				
				if (d != null) {
					byte[] buf = new byte[w*h*2];
					TFT tt = new TFT(1);
					Map params = new HashMap();
					params.put("videoWidth", w + "");
					params.put("videoHeight", h + "");
					params.put("inColorSpace", TFT.COLOR_SPACE_YUV);
					params.put("outColorSpace", TFT.COLOR_SPACE_RGB565);
					tt.prepare(params); 
					tt.transformBytes(d, d.length, buf, buf.length);
					tt.release();
					b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
					b.copyPixelsFromBuffer(ByteBuffer.wrap(buf));
				}
			}
		}
		
		return b;
	}
	
	/**
	 * Empties the player and decoder queues, skipping any that are null, and drops the round
	 * buffer for decoded video; run and setBufferSizes build it again. Called by doStop, both seek
	 * paths, preprocessForSeekToBeforeStart and buffering on wrap-around.
	 */
	@Override
	public void clearQueue() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "clearQueue");
		}
		
		if (getAudioPlayer() != null && getAudioPlayer().queue != null) {
				getAudioPlayer().queue.clear();
		}
		
		if (getVideoPlayer() != null && getVideoPlayer().queue != null) {
				getVideoPlayer().queue.clear();
		}

		if (audioDecoder != null && audioDecoder.queue != null) {
				audioDecoder.queue.clear();
		}
		
		if (videoDecoder != null && videoDecoder.queue != null) {
				videoDecoder.queue.clear();
		}

		uninitRoundByteBufferForDecodedVideo();
	}
	
	/**
	 * A speed of 0 is rejected with E0021. The sign is stored as given; a scale below zero is what
	 * the position, end and estimate code treat as backward play. While started or paused, it
	 * seeks to the current position so playback continues under the new scale.
	 */
	@Override
	public void forward(float speed) {
		if (speed == 0) {
			throw new PoaException(new ErrorObject("E0021", "invalid scale value : " + speed));
		}

		scale = speed;
		
		if (getState() == PoaConst.CONTROLLER_STATE_STARTED || getState() == PoaConst.CONTROLLER_STATE_PAUSED) {
			seekTo(currentPlaybackSec);
		}
	}
	
	/**
	 * Always false while the total length is unknown. When video is present, only callers passing
	 * checkNextVideo true can report the end, so audio frames, which pass false, never do. With
	 * audio only, the flag is ignored. The result is true when ts is at or past
	 * estimatedLastTimeStamp.
	 */
	@Override
	public boolean isLastPacket(long ts, boolean checkNextVideo) {
		boolean last = false;
		
		if (hasVideo && getVideoPlayer() != null) {
			
			if (!totalSecondUnknown) {
				if (estimatedLastTimeStamp <= ts && checkNextVideo) {
					last = true;
				}
			}

			
		} else if (hasAudio && getAudioPlayer() != null) {
		
			if (!totalSecondUnknown) {
				if (estimatedLastTimeStamp <= ts) {
					last = true;
				}
			}
		}
		
		return last;
	}

	/**
	 * Ignored once errored or stopping from paused or error. Otherwise CompleteStopTask runs on a
	 * new thread and the caller, which may be the play thread that doStop interrupts and waits
	 * for, returns at once.
	 */
	@Override
	public void onComplete() {
		if (Logger.isDebugEnabled()) { 
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":" + 
				Thread.currentThread() + ":: onComplete  ");
		}
		
		if (state == PoaConst.CONTROLLER_STATE_STOPPING_FROM_PAUSED_OR_ERROR || state == PoaConst.CONTROLLER_STATE_ERROR)
			return;
		
		new Thread(new CompleteStopTask(this)).start();
	}
	
	/**
	 * Errors arriving while state is stopping, stopped, released or already errored are dropped.
	 * State is set to 1008 before the stop sequence, which doStop does not skip, and
	 * it also makes nested onError calls return early. After a successful stop, state ends at
	 * 1005.
	 */
	@Override
	public void onError(PoaException error) {
		if (Logger.isDebugEnabled()) { 
			Logger.debug(getClass().getSimpleName(), Thread.currentThread() + ":: onError  "
					+ ": state=" + state
					+ ":" + error.errorObject.errorMessage);
		}

		// The receiver map is reset even when the error is then dropped.
		resetReceiverMapValue("STOPPED");
		
		if (state == PoaConst.CONTROLLER_STATE_STOPPING_FROM_PAUSED_OR_ERROR || state == PoaConst.CONTROLLER_STATE_ERROR || state == PoaConst.CONTROLLER_STATE_STOPPING_FROM_STARTED || state == PoaConst.CONTROLLER_STATE_IDLE ||
				state == PoaConst.CONTROLLER_STATE_INITIALIZED || state == PoaConst.CONTROLLER_STATE_STOPPED) {
			return;
		}
		
		// Set for every accepted error, so prepare, which reads the flag after its steps, ends in
		// the error state even when the error came from another thread.
		errorWhilePreparing = true;
		
		// While preparing, the engine is reset through a cast to StreamReceiver, so the engine
		// must be one at that point.
		if (getState() == PoaConst.CONTROLLER_STATE_PREPARING) {
			state = PoaConst.CONTROLLER_STATE_ERROR;
			if (engine != null) {
				((StreamReceiver) engine).reset();
			}
		}
		
		state = PoaConst.CONTROLLER_STATE_ERROR;
		
		try {
			doStop();
		} catch (Exception se) {
			Logger.error(getClass().getSimpleName(), this.getClass().getSimpleName() + 
					"onError : doStop Exception : " + se);
		}
		
		// Without an error listener, the error is thrown to the caller after the stop has run, and
		// the stopped listener is not called.
		if (onErrorListener == null && error != null) {
			throw error;
		}
		
		String eMessage = error.errorObject.errorMessage + "(" + error.getMessage() + ")";
		
		// With debug logging on, the full stack trace is appended to the message given to the
		// listener.
		if (Logger.isDebugEnabled()) {
			eMessage += Util.newLineCharacter;
			eMessage += Util.getExceptionTrace(error);
		}
	
		// Listener exceptions are swallowed so that the stopped listener still runs.
		try {
			onErrorListener.onError(error.errorObject.errorCode, eMessage);
			
		} catch (Exception e) {

		}
		
		if (onStoppedListener != null) {
			try {
				onStoppedListener.onStopped();
			} catch (Exception e) {

			}
		}
	}
	
	/**
	 * Acts only in STARTED; other states are ignored. Players are released and the engine gets
	 * command 771; this method leaves state at PAUSING.
	 */
	@Override
	public synchronized void pause() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: pause : state=" + state);
		}
		
		if (state == PoaConst.CONTROLLER_STATE_STARTED) {
			try {
				state = PoaConst.CONTROLLER_STATE_PAUSING;

				if (getAudioPlayer() != null) {
					getAudioPlayer().onRelease();
				}
				
				if (getVideoPlayer() != null) {
					getVideoPlayer().onRelease();
				}

				engine.receive(null, 0, 0, 0, 771, null);
				
			} catch (IllegalStateException e) {
				onError(new PoaException(new ErrorObject("E0015", "Illegal State : " + state), e));
			}
		}
	}

	/**
	 * Allowed only from 1001 or 1005. State is 1014 while preparing and 1002 on success, or 1008
	 * when an error (such as a licence refusal) came while preparing. Players
	 * and decoders are created once and rewired on later calls. Without a play surface holder no
	 * video player is created. Always returns null.
	 */
	@Override
	public synchronized Map prepare(Map prepareParams) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: prepare : " + state);
		}
		
		try {
			if (state != PoaConst.CONTROLLER_STATE_INITIALIZED && state != PoaConst.CONTROLLER_STATE_STOPPED) {
				if (Logger.isDebugEnabled()) {
					Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + " : prepare error : " + state);
				}
				throw new IllegalStateException();
			}
			
			state = PoaConst.CONTROLLER_STATE_PREPARING;
			errorWhilePreparing = false;
			
			// New lock objects are made on every prepare, so a thread still waiting on an old
			// object is not woken by later notify calls.
			audioSyncLock = new Object();
			videoSyncLock = new Object();
			dummyHistory = new LinkedList();
			
			// The map returned here is the one handed to the engine setup below.
			Map preparedParams = super.prepare(prepareParams);
			
			prepareAudioCapturerBeforehandForDeviceBugWorkAround();
			
			if (getAudioPlayer() == null) {
				setAudioPlayer(new AudioPlayer(this, this));
			}
			
			if (audioDecoder == null) {
				audioDecoder = new AudioDecoder(getAudioPlayer(), this, false);
			}
			
			else {
				audioDecoder.setNextReceiver(getAudioPlayer());
			}
			
			// A video player is made only when there is a play surface holder, and the GL view's
			// holder is used when a GL view is set. An existing player is pointed at the current
			// holder instead.
			if (getVideoPlayer() == null) {
				
				if (getPlaySurfaceHolder() != null) {
					if (getPlayGLView() != null) {
						setVideoPlayer(new VideoPlayer(null, this, getPlayGLView().getHolder(), false));
					} else {
						setVideoPlayer(new VideoPlayer(null, this, getPlaySurfaceHolder(), false));
					}
				}
				
			}
			
			else {
				if (getPlayGLView() != null) {
					getVideoPlayer().updateSurfaceHolder(getPlayGLView().getHolder());
					setVideoPlayer(getVideoPlayer());
				} else {
					getVideoPlayer().updateSurfaceHolder(getPlaySurfaceHolder());
					setVideoPlayer(getVideoPlayer());
				}
			}
			
			// initialize video decoder
			if (videoDecoder == null) {
				videoDecoder = new VideoDecoder(getVideoPlayer(), this);
			}
			
			else {
				videoDecoder.setDownstream(getVideoPlayer());
			}
			
			// A URI beginning "RTSP" gives "rtsp" after lowercasing; URIs shorter than four
			// characters fail with E0010 before any engine is built.
			if (getDataSourceUri().length() < 4) {
				throw new PoaException(new ErrorObject("E0010", "DataSource uri is wrong. Uri : " + getDataSourceUri()));
			}
			
			String type = getDataSourceUri().substring(0, 4).toLowerCase();
			if (type.contains("rtsp")) {
				prepareRtsp(preparedParams);
			} else if (type.contains("echo")) {
				prepareEcho(preparedParams);
				// prepareEcho has just assigned the engine, so the echo handler gets the new
				// receiver.
				getEchoMessageHandler().setEchoReceiver(engine);
			} else {
				configureDecoders(preparedParams);
			}
			
			if (avSync == null) {
				avSync = new AvSync();
			}
			
			if (getRtcpMessageHandler() != null) {
				getRtcpMessageHandler().setVideoSizeListener(rtcpCallback);
			}
			
			// onError during prepare sets ERROR, and the steps after it would leave PREPARED here;
			// the flag puts the state back to ERROR.
			state = PoaConst.CONTROLLER_STATE_PREPARED;
			if (errorWhilePreparing) {
				state = PoaConst.CONTROLLER_STATE_ERROR;
			}
		
		} catch (PoaException e) {
			onError(e);
		} catch (IllegalStateException e) {
			onError(new PoaException(new ErrorObject("E0015", "Illegal State : " + state), e));
		} finally {
			// The socket timeout is applied even when prepare failed.
			if (getRtsp() != null) {
				getRtsp().setSoTimeout(getRtspSocketSoTimeOut());
			}
		}
		
		
		
		if (Logger.isDebugEnabled()) { 
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + 
					":: prepare end : state=" + state + " : hasAudio=" + hasAudio + " : hasVideo=" + hasVideo);
		}
		
		return null;
	}

	/**
	 * Needs prepare to have run, since the locks are created there. Wakes any frame waiting in
	 * AvSync on videoSyncLock, then blocks until playVideo clears videoDecoding; an interrupt ends
	 * the wait with a log entry.
	 */
	@Override
	public void preprocessForSeekToBeforeStart() {
		clearQueue();
		
		// videoplay thread가 waiting인 경우가 있으므로 notify all로 signaling
		synchronized (videoSyncLock) {
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName()," preprocessForSeekToBeforeStart ::videoPlaySyncWaitLock.notifyAll()");
				
			}
			videoSyncLock.notifyAll();
		}
		
		// videoplay thread complete를 기다림.
		if (videoDecoding) {
			synchronized (audioSyncLock) {
				try {
					// Rechecked after every wake, because playVideo notifies at the end of each
					// frame it handles.
					while (videoDecoding) {
						if (Logger.isDebugEnabled()) {
							Logger.debug(getClass().getSimpleName()," preprocessForSeekToBeforeStart ::videoPlayCompleteCheckLock.wait();");
							
						}
						audioSyncLock.wait();
					}
				} catch (InterruptedException e) {
					if (Logger.isErrorEnabled()) {
						Logger.error(getClass().getSimpleName(), "error occured while preprocessForSeekToBeforeStart ", e);
					}
				}
			}
		} 
	}
	
	/**
	 * The superclass handles the call first. Audio play commands are queued as ticks for the play
	 * thread. Video play commands decode and write a frame on the calling thread, which therefore
	 * blocks while AvSync paces it.
	 */
	@Override
	public void receive(byte[] data, int offset, int length, long timeStamp, int type, Object obj) {
		super.receive(data, offset, length, timeStamp, type, obj);

		if (type == PoaConst.QUEUE_ELEMENT_TYPE_COMMAND_AUDIO_PLAY) {
			// the play thread takes the tick from the controller queue (processControllerQueue)
			queue.push(new MediaFrame(null, 0, 0, 769, 0L, null));
		}
		else if (type == PoaConst.QUEUE_ELEMENT_TYPE_COMMAND_VIDEO_PLAY) {
			playVideo();
		}
	}


	/**
	 * Releases the superclass and the engine and sets IDLE whatever the current state; prepare
	 * accepts only INITIALIZED or STOPPED, so it refuses from IDLE.
	 */
	@Override 
	public void release() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: release : state=" + state);
		}

		super.release();

		if (engine != null)
			engine.release();

		state = PoaConst.CONTROLLER_STATE_IDLE;
	}
	
	@Override
	public void resetVideoPlayStartSystemTimeAndTimeStamp() {
		// -1 marks the anchor unset, and playVideo fills it from the next frame.
		videoStartSystemTime = -1;
		videoStartTimeStamp = -1;
	}
	
	/**
	 * Re-prepares both players and resumes both decoders without checking or changing state.
	 */
	@Override
	public void resume() {
		if (getAudioPlayer() != null) {
			getAudioPlayer().onPrepare();
		}
		if (getVideoPlayer() != null) {
			getVideoPlayer().onPrepare();
		}
		if (audioDecoder != null) {
			audioDecoder.resume();
		}
		if (videoDecoder != null) {
			videoDecoder.resume();
		}
	}
	
	/**
	 * Same as forward: 0 is rejected with E0021, the speed is stored unchanged, and a started or
	 * paused controller seeks to its current position.
	 */
	@Override
	public void rewind(float speed) {
		if (speed == 0) {
			throw new PoaException(new ErrorObject("E0021", "invalid scale value : " + speed));
		}

		scale = speed;
		
		if (getState() == PoaConst.CONTROLLER_STATE_STARTED || getState() == PoaConst.CONTROLLER_STATE_PAUSED) {
			seekTo(currentPlaybackSec);
		}
	}

	@Override
	public void run() {
		
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: run ");
		}
		
		notifyReceiverStarted(getClass().getName());
		
		try {
			
			// With player buffering on, the queues are filled first. A false result comes only
			// when the sleep while waiting for the first frame throws, and the thread then ends.
			if (enablePlayerBuffering) {
				boolean buffered = doBuffering();
				
				if (!buffered)
					return;
			} else {
				
				// The wait(10) calls release this controller's monitor, so synchronized calls such
				// as start can run meanwhile.
				synchronized(this) {
					
					// With video and SOS model 0, it waits once for 10 ms and sets up the
					// decoded-video round buffer from width*height*2 and maxVideoReceiveBufferSize
					// (1280x720 gives 1,843,200). Otherwise it polls every 10 ms until state is
					// STARTED.
					if (getVideoPlayer() != null && hasVideo && getSosModel() == 0) {
						
						try {
							wait(10);
						} catch (Exception e) {
							// Any failure of wait is rethrown as InterruptedException, so the
							// catch below ends the thread without calling onError.
							throw new InterruptedException();
						}
						
						initRoundByteBufferForDecodedVideo(getVideoPlayer().getVideoWidth() * getVideoPlayer().getVideoHeight() * 2,
								maxVideoReceiveBufferSize);
						
						avSync.setMaxWaitMs(100);
					} else {
						while (state != PoaConst.CONTROLLER_STATE_STARTED) {
							try {
								wait(10);
							} catch (Exception e) {
								throw new InterruptedException();
							}
						}
					}
						
				}
				
				
				if (Logger.isDebugEnabled()) {
					Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: run 2");
				}
				
				// Players are unstopped unless the SOS model is 400.
				if (hasAudio && getSosModel() != 400) {
					getAudioPlayer().setStopped(false);
				}
				
				if (getVideoPlayer() != null && hasVideo && getSosModel() != 400) {
					getVideoPlayer().setStopped(false);
				} else {
					Logger.debug(getClass().getSimpleName(), "########## getVideoPlayer() is null");
				}
			}
			
			notifyStarted(announcerVideoInfo, announcerAudioInfo);
			
			
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: run 3 : state=" + state);
			}
			
			// 연속 재생
			
			while (playThread != null && !playThread.isInterrupted()) {
				
				
				// In STARTED with buffering on, an empty queue of the driving stream (video
				// whenever video is present) triggers rebuffering. Otherwise audio plays one tick
				// at a time, and video-only playback just sleeps, because receive plays the
				// frames.
				if (state == PoaConst.CONTROLLER_STATE_STARTED) {
					
					checkPlaybackEnd();

					// 재생
					if (enablePlayerBuffering &&
						(hasAudio && !hasVideo && getAudioPlayer().queue.size() <= 0 ||
						!hasAudio && hasVideo && getVideoPlayer().queue.size() <= 0 ||
						hasAudio && hasVideo && getVideoPlayer().queue.size() <= 0))
					{
						doBuffering();
						
					} else if (hasAudio) {
						processControllerQueue();
					} else {
						Thread.currentThread().sleep(50);
					}
				} else if (state == PoaConst.CONTROLLER_STATE_STOPPING_FROM_STARTED || state == PoaConst.CONTROLLER_STATE_STOPPED) {
					break;
				} else {
					Logger.debug(getClass().getSimpleName(), "SWController Thread.currentThread().sleep ");
					Thread.currentThread().sleep(50);
				}
	
			}

		} catch (Exception e) {
			if (Logger.isErrorEnabled()) { 
				Logger.error(getClass().getSimpleName(), Thread.currentThread().getName() + " : " + getClass().getSimpleName() + ":: " + e.getMessage(), e);
			}
			
			// InterruptedException, the way doStop ends this thread, is only logged; any other
			// failure goes to onError with E0003.
			if (!(e instanceof InterruptedException)) 
			try {
				onError(new PoaException(new ErrorObject("E0003", "Controller thread died "), e));
			} catch (Exception e2) {
				if (Logger.isErrorEnabled()) { 
					Logger.error(getClass().getSimpleName(), Thread.currentThread().getName() + " : " + getClass().getSimpleName() + ":: " + e2.getMessage(), e2);
				}
			}
		}
		
		notifyReceiverStopped(getClass().getName());
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: run end");
		}
		
	}
	
	/**
	 * From STARTED, players are released, decoders paused, queues emptied, and the engine gets
	 * command 772 with the target seconds. From PAUSED, queues are cleared and start(float) runs,
	 * which takes doStart's SEEKING branch. Negative targets become 0: -5 while paused gives
	 * start(0), and doStart then sends -1 to the engine. Other states are ignored.
	 */
	@Override
	public synchronized void seekTo(float nextTimeStamp) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: seekTo : " + state + " : isLive=" + totalSecondUnknown+ " : sec=" + nextTimeStamp);
		}
		
		try {
			if (state == PoaConst.CONTROLLER_STATE_STARTED) {
				state = PoaConst.CONTROLLER_STATE_SEEKING;
				
				if (nextTimeStamp < 0) {
					nextTimeStamp = 0;
				}
		
				if (getAudioPlayer() != null) {
					getAudioPlayer().onRelease();
				}
				
				if (getVideoPlayer() != null) {
					getVideoPlayer().onRelease();
				}
				
				if (audioDecoder != null) {
					audioDecoder.pause();
				}
				
				if (videoDecoder != null) {
					videoDecoder.pause();
				}
				
				clearQueue();

				engine.receive(null, 0, 0, 0, 772, nextTimeStamp);
				
			} else if (state == PoaConst.CONTROLLER_STATE_PAUSED){
				state = PoaConst.CONTROLLER_STATE_SEEKING;
				
				if (nextTimeStamp < 0) {
					nextTimeStamp = 0;
				}
				
				clearQueue();
				
				start(nextTimeStamp);
			}

		} catch (PoaException e) {
			onError(e);
		} catch (IllegalStateException e) {
			onError(new PoaException(new ErrorObject("E0015", "Illegal State : " + state), e));
		}
	}
	
	/**
	 * From STARTED it does what the seconds version does, but sends command 777 with the time
	 * string. From PAUSED it clears the queues and calls start(0). Other states are ignored.
	 */
	@Override
	public synchronized void seekTo(String absoluteTime) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: seekTo : " + state + " : isLive=" + totalSecondUnknown+ " : absoluteTime=" + absoluteTime);
		}

		try {
			if (state == PoaConst.CONTROLLER_STATE_STARTED) {
				state = PoaConst.CONTROLLER_STATE_SEEKING;

				if (getAudioPlayer() != null) {
					getAudioPlayer().onRelease();
				}
				
				if (getVideoPlayer() != null) {
					getVideoPlayer().onRelease();
				}
				
				if (audioDecoder != null) {
					audioDecoder.pause();
				}
				
				if (videoDecoder != null) {
					videoDecoder.pause();
				}
				
				clearQueue();

				engine.receive(null, 0, 0, 0, 777, absoluteTime);
				
			} else if (state == PoaConst.CONTROLLER_STATE_PAUSED){
				state = PoaConst.CONTROLLER_STATE_SEEKING;
				
				clearQueue();
				
				start(0);
			}

		} catch (PoaException e) {
			onError(e);
		} catch (IllegalStateException e) {
			onError(new PoaException(new ErrorObject("E0015", "Illegal State : " + state), e));
		}
	}
	
	/**
	 * Both keys end with a space ("QDelaySec ", "AudioTimeStamp "), so readers must use them
	 * exactly. The audio player must exist, since its last timestamp is sent. The map passes
	 * through receive, superclass first, with type 49.
	 */
	@Override
	public void sendReadyQ(
			int queueSec) {
		Map r = new HashMap(); 
		r.put("QDelaySec ", (int) queueSec); 
		r.put("AudioTimeStamp ", (long) getAudioPlayer().elapsedTime);
		receive(null, 0, 0, 0, 49, r);
	}
	
	/**
	 * Command 773 asks for audio only and 774 for both streams. Engine errors are logged and not
	 * rethrown, and prepare must have built the engine.
	 */
	@Override
	public void setAudioOnly(boolean audioOnly) {
		int type = 773;
		if (!audioOnly) {
			type = 774;
		}
		try {
			engine.receive(null, 0, 0, 0, type, null);
		} catch (PoaException e) {
			if (Logger.isErrorEnabled()) {
				Logger.error(getClass().getSimpleName(), this.getClass().getSimpleName() + ": setAudioOnly" + audioOnly, e);
			}
		}
	}
	
	/**
	 * From PAUSED, playback continues from currentPlaybackSec. Any other state starts from 0,
	 * which doStart turns into the -1 request for the first frame.
	 */
	@Override
	public synchronized void start() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: start : " + state
			+ " : currentPlayBackSec=" + currentPlaybackSec
			+ " : startPlayBackSec=" + startPlayBackSec);
		}

		if (state == PoaConst.CONTROLLER_STATE_PAUSED) {
			startPlayBackSec = currentPlaybackSec;
		} else {
			startPlayBackSec = 0;
			currentPlaybackSec = 0;
		}
		
		doStart(false, null);
	}
		
	/**
	 * The given seconds become both the engine's start position and the base for
	 * updatePlayBackSec; 0 requests the first frame.
	 */
	@Override
	public synchronized void start(float timeStamp) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: start2 : " + state + " : sec=" + timeStamp);
		}

		currentPlaybackSec = timeStamp;
		startPlayBackSec = timeStamp;

		doStart(false, null);
	}

	/**
	 * The counters are zeroed because the engine places playback by the absolute time.
	 */
	@Override
	public synchronized void start(String absoluteTime) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: start2 : " + state + " : absoluteTime=" + absoluteTime);
		}
		
		currentPlaybackSec = 0;
		startPlayBackSec = 0;
		
		doStart(true, absoluteTime);
	}

	/**
	 * Unlike onError, this calls the stopped listener on every call, even when doStop returned
	 * early or threw.
	 */
	@Override
	public void stop() {
		try {
			if (getState() == PoaConst.CONTROLLER_STATE_PREPARING) {
				if (engine != null) {
					((StreamReceiver) engine).reset();
				}
			}
			
			doStop();
			
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), this.getClass().getSimpleName() + 
					"Stop Exception : stop error 1 : " + state, e);
		} finally {
			if (onStoppedListener != null) {
				try {
					onStoppedListener.onStopped();
				} catch (Exception e) {

				}
			}
		}
	}
	
	public boolean isAudioEnabled2() {
		return hasAudio;
	}
	
	/**
	 * Field initializers run before the constructor bodies, which pass this listener to the RTSP
	 * timeout timer. rtcpCallback is registered with the RTCP handler in prepare.
	 */
	public OnTimeOutListener socketWriteTimeOutListener = new SocketWriteTimeOutListener(this);
	
	public OnTimeOutListener rtspSessionTimeOutListener = new RtspSessionTimeOutListener(this);
	
	public RtcpMessageHandler.DataListener rtcpCallback = new VideoInfoCallback(this);
	
	/**
	 * Builds and prepares an RtspSession engine. The map it returns fills the announcer video and
	 * audio info, which run passes to notifyStarted, and sets the total length, stream flags,
	 * sample rates and server time offset. Keys missing from that map leave the earlier values in
	 * place.
	 */
	private void prepareRtsp(Map prepareParams) {

		engine = new RtspSession(audioDecoder, videoDecoder, this, false);
		
		Logger.debug(getClass().getSimpleName(), "getPlaySurfaceHolder2() : " + getPlaySurfaceHolder2() + " getPlaySurfaceHolder() : " + getPlaySurfaceHolder());
		
		if (getPlaySurfaceHolder() != null) {
			prepareParams.put("surfaceHolder", getPlaySurfaceHolder());
			if (getPlayGLView() != null) {
				prepareParams.put("isGlSurfaceView", true);
				prepareParams.put("glView", getPlayGLView());
			}
		}
		
		prepareParams = engine.prepare(prepareParams);

		if (prepareParams.get("encodedVideoType") != null) {
			announcerVideoInfo.codec =  (Integer) prepareParams.get("encodedVideoType");
		}
		
		if (prepareParams.get("videoSampleRate") != null) {
			announcerVideoInfo.clockRate = ((Integer) prepareParams.get("videoSampleRate")).intValue();
		}

		// Codec 3 reads its codec info from spropParameterSets and codec 2 from videoConfig; the
		// length field follows the converted array.
		if (announcerVideoInfo.codec == 3) {
			String codecInfo = (String) prepareParams.get("spropParameterSets");
			announcerVideoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(codecInfo);
			announcerVideoInfo.codecInfoLen = announcerVideoInfo.codecInfo.length;
		} else if (announcerVideoInfo.codec == 2) {
			String codecInfo = (String) prepareParams.get("videoConfig");
			announcerVideoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(codecInfo);
			announcerVideoInfo.codecInfoLen = announcerVideoInfo.codecInfo.length;
		}
		
		if (prepareParams.get("videoWidth") != null) {
	    	String width = (String) prepareParams.get("videoWidth");
	    	if (width != null) {
	    		announcerVideoInfo.width = Integer.parseInt(width);
	    	}
	    }
	    if (prepareParams.get("videoHeight") != null) {
	    	String height = (String) prepareParams.get("videoHeight");
	    	if (height != null) {
	    		announcerVideoInfo.height = Integer.parseInt(height);
	    	}
	    }

		if (prepareParams.get("encodedAudioType") != null) {
			announcerAudioInfo.codec = (Integer) prepareParams.get("encodedAudioType");
		}
		
		if (prepareParams.get("audioSampleRate") != null) {
			announcerAudioInfo.sampleRate = (Integer) prepareParams.get("audioSampleRate");
		}

		// Channel masks map to counts: stereo 2, mono 1, 5.1 gives 5 and 7.1 gives 7; any other
		// mask leaves the count unchanged.
		if (prepareParams.get("channelConfig") != null) {
			int channelConfig = (Integer) prepareParams.get("channelConfig");
			if (channelConfig == AudioFormat.CHANNEL_OUT_STEREO) {
				announcerAudioInfo.channels = 2;
			} else if (channelConfig == AudioFormat.CHANNEL_OUT_MONO) {
				announcerAudioInfo.channels = 1;
			} else if (channelConfig == AudioFormat.CHANNEL_OUT_5POINT1) {
				announcerAudioInfo.channels = 5;
			} else if (channelConfig == AudioFormat.CHANNEL_OUT_7POINT1) {
				announcerAudioInfo.channels = 7;
			}
		}

		// Anything other than 16-bit PCM is announced as 8 bits.
		if (prepareParams.get("encodingPcmBitConfig") != null) {
			if (((Integer) prepareParams.get("encodingPcmBitConfig")).intValue() == AudioFormat.ENCODING_PCM_16BIT) {
				announcerAudioInfo.bitPerSample = 16;
			} else {
				announcerAudioInfo.bitPerSample = 8;
			}
		}
		
		if (prepareParams.get("audioConfig") != null) {
			String codecInfo = (String) prepareParams.get("audioConfig");
			announcerAudioInfo.codecInfo = AudioInfo.changeSDPCodecInfoToCCFTCodecInfo(codecInfo);
			announcerAudioInfo.codecInfoLen = announcerAudioInfo.codecInfo.length;
		}
		
		
		// Only a positive total sets the length and marks it known; 0 or a missing key leaves
		// totalSecond and totalSecondUnknown unchanged.
		Object o = prepareParams.get("totalPlayBackSec");	
		int totalPlayBackSec = (o != null) ? (Integer) o : 0;
		if (totalPlayBackSec > 0) {
			totalSecond = totalPlayBackSec;
			totalSecondUnknown = false;
		}
		
		Object hasVideoObj = prepareParams.get("hasVideo");
		// Each flag is reset and set only when the map holds the string "Y", and the matching
		// sample rate is then read as an Integer.
		hasVideo = false;
		if (hasVideoObj != null && ((String) hasVideoObj).equals("Y")) {
			hasVideo = true;
			setVideoSampleRate((Integer) prepareParams.get("videoSampleRate"));

		}

		Object hasAudioObj = prepareParams.get("hasAudio");
		hasAudio = false;
		if (hasAudioObj != null && ((String) hasAudioObj).equals("Y")) {
			hasAudio = true;
			
			setAudioSampleRate((Integer) prepareParams.get("audioSampleRate"));
			
			// For audio codec 1, a rate of 24000 or less is doubled, so 16000 becomes 32000, and
			// the doubled rate is used for the position and estimate math.
			if (announcerAudioInfo.codec == 1 && getAudioSampleRate() <= 24000) {
				setAudioSampleRate(getAudioSampleRate() * 2);
			}
		}
		
		Object hasMetaObj = prepareParams.get("hasMeta");
		if (hasMetaObj != null && ((String) hasMetaObj).equals("Y")) {
			setMetaSampleRate((Integer) prepareParams.get("metaSampleRate"));
		}
		
		Object msecDiffWithServerObj = prepareParams.get("msecDiffWithServer");
		if (msecDiffWithServerObj != null) {
			serverTimestamp = (Long) msecDiffWithServerObj;
		}
	}
	
	/**
	 * Configures an EchoReceiver from the capture settings: a mono or stereo input becomes the
	 * matching output mask (other capture masks leave channelConfig unset), with 16-bit PCM and
	 * ptime 0. Audio is always marked present, and hasVideo is not changed here.
	 */
	private void prepareEcho(Map prepareParams) {
		
		engine = new EchoReceiver(audioDecoder, videoDecoder, this);
			
		Logger.debug(getClass().getSimpleName(), "audioEncodingType : " + audioEncodingType + " audioCapturingSampleRate : " + audioCaptureSampleRate + " audioCapturingChannelConfig() : " + audioCaptureChannelConfig);
		
		prepareParams.put("encodedAudioType", audioEncodingType);
		prepareParams.put("audioSampleRate", audioCaptureSampleRate);
		
		if (audioCaptureChannelConfig == AudioFormat.CHANNEL_IN_MONO) {
			prepareParams.put("channelConfig", AudioFormat.CHANNEL_OUT_MONO);
		}
		
		else if (audioCaptureChannelConfig == AudioFormat.CHANNEL_IN_STEREO) {
			prepareParams.put("channelConfig", AudioFormat.CHANNEL_OUT_STEREO);
		}
		
		prepareParams.put("encodingPcmBitConfig", AudioFormat.ENCODING_PCM_16BIT);
		
		prepareParams.put("ptime", 0);
		
		engine.prepare(prepareParams);
		
		hasAudio = true;
		
		startCameraPreview(0);
	}
	
	// takes the next controller event; audio frames are played, an empty queue ends the thread
	private void processControllerQueue() {
		MediaFrame frame = queue.take();
		
		if (frame != null) {
			if (frame.dataType == PoaConst.QUEUE_ELEMENT_TYPE_COMMAND_AUDIO_PLAY) {
				playAudio();
			}
		} else {
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Runs once per audio tick. The frame and the last timestamp are read together under the
	 * player's lock. With no frame, or while PAUSED, silence plays instead. Otherwise it runs the
	 * catch-up drop, the end check, wrap-around handling, the position update and gap accounting,
	 * then writes the frame and reports it.
	 */
	private void playAudio() {
		getAudioPlayer().lock.lock();
		
		MediaFrame e = getAudioPlayer().queue.poll();
		long lastTimeStamp = getAudioPlayer().elapsedTime;
		
		getAudioPlayer().lock.unlock();
		
		if (e == null || state == PoaConst.CONTROLLER_STATE_PAUSED) {
			playDummyAudio();
		} else {
			lastAudioPacket = e;
			
			// drop queued frames to catch up after silence was played
			if (announceAVType != 1603 && getSosModel() != 400) {
				// Applies only after silence was played, at least one real frame followed and more
				// frames wait. More silence needs fewer real frames: over 150 silent frames drops
				// at once, over 100 needs 2 real frames, over 50 needs 3, over 30 needs 4, over 20
				// needs 5, over 15 needs 6, over 10 needs 7, otherwise 9.
				if (dummyAudioPlayedCount > 0 && audioPlayedCount > 0 &&getAudioPlayer().queue.size() > 0) {
					
					boolean deleteFromQ = false;
					
					if (dummyAudioPlayedCount > 300/2) {
						deleteFromQ = true;
					} else if (dummyAudioPlayedCount > 200/2) {
						 if (audioPlayedCount > 1) {
							 deleteFromQ = true;
						} 
					} else if (dummyAudioPlayedCount > 100/2) {
						if (audioPlayedCount > 2) {
							deleteFromQ = true;
						} 
					} else if (dummyAudioPlayedCount > 60/2) {
						if (audioPlayedCount > 3) {
							deleteFromQ = true;
						} 
					} else if (dummyAudioPlayedCount > 40/2) {
						if (audioPlayedCount > 4) {
							deleteFromQ = true;
						} 
					} else if (dummyAudioPlayedCount > 30/2) {
						if (audioPlayedCount > 5) {
							deleteFromQ = true;
						}
					} else if (dummyAudioPlayedCount > 20/2) {
						if (audioPlayedCount > 6) {
							deleteFromQ = true;
						}
					} else {
						if (audioPlayedCount > 8) {
							deleteFromQ = true;
						}
					}
					
					// A drop plays the next queued frame in place of the one already polled, which
					// is discarded. One silence frame is offset, and as many history entries are
					// removed as real frames were played since the last silence.
					if (deleteFromQ) {
						MediaFrame dummy = getAudioPlayer().queue.poll();
						
						if (dummy != null) {
							dummyAudioPlayedCount--;
							
							int size = dummyHistory.size();
							
							for (int j = 0; j < audioPlayedCount; j++) {
								dummyHistory.poll();
							}
							audioPlayedCount = 0;
							
							e = dummy;
							lastAudioPacket = e;
						} else {
							if (Logger.isDebugEnabled()) {
								Logger.debug(getClass().getSimpleName(), 
										"fail to delete from dummy history : dummyHistorySize=" + dummyHistory.size() +
										" , audio player queue size=" + getAudioPlayer().queue.size() +
										" , dummyAudioPlayedCount=" + dummyAudioPlayedCount + " , audioPlayedCount=" + audioPlayedCount
										);
							}
						}
					}
					
					
					auditDownloadNetworkLatencyRate(dummyHistory, true);
				} 
			}
			
			// Passes false, so with video present an audio frame never ends playback.
			if (isLastPacket(e.timeStamp, false)) {
				onComplete();
			}
			
			
			// timestamp went backwards: wrap-around
			if (lastTimeStamp > e.timeStamp) {
				wrapAroundAudio = true;
				Logger.debug(getClass().getSimpleName(), "playAudio : audioWrapArounded : : e.timeStamp=" + e.timeStamp +
						" : getAudioPlayer().lastTimeStamp=" + getAudioPlayer().elapsedTime);
				
				if (hasVideo) {
					adjustQueueForTimeStampWrapAround(getVideoPlayer());
				}
				
				getAudioPlayer().elapsedTime = e.timeStamp;
				startPlayBackSec = currentPlaybackSec;
				baseTimeStamp = -1;
			}
			
			if (baseTimeStamp == -1) {
				baseTimeStamp = e.timeStamp;
			}

			
			// Example: startPlayBackSec 10, base 8000, timestamp 24000, rate 8000 and scale 1 give
			// a position of 12 s.
			updatePlayBackSec(e.timeStamp, baseTimeStamp, getAudioSampleRate());
			
			if (e.timeStamp > getAudioPlayer().elapsedTime) {
				getAudioPlayer().elapsedTime = e.timeStamp;
			}

			if (getSosModel() != 400) {
				// A jump larger than one frame counts as frames already covered by silence; with
				// frame size 1024, a jump of 3072 removes 3 history entries and subtracts 3 from
				// the silence count.
				if (e.timeStamp - lastTimeStamp > getAudioPlayer().getAudioFrameSize()) {
					int tPlayedCount = (int) ((e.timeStamp - lastTimeStamp) / getAudioPlayer().getAudioFrameSize());
					
					dummyAudioPlayedCount -= tPlayedCount;
	
					for (int j = 0; j < tPlayedCount; j++) {
						dummyHistory.poll();
					}
					
					auditDownloadNetworkLatencyRate(dummyHistory, true);
				} 
			}
			
			lastAudioTime = System.currentTimeMillis();
			clock.setTimeInMillis(lastAudioTime);
			
			
			int writeResult = getAudioPlayer().writeData(e.data, e.offset, e.length, e.timeStamp); 
			
			// Result 0 reports the frame itself. Result -2 reports silence with flag 1 when not
			// muted and call state is 0, and the frame otherwise. Other results report nothing and
			// add no statistics.
			if (writeResult == 0) {
				if (getOnTrackDataRenderedListener() != null) {
					getOnTrackDataRenderedListener().onTrackDataRendered(1,
							0, e.data, e.offset, e.length, e.timeStamp,
							0);
				}
				
				if (Statistics.enabled)
					statistics.updateStatistics(1206, null);
			} else if (writeResult == -2) {
				if (!isMuted() && getCallState() == 0) {
					if (getOnTrackDataRenderedListener() != null) {
						getOnTrackDataRenderedListener().onTrackDataRendered(1,
								0, getAudioPlayer().getSilenceBuffer(), 0,
								getAudioPlayer().getSilenceBuffer().length, e.timeStamp,
								1);
					}
				} else if (getOnTrackDataRenderedListener() != null) {
					getOnTrackDataRenderedListener().onTrackDataRendered(1,
							0, e.data, e.offset, e.length, e.timeStamp,
							0);
				}
				
				if (Statistics.enabled)
					statistics.updateStatistics(1206, null);
			}
			
			// Counts toward the catch-up thresholds above.
			audioPlayedCount++;
			audioPacketCount = 0;
			lastAudioWallClock = lastAudioTime;
		}
	}
	
	/**
	 * The history can hold dummyAudioPlayedHistoryLimit + 1 entries, since the oldest is dropped
	 * only when the size already exceeds the limit. With announce type 1603 or SOS model 400, no
	 * counters change and only onStart runs. The listener gets the silence buffer stamped with the
	 * audio player's last timestamp.
	 */
	private void playDummyAudio() {
		if (announceAVType != 1603) {
			if (getSosModel() != 400) {
				if (dummyHistory.size() > dummyAudioPlayedHistoryLimit) {
					dummyHistory.poll();
				}
				
				dummyHistory.add(System.currentTimeMillis());
				dummyAudioPlayedCount++;
				
				audioPlayedCount = 0;
			}
			
			getAudioPlayer().onStart();
		}
		
		else {
			getAudioPlayer().onStart();
		}
		
		if (Statistics.enabled)
			statistics.updateStatistics(1208, null);
		
		if (getOnTrackDataRenderedListener() != null) {
			getOnTrackDataRenderedListener().onTrackDataRendered(1,
					0, getAudioPlayer().getSilenceBuffer(), 0,
					getAudioPlayer().getSilenceBuffer().length, getAudioPlayer().elapsedTime,
					0);
		}
	}
	
	/**
	 * Runs on the thread that delivers the video play command. Takes one frame under the video
	 * player's lock, may copy it into the player's output buffer, handles wrap-around, lets AvSync
	 * pace it, then writes and reports it unless paused. videoDecoding stays true throughout and
	 * is cleared with a notify at the end, which preprocessForSeekToBeforeStart waits for.
	 */
	private void playVideo() {
		videoDecoding = true;
		
		MediaFrame e = null;
		long lastTimeStamp = 0;
		
		try {
			getVideoPlayer().lock.lock();
			e = getVideoPlayer().queue.take();
			
			if (e == null) {
				throw new PoaException(new ErrorObject("E0003",
						"data which is polled from video player queue is null"));
			}
			
			// With the round buffer in place, the frame's bytes are copied into the player's
			// output buffer and the frame is pointed at it before the write index advances.
			if (getRoundByteBufferForDecodedVideo() != null) {
				byte[] dstB = getVideoPlayer().getOutputBuffer();
				if (e.length > 0) {
					System.arraycopy(e.data, e.offset, dstB, 0, e.length);
				}
				e.data = dstB;
				
				getRoundByteBufferForDecodedVideo().advanceWriteIndex();
			}
			
			lastTimeStamp = getVideoPlayer().elapsedTime;
			getVideoPlayer().bufferFull = false;
			
		} catch (Exception ie) {
			if (Logger.isWarnEnabled()) {
				ie.printStackTrace();
			}
			
			synchronized (audioSyncLock) {
				videoDecoding = false;
				audioSyncLock.notifyAll();
			}
			
			throw new PoaException(new ErrorObject("E0003",
					"data which is polled from video player queue is null"));
		} finally {
			getVideoPlayer().lock.unlock();
		}
		
		if (isLastPacket(e.timeStamp, true)) {
			onComplete();
		}
		
		// timestamp went backwards: wrap-around
		if (lastTimeStamp > e.timeStamp) {
			wrapAroundVideo = true;
			Logger.debug(getClass().getSimpleName(), "playVideo : videoWrapArounded : e.timeStamp=" + e.timeStamp 
					+ " : getAudioPlayer().lastTimeStamp="+ getAudioPlayer().elapsedTime
					+ " : getVideoPlayer().lastTimeStamp=" + lastTimeStamp);
			
			if (hasAudio) {
				adjustQueueForTimeStampWrapAround(getAudioPlayer());
			}
			
			resetVideoPlayStartSystemTimeAndTimeStamp();
		}
		
		// The first frame after a reset becomes the anchor; without audio, the position also
		// continues from the current seconds.
		if (videoStartSystemTime == -1) {
			
			videoStartSystemTime = System.currentTimeMillis();
			videoStartTimeStamp = e.timeStamp;
			
			if (!hasAudio) {
				startPlayBackSec = currentPlaybackSec;
			}

		}

		avSync.syncPlayback(e, hasAudio, getVideoPlayer(), getAudioPlayer(),
				getVideoSampleRate(), getAudioSampleRate(), 
				videoStartSystemTime, videoStartTimeStamp,
				videoSyncLock, isStopDroppingVideoFrameDueToNetworkLatency(), playSyncMode);

		// The last timestamp only moves forward, so a late frame does not lower it.
		if (e.timeStamp > getVideoPlayer().elapsedTime) {
			getVideoPlayer().elapsedTime = e.timeStamp;
		}
		
		if (!hasAudio) {
			updatePlayBackSec(e.timeStamp, videoStartTimeStamp, getVideoSampleRate());
		}
		
		if (e != null && state != PoaConst.CONTROLLER_STATE_PAUSED) {
			getVideoPlayer().writeData(e.data, e.offset, e.length, e.timeStamp);
			
			if (getOnTrackDataRenderedListener() != null) {
				// For codec 1, the last Bitmap is copied into the reused buffer, sized by
				// getByteCount on API 12 and up, else rowBytes*height; 480 row bytes and 320 rows
				// give 153,600.
				if (announcerVideoInfo.codec == 1) {
					Bitmap b = null;
					b = getVideoPlayer().getLastFrame();
					if (b != null) {
						int bSize;
						if (Build.VERSION.SDK_INT >= 12) {
							bSize = b.getByteCount();
						} else {
							bSize = b.getRowBytes() * b.getHeight();
						}
						if (videoFrameBuffer == null || videoFrameByteCount != bSize) {
							videoFrameBuffer = ByteBuffer.allocate(bSize);
							videoFrameByteCount = bSize;
						}

						b.copyPixelsToBuffer(videoFrameBuffer);
						videoFrameBuffer.position(0);
						
						byte[] c = videoFrameBuffer.array();
						
						getOnTrackDataRenderedListener().onTrackDataRendered(2, 25, c, 0, c.length, e.timeStamp, 0);
					}
				}
			}
			
			if (getOnPlaybackTimestampUpdatedListener() != null) {
				// The reported timestamp is shifted by getShiftTsValueForVideo.
				getOnPlaybackTimestampUpdatedListener().onPlaybackTimestampUpdated(2, (e.timeStamp + getShiftTsValueForVideo()));
			}
		}
		
		synchronized (audioSyncLock) {
			videoDecoding = false;
			audioSyncLock.notify();
		}
	}
	
	/**
	 * Waits in 50 ms steps for a first audio frame and returns false only if that sleep throws. It
	 * then reports progress from the span between the first and last queued timestamps until the
	 * total reaches 100, the last packet is queued, or the thread is interrupted; each of these
	 * ends with setBufferSizes(-1) and true.
	 */
	private boolean audioBuffering() {
		
		boolean sucess = false;
		
		MediaFrame f = null, l = null;
		
		int percentBeforeWrapAround = 0, bufferingPercent = 0, percent = 100;
		
		while (getAudioPlayer().queue.peek() == null && !playThread.isInterrupted()) {
			try {
				Thread.currentThread().sleep(50);
			} catch (Exception e) {
				Logger.error(getClass().getSimpleName(), "audio buffering : ", e);
				return sucess;
			}
		}

		while (!playThread.isInterrupted()) {
			
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: audio buffering :"
						+  "last bufferingPercent="+ bufferingPercent + " : thread.isInterrupted()=" + playThread.isInterrupted());
			}
			
			checkPlaybackEnd();

			f = getAudioPlayer().queue.peek();
			l = getAudioPlayer().queue.peekLast();
			
			if (f != null && l != null) {
				if (Logger.isDebugEnabled()) {
					Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: lastE.timeStamp : ="
							+  l.timeStamp + " : firstE.timeStamp=" + f.timeStamp);
				}
				
				// After a wrap the queue is cleared and later spans scale to what is left: with
				// 40% buffered, percent becomes 60, and buffering ends when the new span adds 60
				// for a total of 100.
				if (l.timeStamp - f.timeStamp < 0) {
					percent = 100 - bufferingPercent;
					clearQueue();
					percentBeforeWrapAround = bufferingPercent;
					continue;
				}
				
				// 버퍼링 퍼센트 계산
				if (recvBufferingTime != 0) {
					// Example: rate 8000 gives 8 per step, a span of 16000 gives 2000, and
					// 2000*100 / recvBufferingTime 4000 gives 50%. A buffering time of zero counts
					// as fully buffered.
					bufferingPercent = (int) ((l.timeStamp - f.timeStamp) / (getAudioSampleRate() / 1000) * percent) / recvBufferingTime;
				} else {
					bufferingPercent = percent;
				}
				
				if (percentBeforeWrapAround + bufferingPercent >= 100 || isLastPacket(l.timeStamp, false)) {
					getOnBufferingUpdatedListener().onBufferingUpdate(100);
					break;
				}
				
				getOnBufferingUpdatedListener().onBufferingUpdate(percentBeforeWrapAround + bufferingPercent);
			}
			
			try {
				Thread.currentThread().sleep(50);
			} catch (InterruptedException e) {
				// An interrupt during sleep is set again on playThread, so the loop condition ends
				// buffering.
				playThread.interrupt();
			} 
		}
		
		sucess = true;
		
		setBufferSizes(-1);
		

		return sucess;
	}
	
	/**
	 * Works like audioBuffering on the video queue and passes true to isLastPacket. A zero
	 * recvBufferingTime leaves the percentage unchanged, so only the last packet or an interrupt
	 * ends this loop.
	 */
	private boolean videoBuffering() {
		
		boolean sucess = false;
		
		MediaFrame f = null, l = null;
		
		int percentBeforeWrapAround = 0, bufferingPercent = 0, percent = 100;
		while (getVideoPlayer().queue.peek() == null && !playThread.isInterrupted()) {
			try {
				Thread.currentThread().sleep(50);
			} catch (Exception e) {
				Logger.error(getClass().getSimpleName(), "video buffering : ", e);
				return sucess;
			}
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "video buffering : getVideoPlayer().queue=" + getVideoPlayer().queue);
		}
		while (!playThread.isInterrupted()) {
			checkPlaybackEnd();
			
			f = getVideoPlayer().queue.peek();
			l = getVideoPlayer().queue.peekLast();
			
			if (f != null && l != null) {
				if (Logger.isDebugEnabled()) {
					Logger.debug(getClass().getSimpleName(), "doVideoBuffering : lastE.timeStamp=" + l.timeStamp + " : firstE.timeStamp=" + f.timeStamp);
				}
				
				if (l.timeStamp - f.timeStamp < 0) {
					if (Logger.isDebugEnabled()) {
						Logger.debug(getClass().getSimpleName(), "wrap arounded ");
					}
					percent = 100 - bufferingPercent;
					
					clearQueue();
					
					percentBeforeWrapAround = bufferingPercent;
					continue;
				}
				
				// 버퍼링 퍼센트 계산
				if (recvBufferingTime != 0) {
					bufferingPercent = (int) ((l.timeStamp - f.timeStamp) / (getVideoSampleRate() / 1000) * percent) / recvBufferingTime;
				}
				
				if (percentBeforeWrapAround + bufferingPercent >= 100 || isLastPacket(l.timeStamp, true)) {
					getOnBufferingUpdatedListener().onBufferingUpdate(100);
					
					if (Logger.isDebugEnabled()) {
						Logger.debug(getClass().getSimpleName(), ""
								+ "percentBeforeWrapAround =" + percentBeforeWrapAround
								+ " : bufferingPercent="+ bufferingPercent
								+ " : estimatedLastTimeStamp=" + estimatedLastTimeStamp);
					}
					
					break;
				}

				getOnBufferingUpdatedListener().onBufferingUpdate(percentBeforeWrapAround + bufferingPercent);
			}
			
			try {
				Thread.currentThread().sleep(50);
			} catch (InterruptedException e) {
				playThread.interrupt();
			} 
		}
		
		sucess = true;
		
		setBufferSizes(-1);

		return sucess;
	}
	
	/**
	 * When scale is not 1, the buffering time is doubled: 3000 at scale 2 becomes 6000. During
	 * buffering the sizes are fixed at 500, the players are stopped and the listener gets 0. Video
	 * buffering runs whenever video is present, otherwise audio buffering. The players restart
	 * only on success.
	 */
	private boolean doBuffering() {
		
		resetVideoPlayStartSystemTimeAndTimeStamp();
		
		if (scale != 1.0f) {
			recvBufferingTime = userRequestedRecvBufferingTime * 2;
		} else {
			recvBufferingTime = userRequestedRecvBufferingTime;
		}
		
		bufferingRound = 0;
		
		setBufferSizes(500);

		if (hasAudio) {
			getAudioPlayer().setStopped(true);
		}
		if (hasVideo) {
			getVideoPlayer().setStopped(true);
		}
		
		if (getOnBufferingUpdatedListener() != null) {
			getOnBufferingUpdatedListener().onBufferingUpdate(0);
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: buffering  start");
		}

		boolean sucess = false;
				
		if (hasVideo) {
			sucess = videoBuffering();
		} else {
			sucess = audioBuffering();
		}
		
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: buffering  end: success=" + sucess);
		}
		
		if (!sucess) {
			return false;
		}

		if (hasAudio) {
			getAudioPlayer().setStopped(false);
		}
		if (hasVideo) {
			getVideoPlayer().setStopped(false);
		}
		
		return true;
	}
	
	// -1 derives the sizes from the current player queues, any other value is used as is
	private void setBufferSizes(int bufferSize) {
		if (hasAudio) {
			if (bufferSize == -1) {
				// Example: 30 queued frames give min 30 and max 45. For video, the round buffer is
				// rebuilt from width*height*2 and max*2 (90), and the AvSync wait becomes
				// recvBufferingTime / queue size, for example 3000/30 = 100.
				minAudioReceiveBufferSize = getAudioPlayer().queue.size();
				maxAudioReceiveBufferSize = minAudioReceiveBufferSize + minAudioReceiveBufferSize / 2;
			} else {
				minAudioReceiveBufferSize = bufferSize;
				maxAudioReceiveBufferSize = bufferSize;
			}
		}
		
		if (hasVideo) {
			if (bufferSize == -1) {
				minVideoReceiveBufferSize = getVideoPlayer().queue.size();
				maxVideoReceiveBufferSize = minVideoReceiveBufferSize + minVideoReceiveBufferSize / 2;
				initRoundByteBufferForDecodedVideo(getVideoPlayer().getVideoWidth() * getVideoPlayer().getVideoHeight() * 2,
						maxVideoReceiveBufferSize * 2);
				if (getVideoPlayer().queue.size() != 0) {
					avSync.setMaxWaitMs(getRecvBufferingTime() / getVideoPlayer().queue.size());
				}
			} else {
				minVideoReceiveBufferSize = bufferSize;
				maxVideoReceiveBufferSize = bufferSize;
			}
		}
		
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "buffer size: min=" + minVideoReceiveBufferSize + " : max=" + maxVideoReceiveBufferSize);
		}
	}
	
	/**
	 * Does nothing while the total is 0 or unknown. Forward play ends once the position reaches
	 * the total; backward play ends when the truncated position is 0 or less, so 0.7 already ends
	 * it. A scale of 0 ends neither.
	 */
	private void checkPlaybackEnd() {
		if (totalSecond != 0 && !totalSecondUnknown) {
			if (scale > 0) {
				if (totalSecond <= currentPlaybackSec) {
					onComplete();
				}
			} else if (scale < 0) {
				if ((int) currentPlaybackSec <= 0) {
					onComplete();
				}
			}
		}
	}
	
	/**
	 * With base -1 the position is left as it is, but the listener still gets it; listener
	 * exceptions are ignored.
	 */
	protected void updatePlayBackSec(long timeStamp, long baseTimeStamp, int clockRate) {
		if (baseTimeStamp != -1) {
			currentPlaybackSec = startPlayBackSec +
					((float) timeStamp - baseTimeStamp) / clockRate  * getScale();
		}
		
		if (onPlaybackTimeUpdatedListener != null) {
			try {
				onPlaybackTimeUpdatedListener.onPlaybackTimeUpdated(currentPlaybackSec);
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Changes which stream drives the position in playVideo and whether run plays audio ticks.
	 */
	public void setAudioEnabled(boolean enabled) {
		hasAudio = enabled;
	}
	
	/**
	 * While started with an active capturer and camera, capturing is paused before the superclass
	 * switches the camera. Afterwards, if the capture size differs from videoWidth and
	 * videoHeight, the capture info is updated and its listener is told.
	 */
	@Override
	protected void changeCamera(String cameraType) {
		if (getState() == PoaConst.CONTROLLER_STATE_STARTED && VideoCapturer.getInstance() != null && camera != null) {
			final VideoCapturer vc = VideoCapturer.getInstance();
			vc.pauseCapturing();
		}
		
		super.changeCamera(cameraType);
		
		if (getState() == PoaConst.CONTROLLER_STATE_STARTED && (captureVideoInfo.width != videoWidth || captureVideoInfo.height != videoHeight)) {
			captureVideoInfo.width = videoWidth;
			captureVideoInfo.height = videoHeight;
			
			if (getOnCaptureInfoUpdatedListener() != null) {
				getOnCaptureInfoUpdatedListener().onCaptureInfoUpdated(captureVideoInfo, captureAudioInfo);
			}
		}
	}
}
