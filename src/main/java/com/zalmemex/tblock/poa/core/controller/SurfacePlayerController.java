/*
 * A single shared playback controller that drives an RtspProxyPlayer pipeline drawing onto a
 * SurfaceHolder, and checks the inherited state field before each lifecycle step. prepare builds a
 * new pipeline from the inherited data-source fields, start moves prepared or paused to started,
 * pause pauses the pipeline's media player, and stop tears the pipeline down and ends in the
 * stopped state. Rejected transitions and failures go through onError, which reports to the error
 * listener or rethrows. Buffering percentages from the pipeline reach the buffering listener, with
 * a first 100% right after 0% dropped under one condition. The queue, seek and capture hooks are
 * empty here.
 */
package com.zalmemex.tblock.poa.core.controller;

import com.zalmemex.tblock.poa.core.PoaConst;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.codec.VideoDecoder;
import com.zalmemex.tblock.poa.core.ReceiverQueue;
import com.zalmemex.tblock.poa.core.RtspProxyPlayer;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.rtp.RtspTransport;

import java.util.Map;

public class SurfacePlayerController extends PlayerController implements MediaPlayer.OnBufferingUpdateListener {

	/** The single Instance */
	private static SurfacePlayerController sharedInstance = null;
	/** Pipeline player */
	private RtspProxyPlayer pipeline = null;
	/**
	 * Last percent seen by onBufferingUpdate; it is set back to 0 after a 100, so each 0-to-100
	 * jump is checked for suppression again.
	 */
	private int lastBufferPercent = 0;
	/** Whether it is audio only */
	private boolean audioOnly = false;

	/**
	 * Handed to the pipeline only inside prepare, so a holder swapped in by getInstance2 takes
	 * effect at the next prepare.
	 */
	private SurfaceHolder surfaceHolder = null;

	private SurfacePlayerController(SurfaceHolder surfaceHolder, Handler UiMessageHandler) {
		super(UiMessageHandler);
		setRtsp(new RtspTransport("-S"));
		setUiMessageHandler(UiMessageHandler);

		this.surfaceHolder = surfaceHolder;
	}

	/**
	 * The first call builds the instance; later calls keep the same object and only swap its
	 * handler and surface holder. The method is not synchronized.
	 */
	public static SurfacePlayerController getInstance2(SurfaceHolder surfaceHolder, Handler UiMessageHandler) {

		if (sharedInstance == null) {
			sharedInstance = new SurfacePlayerController(surfaceHolder, UiMessageHandler);
		} else {
			sharedInstance.setUiMessageHandler(UiMessageHandler);
			sharedInstance.surfaceHolder = surfaceHolder;
		}
		return sharedInstance;
	}
	
	@Override
	public void setAudioOnly(boolean audioOnly) {
		this.audioOnly = audioOnly;
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent)
	{
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(),
					getClass().getSimpleName() + ": onBufferingUpdate m_prevPercent= " + lastBufferPercent + ", percent:" + percent);
		}
		
		// Percent tracking only happens while a listener is set. Example: last 0, percent 100,
		// getDelayMs 500 and getPendingCount 3 means the event is dropped, yet lastBufferPercent
		// still resets to 0 below.
		if (onBufferingUpdatedListener != null) {
			// block the buffering event (100% once right after 0%). 
			if (lastBufferPercent == 0 && 100 == percent && pipeline != null && (pipeline.getDelayMs() > pipeline.getPendingCount())) {
				// do nothing for first 100% after 0%.
			} else {
				getOnBufferingUpdatedListener().onBufferingUpdate(percent);
			}
			
			if (100 == percent) {
				lastBufferPercent = 0;
			} else {
				lastBufferPercent = percent;
			}
		}
	}

	/**
	 * Shared by both start overloads. A bad state throws IllegalStateException, which is caught at
	 * once and turned into E0015 through onError, so callers see no exception while an error
	 * listener is set.
	 */
	private void doStart() {
		try {
			// only from prepared (1002) or paused (1004)
			if (state == PoaConst.CONTROLLER_STATE_PREPARED || state == PoaConst.CONTROLLER_STATE_PAUSED) {
				// The state becomes started only after super.start returns; if that call throws,
				// the state is left as it was.
				super.start();
				state = PoaConst.CONTROLLER_STATE_STARTED;
			} else {
				if (Logger.isDebugEnabled()) {
					Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + " : start error : " + state);
				}
				throw new IllegalStateException();
			}
		} catch (IllegalStateException e) {
			onError(new PoaException(new ErrorObject("E0015", "Illegal State : " + state), e));
		} catch (PoaException e) {
			onError(e);
		} catch (Exception e) {
			onError(new PoaException(new ErrorObject("E0002", "Start failed :  : "), e));
		}
	}

	/**
	 * From here through adjustLastPlayedTimestamp the inherited hooks do nothing, and isLastPacket
	 * reports false for every packet.
	 */
	@Override
	public void sendReadyQ(int retryCount) {
	}

	@Override
	public void clearQueue() {
	}

	@Override
	public void calculateEstimatedLastTimeStamp() {
	}

	@Override
	public void adjustCurrentPlaybackSec(float durationSec) {
	}

	@Override
	public boolean isLastPacket(long seq, boolean isLastPkt) {
		return false;
	}

	@Override
	public void preprocessForSeekToBeforeStart() {
	}

	@Override
	public void adjustLastPlayedTimestamp(long endTimeMs, long durationMs) {
	}

	@Override
	public Map prepare(Map inMap) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: prepare : " + state);
		}

		try {
			// only from initialized (1001) or stopped (1005)
			if (state == PoaConst.CONTROLLER_STATE_INITIALIZED || state == PoaConst.CONTROLLER_STATE_STOPPED) {
				// Runs before the pipeline is built; dataSourceAddress, dataSourcePort and
				// dataSourceUri are read after it.
				super.prepare(inMap);

				// A pipeline left from an earlier prepare has its media player released before a
				// new one replaces it.
				if (pipeline != null) {
					pipeline.releaseMediaPlayer();
					pipeline = null;
				}
				pipeline = new RtspProxyPlayer(this);
				// Registering this controller is what routes the pipeline's buffering percentages
				// into onBufferingUpdate above.
				pipeline.setBufferingListener(this);

				// audioOnly is read only here, so setAudioOnly after prepare applies from the next
				// prepare.
				pipeline.setVideo(!audioOnly);

				pipeline.setDataSource(dataSourceAddress, dataSourcePort, dataSourceUri);
				pipeline.setSurfaceHolder(surfaceHolder);
				pipeline.prepare();

				setCaptureInfoSetting(announcerVideoInfo, announcerAudioInfo);

				// set state
				state = PoaConst.CONTROLLER_STATE_PREPARED;
			} else {
				if (Logger.isDebugEnabled()) {
					Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + " : prepare error : " + state);
				}
				throw new IllegalStateException();
			}
		} catch (IllegalStateException e) {
			onError(new PoaException(new ErrorObject("E0015", "Illegal State : " + state), e));
		} catch (PoaException e) {
			onError(e);
		} catch (Exception e) {
			onError(new PoaException(new ErrorObject("E0001", "init fail"), e));
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare end : state=" + state);
		}
		// Returns null on both success and failure; the outcome shows only in state and the error
		// listener.
		return null;
	}

	/**
	 * Does nothing and leaves the state unchanged.
	 */
	@Override
	public void start(String strTS) {
	}

	@Override
	public synchronized void start() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), getClass().getSimpleName() + ":: start : " + state);
		}
		doStart();
	}

	@Override
	public synchronized void start(float startTimeSec) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), getClass().getSimpleName() + ":: start2 : " + state + " : sec=" + startTimeSec);
		}
		// The position is stored even when the state check in doStart then fails.
		currentPlaybackSec = startTimeSec;
		doStart();
	}

	@Override
	public synchronized void pause() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), getClass().getSimpleName() + ":: pause : state=" + state);
		}
		try {
			// Only the started state can pause. Other exceptions from the media player are not
			// caught here.
			if (state == PoaConst.CONTROLLER_STATE_STARTED) {
				// Pause the pipeline's media player
				pipeline.mediaPlayer.pause();
				state = PoaConst.CONTROLLER_STATE_PAUSED;
			} else {
				if (Logger.isDebugEnabled()) {
					Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + " : pause error : " + state);
				}
				throw new IllegalStateException();
			}
		} catch (IllegalStateException e) {
			onError(new PoaException(new ErrorObject("E0005", "Illegal State : " + state), e));
		}
	}

	@Override
	public void resume() {
	}

	@Override
	public synchronized void stop() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), getClass().getSimpleName() + ":: stop : state=" + state);
		}

		// The stopping state is set before teardown so that an onError raised during it is
		// ignored.
		if (state == PoaConst.CONTROLLER_STATE_STARTED) {
			state = PoaConst.CONTROLLER_STATE_STOPPING_FROM_STARTED;
			try {
				super.stop();
				pipeline.stop();
			} catch (Exception e) {
				Logger.error(this.getClass().getSimpleName(), getClass().getSimpleName() + " : stop error : " + state, e);
			}
		} else if (state == PoaConst.CONTROLLER_STATE_PAUSED || state == PoaConst.CONTROLLER_STATE_ERROR) {
			state = PoaConst.CONTROLLER_STATE_STOPPING_FROM_PAUSED_OR_ERROR;
		}

		// Runs from every state, including idle, where neither branch above matched.
		if (pipeline != null) {
			pipeline.release();
			pipeline = null;
		}
		try {
			int temp=0;
			// Polls with no delay and gives up on the 101st failed check, after which stopping
			// goes on anyway.
			while (!checkIfReceiverAllStopped()) 
			{
				if(++temp>100)
				{
				    if (Logger.isDebugEnabled()) {
					Logger.debug(this.getClass().getSimpleName(), getClass().getSimpleName() + " : temp > 150");
				    }
				    break;
				}
			}
			if (Logger.isDebugEnabled()) {
			    Logger.debug(this.getClass().getSimpleName(), getClass().getSimpleName() + " : Receiver All Stopped");
			}
		} catch (Exception e) {
			Logger.error(this.getClass().getSimpleName(), getClass().getSimpleName() + "Receiver All Stopped Exception : stop error 2 : " + state, e);
		}
		// Set whether or not the receivers reported stopped.
		state = PoaConst.CONTROLLER_STATE_STOPPED;
		super.release();

		if (pipeline != null) {
			pipeline.release();
			pipeline = null;
		}

		// Listeners are told only after the state is already stopped.
		if (onStoppedListener != null) {
			onStoppedListener.onStopped();
		}
	}

	@Override
	public synchronized void release() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), getClass().getSimpleName() + ":: release : state=" + state);
		}

		state = PoaConst.CONTROLLER_STATE_IDLE;
	}

	@Override
	public void setPlayVolume(int volume) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), getClass().getSimpleName() + ":: setVolume : " + volume);
		}

		try {
			if (pipeline != null) {
				pipeline.mediaPlayer.setVolume(volume/100f, volume/100f);
			}
		} catch (IllegalStateException e) {
		}
	}

	@Override
	public Bitmap captureVideo() {
		return null;
	}

	@Override
	public void seekTo(float seekTimeSec) {
	}

	@Override
	public void seekTo(String strNTP) {
	}

	@Override
	public void onComplete() {
	}

	@Override
	public void onError(PoaException poaException) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), getClass().getSimpleName() + ":" + Thread.currentThread() + ":: onError  : state=" + state);
		}

		// ignored while locked for release (1006), locked for stop (1007) or already in error (1008)
		if (state == PoaConst.CONTROLLER_STATE_STOPPING_FROM_PAUSED_OR_ERROR || state == PoaConst.CONTROLLER_STATE_STOPPING_FROM_STARTED || state == PoaConst.CONTROLLER_STATE_ERROR) {
		} else {
			state = PoaConst.CONTROLLER_STATE_ERROR;
			release();

			if (onErrorListener != null && poaException != null) {
				onErrorListener.onError(poaException.errorObject.errorCode, poaException.errorObject.errorMessage + "(" + poaException.getMessage() + ")");
			} else {
				throw poaException;
			}
		}
	}

	/**
	 * No receiver or decoder is attached; the arguments are ignored.
	 */
	public void attachReceiver(ReceiverQueue mAudioReceiverQueue, VideoDecoder videoDecoder) {
	}
}
