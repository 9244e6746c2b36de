/*
 * Plays a received video stream by queueing incoming frames and drawing them either on a
 * SurfaceHolder canvas as bitmaps or through a GL renderer. prepare must run before start and
 * receive, because it creates the queue, the lock and the wait object that the render thread uses.
 * receive copies each frame into the queue, the render thread asks the controller to process while
 * frames are queued, and writeData draws a frame. Rotation and size changes come in through
 * updateVideoInfo, stay pending, and are applied in writeData on the first frame newer than their
 * timestamp. setVideoChanged and receive share the object's monitor around rotateTs.
 */
package com.zalmemex.tblock.poa.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.PoaException;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class VideoPlayer extends ControllerWorker implements SurfaceHolder.Callback, Runnable
{
	int codecType;
	Bitmap bitmap = null;
	/**
	 * The last bitmap drawn, after rotation and before scaling; getLastFrame returns it.
	 */
	public Bitmap lastFrame = null;
	/**
	 * Set by stop; the render loop turns it into an InterruptedException and exits. Only the first
	 * prepare after stop or release sets it back to false.
	 */
	boolean stopRequested = false;
	private int sampleRate;
	private Thread renderThread;
	/**
	 * Blank frame that writeData uses when it is called with length 0; prepareDummyFrame sizes it
	 * for the current dimensions.
	 */
	private byte[] dummyFrame = null;
	private byte[] outputBuffer = null;
	/**
	 * Monitor the render thread waits on while stopped or ready. It is created in prepare, so run
	 * and onPrepare need prepare first; setStopped checks it for null.
	 */
	protected Object waitLock = null;
	private boolean reportErrors = false;
	private int videoWidth;
	private int videoHeight;
	private int rotation = 0;
	private boolean prepared = false;
	long timeStampOffset = 0;
	byte[] lastFrameData = null;
	GLYuvToRGBRenderer renderer = null;
	PGLSurfaceView glView = null;
	/**
	 * Timestamp of the last applied video change. receive drops frames whose timestamp is not
	 * greater than this, and stop sets it back to 0.
	 */
	long rotateTs = 0;
	/**
	 * Change written by updateVideoInfo and consumed by writeData; volatile so a change set on
	 * another thread is seen by the drawing code.
	 */
	volatile Map pendingVideoInfo = null;
	VideoSizeListener sizeListener = null;
	/**
	 * Set to true here only when receive drops the oldest queued frame because the queue is full.
	 */
	public boolean bufferFull = false;
	public SurfaceHolder surfaceHolder;
	
	/**
	 * Registers this object as the holder's callback so surfaceCreated and surfaceChanged keep the
	 * holder reference current; the holder must not be null.
	 */
	public VideoPlayer(Receiver peerReceiver, Controller controller, SurfaceHolder surfaceHolder, boolean reportErrors)
	{
		super(controller);
		this.surfaceHolder = surfaceHolder;
		this.surfaceHolder.addCallback(this);
		
		this.peerReceiver = peerReceiver;
		this.reportErrors = reportErrors;
	}
	
	/**
	 * For GL output, builds a YUV 4:2:0 frame with every Y byte 16 and every chroma byte 0x80,
	 * which is black; 640x480 gives 307200 Y bytes plus 153600 chroma bytes, 460800 in all. Canvas
	 * output uses 2 bytes per pixel for RGB_565, all zero.
	 */
	private void prepareDummyFrame()
	{
		int i;
		
		int yuvSize = videoHeight * videoWidth *3/2;
		int rgbSize = videoHeight * videoWidth * 2;
		int ysize = videoHeight * videoWidth;
		int uvsize = videoHeight * videoWidth / 2;
		
		// We should pass y(uv interleaved) u v interleaved to the renderer
		Logger.debug(this.getClass().getSimpleName(), "makeDummyFrame videoHeight : " + videoHeight + " videoWidth : " + videoWidth + " glView : " + glView);
		if(glView != null)
		{
			dummyFrame = new byte[yuvSize];
				
			// Y value(should be 16)
			for(i = 0; i < ysize; i++)
			{
				dummyFrame[i] = 16;
			}
			
			// U, V value(should be 128)
			for(i = 0; i < uvsize; i++)
			{
				dummyFrame[ysize + i] = -128;
			}
		}
		else
		{
			dummyFrame = new byte[rgbSize];
			for(i = 0; i < rgbSize; i++)
			{
				dummyFrame[i] = 0;
			}
		}
	}
	
	/**
	 * Uses the same sizes as the dummy frame: width*height*3/2 bytes for GL and width*height*2 for
	 * the canvas path.
	 */
	private void prepareOutputBuffer()
	{
		if(glView != null)
		{
			outputBuffer = new byte[videoHeight * videoWidth * 3 / 2];
		}
		else
		{
			outputBuffer = new byte[videoHeight * videoWidth * 2];
		}
	}

	/**
	 * Draws one frame on whichever output prepare selected, and always returns 0.
	 */
	@Override
	public int writeData(byte[] data, int offset, int length, long timeStamp)
	{
		if(Statistics.enabled)
		{
			statistics.updateStatistics(1207, null);
		}
		
		// A zero length means repeat a blank frame, so the dummy frame built for the current video
		// size is used as the data.
		if(length == 0) data = dummyFrame;

		// Canvas path: decode or wrap the data as a bitmap, rotate it, scale it to the canvas and
		// post it.
		if(glView == null)
		{
			timestamp = System.currentTimeMillis();
			
			Canvas canvas = null;

			try
			{
				canvas = lockCanvas();
				if (canvas != null)
				{
						// free prev bitmap
					if (bitmap != null)	bitmap.recycle();

					// A pending change is applied only when a frame newer than its rotateTs
					// arrives, so frames queued for the old format are still drawn with the old
					// settings. With rotateTs 1000, a frame at 1001 applies it and a frame at 1000
					// does not.
					if(pendingVideoInfo != null)
					{
						long tmpTs = ((Long)pendingVideoInfo.get("rotateTs")).longValue();
						if(tmpTs < timeStamp)
						{
							Logger.info(this.getClass().getSimpleName(), "updateCompleted rotateTs  : " + tmpTs + " ts : " + timeStamp);
							int rotation = ((Integer)pendingVideoInfo.get("rotation")).intValue();
							int videoWidth = ((Integer)pendingVideoInfo.get("videoWidth")).intValue();
							int videoHeight = ((Integer)pendingVideoInfo.get("videoHeight")).intValue();
							int colorFormat = ((Integer)pendingVideoInfo.get("colorFormat")).intValue();
							
							setVideoChanged(rotation, tmpTs, videoWidth, videoHeight, colorFormat);
							sizeListener.onVideoSizeChanged(videoWidth, videoHeight);

							pendingVideoInfo = null;
						}
					}

					// Type 1 data is a compressed image decoded by BitmapFactory. Types 2 and 3
					// are raw RGB_565 pixels copied into a new bitmap of the current size, so data
					// must hold at least width*height*2 bytes.
					if (codecType == 1)
					{
						bitmap = BitmapFactory.decodeByteArray(data, offset,length);
					}

					if (codecType == 2 || codecType == 3)
					{
						bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
					}

					if (bitmap != null)
					{
						if (codecType == 2 || codecType == 3) 
						{
							bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
						}

							// 원본 비트맵을 Matrix 적용
						if(rotation != 0) bitmap = Util.rotateBitmap(bitmap, rotation);

						Bitmap bmp;
						// Scaling is skipped when the bitmap already matches the canvas. Otherwise
						// a scaled copy is drawn, while lastFrame keeps the unscaled bitmap.
						if (videoWidth == canvas.getWidth() && videoHeight == canvas.getHeight())
						{
							bmp = bitmap;
						}
						else
						{
							bmp = Bitmap.createScaledBitmap(bitmap, canvas.getWidth(),canvas.getHeight(), true);
						}

						canvas.drawBitmap(bmp, 0, 0, null);
						lastFrame = bitmap;
					}
					else
					{
						if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), ":: play : bitmap is null!!!");
					}
				}
				else
				{
					if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), ":: play : canvas is null!!!");
				}
			} 
			catch (Exception e)
			{
				if (Logger.isErrorEnabled())Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + ":: receive : error occured!!!!", e);
			} 
			finally
			{
				// Runs even after an exception, so a locked canvas is always posted back.
				unlockCanvas(canvas);
			}
		}
		else
		{
			// renderer 에 넘긴다!!
			if(pendingVideoInfo != null)
			{
				// This is the same deferred change as on the canvas path; it is applied before the
				// frame reaches the renderer, so the renderer already has the new format.
				long tmpTs = ((Long)pendingVideoInfo.get("rotateTs")).longValue();
				Logger.debug(this.getClass().getSimpleName(), "rotateTs : " + tmpTs + " ts : " + timeStamp);
				if(tmpTs < timeStamp)
				{
					int rotation = ((Integer)pendingVideoInfo.get("rotation")).intValue();
					int videoWidth = ((Integer)pendingVideoInfo.get("videoWidth")).intValue();
					int videoHeight = ((Integer)pendingVideoInfo.get("videoHeight")).intValue();
					int colorFormat = ((Integer)pendingVideoInfo.get("colorFormat")).intValue();
					
					setVideoChanged(rotation, tmpTs, videoWidth, videoHeight, colorFormat);
					sizeListener.onVideoSizeChanged(videoWidth, videoHeight);
					pendingVideoInfo = null;
				}
			}

			if (codecType == 1)
			{
				// Keeps the old bitmap so it is recycled only after the renderer has the new one.
				Bitmap prevBitmap = bitmap;
				if (codecType == 1)
				{
					bitmap = BitmapFactory.decodeByteArray(data, offset,length);
				}
				
				if(renderer != null) renderer.setBitmapFrame(bitmap);
				
				lastFrame = bitmap;
				// release only jpeg, the previous frame once the renderer holds the new one
				if(prevBitmap != null) prevBitmap.recycle();
			}
			else
			{
				if(renderer != null)
				{
					// For the dummy frame the whole array is passed: length is 0, but the blank
					// frame spans data.length bytes.
					if(length == 0)
					{
						renderer.splitFrame(data, data.length);
					}
					else
					{
						renderer.splitFrame(data, length);
					}
				}
				// Keeps a reference to the raw frame for getLastFrameData.
				lastFrameData = data;
			}
			
			if(glView != null) glView.requestRender();
			
		}
		return 0;
	}

	/**
	 * Stores the rotation and the change timestamp, reallocates the buffers when the size differs,
	 * and passes the stored format to the renderer. It runs under the monitor that receive uses
	 * for its rotateTs check, so no frame is queued against a half-updated timestamp.
	 */
	public void setVideoChanged(int rotation, long rotateTs, int videoWidth, int videoHeight, int colorFormat)
	{
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "prepare :setVideoChanged rotation : " + rotation + " videoWidth : " + videoWidth + " videoHeight : " + videoHeight + " rotateTs : " + rotateTs);
		synchronized (this)
		{
			this.rotation = rotation;
			this.rotateTs = rotateTs;
			
			// Compares the incoming, unswapped dimensions with the stored ones before the swap
			// below.
			boolean sizeChanged = (this.videoWidth != videoWidth) || (this.videoHeight != videoHeight);

			// For 90 or 270 degrees, width and height are stored swapped to match the displayed
			// orientation; 640x480 at 90 is stored as 480x640.
			if(this.rotation == 90 || this.rotation == 270)
			{
				this.videoWidth = videoHeight;
				this.videoHeight = videoWidth;
			}
			else
			{
				this.videoWidth = videoWidth;
				this.videoHeight = videoHeight;
			}

			// reallocate the frame buffers for the new size
			if(sizeChanged)
			{
				prepareDummyFrame();
				prepareOutputBuffer();
			}

			Logger.debug(this.getClass().getSimpleName(), "setVideoChanged renderer : " + renderer + " videoRotation : " + this.rotation + " videoWidth : " + videoWidth + " videoHeight : " + videoHeight + " colorFormat : " + colorFormat);

			if(renderer != null) renderer.setVideoFormat(this.rotation, this.videoWidth,this.videoHeight, colorFormat);
		}
	}
	
	/**
	 * Only records the change; nothing is applied until writeData sees a newer frame. A later call
	 * before then replaces the earlier pending change. The values are boxed, rotateTs as Long and
	 * the rest as Integer, to match the casts in writeData. writeData calls the listener without a
	 * null check.
	 */
	public void updateVideoInfo(int rotation, long rotateTs, int videoWidth, int videoHeight, int colorFormat, VideoSizeListener sizeListener)
	{
		Logger.info(this.getClass().getSimpleName(), "updateVideoInfo : " + rotation + " rotateTs : " + rotateTs + " videoWidth : " + videoWidth + " videoHeight : " + videoHeight);
		
		Map info = new HashMap();
		info.put("rotation", rotation);
		info.put("rotateTs", rotateTs);
		info.put("videoWidth", videoWidth);
		info.put("videoHeight", videoHeight);
		info.put("colorFormat", colorFormat);
		this.sizeListener = sizeListener;
		this.pendingVideoInfo = info;
	}
	
	/**
	 * A null canvas means locking failed, and with no holder there is nothing to post to.
	 */
	protected void unlockCanvas(Canvas canvas)
	{
		if(canvas == null) return;
		if(surfaceHolder == null) return;
		
	  	surfaceHolder.unlockCanvasAndPost(canvas);
	}

	/**
	 * Moves the callback registration from the old holder to the new one, so surface events come
	 * from the holder being drawn into; passing null detaches it.
	 */
	public void updateSurfaceHolder(SurfaceHolder surfaceHolder)
	{
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "updateSurfaceHolder ");
		
		if(this.surfaceHolder != null) this.surfaceHolder.removeCallback(this);
		this.surfaceHolder = surfaceHolder;
		if(this.surfaceHolder != null)
		{
			this.surfaceHolder.addCallback(this);
		}
	}

	/**
	 * Clearing stopped wakes the render thread at once instead of after its 100 ms wait.
	 */
	@Override
	public void setStopped(boolean stopped)
	{
		this.stopped = stopped;
		if (!this.stopped)
		{
			if(waitLock != null)
			{
			    synchronized (waitLock)
			    {
			    	waitLock.notify();
			    }
			}
		}
	}
	
	/**
	 * Clears ready and wakes the render thread; prepare must have created waitLock first.
	 */
	@Override
	public void onPrepare()
	{
	  	ready = false;
	  	synchronized (waitLock)
		{
			waitLock.notify();
		}
	}
	
	@Override
	public void onStart(){}
	
	/**
	 * Setting ready parks the render thread in its wait loop until onPrepare clears it.
	 */
	@Override
	public void onRelease()
	{
		ready = true;
	}
	
	public byte[] getLastFrameData()
	{
		return lastFrameData;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}
	
	/**
	 * Returns the renderer's color format, or 2 when no GL renderer is attached.
	 */
	public int getGlVersion()
	{
		if(renderer != null)
		{
			return renderer.getColorFormat();
		}
		else
		{
			return 2;
		}
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}
	
	protected Canvas lockCanvas()
	{
	  	return surfaceHolder.lockCanvas();
	 }
	
	public Bitmap getLastFrame()
	{
		return lastFrame;
	}

	@Override
	public void clearQueue()
	{
		if(Logger.isDebugEnabled()) Logger.debug("VideoPlayer","clearQueue : lastPlayedTimeStamp=" + elapsedTime);
		if (queue != null) queue.clear();
	}
	
	public byte[] getOutputBuffer()
	{
		return outputBuffer;
	}
	
	public int getVideoHeight()
	{
		return videoHeight;
	}
	
	public int getRotation()
	{
		return rotation;
	}
	
	/**
	 * The first call after construction, stop or release creates the lock, the wait object and a
	 * new queue, and reads the codec type and sample rate, which must be Integer entries. Later
	 * calls only update the dimensions and the renderer. Width, height and rotation are String
	 * entries parsed to ints. The configuration is forwarded to the peer receiver, and the method
	 * always returns null.
	 */
	@Override
	public Map prepare(Map configuration)
	{
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare :" + prepared);

		if(!prepared)
		{
			lock = new ReentrantLock();
		    waitLock = new Object();
		    stopRequested = false;
		    codecType = (Integer) configuration.get("encodedVideoType");
		    sampleRate = (Integer) configuration.get("videoSampleRate");
		    queue = new ReceiverQueue("VideoPlayer");
		}
		
		if (configuration.get("videoWidth") != null && configuration.get("videoHeight") != null)
		{
			videoWidth = new Integer((String) configuration.get("videoWidth"));
			videoHeight = new Integer((String) configuration.get("videoHeight"));

			try
			{
				// If the rotation entry cannot be parsed, rotation falls back to 0 instead of
				// failing prepare.
				if(configuration.get("videoRotation") != null) rotation = new Integer((String)configuration.get("videoRotation"));
			}
			catch(Exception e)
			{
				if(Logger.isErrorEnabled()) Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : videoRotation is null", e);
				rotation = 0;
			}
			
			// Raw types 2 and 3 get a preallocated RGB_565 bitmap of the new size.
			if(codecType == 2 || codecType == 3) bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
			
			if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"prepare : videoWidth=" + videoWidth + ": videoHeight=" + videoHeight + " : videoRotation=" + rotation + " : encodedVideoType=" + codecType);
		}
		
		if(configuration.get("glView") != null)
		{
			glView = (PGLSurfaceView)configuration.get("glView");
			if(glView != null)
			{
				if(glView.getRenderer() != null)
				{
					renderer = (GLYuvToRGBRenderer)glView.getRenderer();
					// initialize the renderer first
					renderer.setRenderMode(codecType);
					// Type 1 frames reach the renderer as bitmaps and use color format 2; the
					// other types use 0.
					if(codecType == 1)
					{
						renderer.setVideoFormat(rotation, videoWidth,videoHeight, 2);
					}
					else
					{
						renderer.setVideoFormat(rotation, videoWidth,videoHeight, 0);
					}
				}
			}
		}
		
		// The buffers are rebuilt on every prepare after glView is known, because their size
		// depends on whether the GL path is used.
		prepareDummyFrame();
		prepareOutputBuffer();

		prepared = true;
		if(peerReceiver != null) peerReceiver.prepare(configuration);
		
		return null;
	}
	
	@Override
	public void receive(byte[] data, int offset, int length, long timeStamp, int frameType, Object dispatcher)
	{
		// The peer receiver gets the frame first, before any dropping or copying.
		if(peerReceiver != null) peerReceiver.receive(data, offset, length, timeStamp, frameType, dispatcher);
		
		// When the queue has reached controller.maxVideoReceiveBufferSize and playback is running,
		// the oldest frame is dropped under the lock. Its timestamp becomes elapsedTime, the
		// controller's play-start reference is reset, and the controller's decoded-video ring
		// buffer drops its oldest entry to stay in step with the queue.
		if (queue.size() >= controller.maxVideoReceiveBufferSize && !stopped)
		{
		 	lock.lock();
		 	MediaFrame packet = queue.poll();
			if(packet != null)
			{
			 	elapsedTime = packet.timeStamp;	
			 	bufferFull = true;
				controller.resetVideoPlayStartSystemTimeAndTimeStamp();
			 	if(controller.getRoundByteBufferForDecodedVideo() != null) controller.getRoundByteBufferForDecodedVideo().discardOldest();
			}
			lock.unlock();
		}

		byte[] buffer;
		
		// Without a ring buffer, each frame gets a new array of exactly length bytes. With one,
		// the next ring slot is reused, and a null slot drops the frame.
		if(controller.getRoundByteBufferForDecodedVideo() == null)
		{
			buffer = new byte[length];
		}
		else
		{
			buffer = controller.getRoundByteBufferForDecodedVideo().nextBuffer();	
		}

		if(buffer != null)
		{
			if(length > 0) System.arraycopy(data, offset, buffer, 0, length);
			
			// Checked under the same monitor as setVideoChanged, so frames stamped at or before
			// the latest change are dropped instead of queued for the new format.
			synchronized (this)
			{
				if(rotateTs < timeStamp)
				{
					queue.push(new MediaFrame(buffer, 0, length, frameType, timeStamp, null));
				}
			}
		}
	}

	@Override
	public void release()
	{
		prepared = false;
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), getClass().getSimpleName() + ":: release");
		if(peerReceiver != null) peerReceiver.release();
	}

	/**
	 * Render loop: it idles while stopped or ready, keeps asking the controller to process while
	 * frames are queued, and turns every way of ending into one exit path.
	 */
	@Override
	public void run()
	{
		if(Logger.isDebugEnabled()) Logger.debug("VideoPlayer","VideoPlayer :: run ");
		notifyReceiverStarted(this.getClass().getName());
		try
		{
			while (!Thread.currentThread().isInterrupted())
			{
				// Waits in 100 ms steps while stopped or ready. start sets stopped, so the thread
				// idles until setStopped(false).
				while (stopped == true || ready == true)
				{
					synchronized (waitLock)
					{
						waitLock.wait(100);
					}
				}

				try
				{
					// stopRequested becomes an InterruptedException, so stop ends the thread the
					// same way an interrupt does.
					if(stopRequested)
					{
						throw new InterruptedException();
					}
					// While frames are queued, calls controller.receive with code 770 and no data;
					// otherwise sleeps 10 ms.
					if(queue.size() > 0)
					{
						controller.receive(null, 0, 0, 0, 770, null);
					}
					else
					{
						Thread.currentThread();
						Thread.sleep(10);
					}
				}
				catch (PoaException pe)
				{
					if(Logger.isDebugEnabled()) Logger.debug("VideoPlayer","VideoPlayer :: run : exception 1 ");
					// A PoaException is turned into an interrupt, so the thread ends without
					// calling onError.
					throw new InterruptedException();
				}
			}
		}
		catch (Exception e)
		{
			Logger.error("VideoPlayer","VideoPlayer :: run : exception 2 ", e);
			// Only failures that are not interrupts reach controller.onError, as E0003, and only
			// when reportErrors is false.
			if (!(e instanceof InterruptedException) && !reportErrors)
			{
				try
				{
					if(Logger.isDebugEnabled()) Logger.debug("VideoPlayer","VideoPlayer :: run : exception 3 ");
					controller.onError(new PoaException(new ErrorObject("E0003", "Video Player thread died"),e));
				}
				catch (Exception e2)
				{
					if (Logger.isErrorEnabled())Logger.error(getClass().getSimpleName(), Thread.currentThread().getName() + " : " + getClass().getSimpleName() + ":: " + e2.getMessage(), e2);
				}
			}
		}
		if(Logger.isDebugEnabled()) Logger.debug("VideoPlayer","VideoPlayer :: run end 1");
		// Every exit from the loop reaches this call.
		notifyReceiverStopped(this.getClass().getName());
		if(Logger.isDebugEnabled()) Logger.debug("VideoPlayer","VideoPlayer :: run end 2");
	}

	@Override
	public void start()
	{
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: start : lastTimeStamp=" + elapsedTime);
		
		// The thread is created only when none exists. It starts with stopped true, so it waits
		// until setStopped(false). The peer is started on every call.
		if(renderThread == null)
		{
			stopped = true;
			renderThread = new Thread(this, getClass().getSimpleName() + "_Thread");
			renderThread.start();
		}

		if(peerReceiver != null) peerReceiver.start();
	}
	
	@Override
	public void stop()
	{
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), getClass().getSimpleName() + ":: stop");
		// Clears the queue and marks the player unprepared so the next prepare rebuilds its state.
		// It then sets stopRequested and wakes a ready thread through onPrepare, resets timing and
		// rotation state including any pending change, and interrupts the thread. renderThread is
		// then cleared, so the next start creates a new thread.
		if (queue != null) queue.clear();
		
		prepared = false;
	    stopRequested = true;
		if (ready) onPrepare();
		
		elapsedTime = 0;
		rotation = 0;
		rotateTs = 0;
		timeStampOffset = 0;
		pendingVideoInfo = null;
		
	    if(renderThread != null && renderThread.isAlive())
	    {
	    	renderThread.interrupt();
	    }

	    if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), getClass().getSimpleName() + ":: stop 2 : ");
	    renderThread = null;
	   	if(peerReceiver != null) peerReceiver.stop();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height)
	{
		if(Logger.isDebugEnabled()) Logger.debug("VideoPlayer", "videoPlayer.surfaceChanged");
		// Keeps the latest holder so lockCanvas draws into the current surface; surfaceCreated
		// does the same.
		this.surfaceHolder = holder;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "videoPlayer.surfaceCreated");
		this.surfaceHolder = holder;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Only logs; the holder reference is kept.
		if(Logger.isDebugEnabled()) Logger.debug("VideoPlayer", "videoPlayer.surfaceDestroyed");
	}
}
