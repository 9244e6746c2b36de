/*
 * Decodes a video stream through a codec-specific delegate on its own thread and forwards the
 * decoded pictures to a downstream receiver. prepare picks the delegate from encodedVideoType and
 * prepares it, builds the queue and prepares downstream. receive queues incoming frames, and start
 * launches run, which takes frames, decodes them through the delegate, converts them with TFT when
 * there is no GL view, and passes them on. updateVideoInfo stores new size and codec data, which
 * run applies through resetDecoder once a later frame is processed. stop interrupts and joins the
 * thread before clearing the queue and stopping the delegate and downstream.
 */
package com.zalmemex.tblock.poa.codec;

import android.os.Build;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.Receiver;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.core.ReceiverQueue;
import com.zalmemex.tblock.poa.core.Statistics;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.CodecException;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.tools.TFT;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes a video stream on its own thread by delegating to a codec-specific decoder
 * and passes the decoded frames to a downstream receiver.
 */
public class VideoDecoder extends Receiver implements Runnable {
	
	static boolean loaded = false;
	protected Receiver downstream;
	public long timestamp;
	protected Map streamParams;
	protected VideoDecoder videoSizeSink;
	protected int videoWidth;
	protected boolean sizeSet;
	protected int videoHeight;
	protected int frameBufferSize;
	protected Thread decodingThread = null;
	/**
	 * The decoder that does the real work. It is created in prepare and replaced in resetDecoder,
	 * and run calls its processFrame, decodeWithState, getFrameIndex and isKeyFrame.
	 */
	private VideoDecoder delegate = null;
	private TFT converter;
	/**
	 * Used only when scale is negative: holds one decoded key frame back until the next key frame
	 * arrives. The held frame is then sent with that next frame's timestamp.
	 */
	private MediaFrame lastFrame = null;
	int trackId;
	/**
	 * Volatile because pause and resume run on other threads while run reads it. While true,
	 * frames are still decoded but their output is dropped.
	 */
	protected volatile boolean paused = false;
	protected int streamMode = 0;
	protected int[] streamInfoBuffer = new int[10];
	
	/**
	 * These three buffers are sized in processForVideoSize to width*height*3/2 bytes.
	 */
	byte[] frameBuffer = null;
	ByteBuffer inputBuffer = null;
	ByteBuffer outputByteBuffer = null;

	protected native int initialize();

	protected native int configure(byte[] vrmParam, int[] varb, int vrmParamn, int mode);

	protected native int decode(byte[] input, int inputLng, byte[] output, int outputLng, int mode);

	protected native int getStreamInfo(int[] videoInfo, int length, int streamMode);

	protected native int uninitialize(int mode);
	
	protected native int decode_with_bytebuffer(ByteBuffer input, int offset, int inputLng, ByteBuffer output, int outputLng, int streamMode);
	
    /**
     * Destination for TFT conversion, width*height*2 bytes. It is reused for every frame, so
     * downstream receives the same array each time.
     */
    byte[] outputBuffer;
	boolean useHwCodec = false;

    /**
     * Volatile: updateVideoInfo writes it on the caller's thread, while the run thread reads it
     * and clears it after resetting.
     */
    volatile Map pendingVideoInfo = null;
    
	FileOutputStream outputStream;
	int codecType;

	public VideoDecoder() {
	    if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: VideoDecoder 2"); }
	}

	/**
	 * @param next the receiver which gets the decoded frames
	 * @param controller the controller of this decoder
	 */
	public VideoDecoder(Receiver next, Controller controller) {
		super(controller);
	    if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: VideoDecoder :" + this.controller); }
		this.downstream = next;
	}
		
	/**
	 * Prepares a color space converter for the given resolution when no GL view is used for playback.
	 * @param w specifying a video width
	 * @param h specifying a video height
	 */
	public void setVideoResolution(int w, int h) {
	    if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), "setVideoResolution : " + w + " : " + h); }
		// The converter and its output buffer exist only when there is no GL view. With a GL view,
		// run forwards decoded bytes without conversion.
		if(controller.getPlayGLView() == null){
			if(converter != null){
				// Only a prepared converter is released before being replaced, and the replacement
				// is always created.
				if(converter.isPrepared()){
					converter.release();
				}
			}
		    converter = new TFT(1);
	        HashMap param = new HashMap();
	        param.put("videoWidth", "" + w);
	        param.put("videoHeight", "" + h);
	        param.put("inColorSpace", TFT.DEFAULT_MODE);
	        param.put("outColorSpace", TFT.TIMEOUT_MS);
	        converter.prepare(param);
	        // For example, 640x480 gives 640*480*2 = 614400 bytes.
	        outputBuffer = new byte[w * h * 2];
		}
	}
	
	/**
	 * Stores video information which resets the decoder once a later frame arrives.
	 * @param w specifying a valid video width
	 * @param h specifying a valid video height
	 * @param ts timestamp after which the decoder is reset
	 * @param spsStr codec information used as sprop parameter sets
	 */
    public void updateVideoInfo(int w, int h, long ts, String spsStr) {
        Logger.info(this.getClass().getSimpleName(), "########## updateVideoInfo ##########");
        // Nothing is reset here. run compares ts with each frame's timestamp and calls
        // resetDecoder once a frame is later.
        Map info = new HashMap();
        info.put("width", w);
        info.put("height", h);
        info.put("ts", ts);
        info.put("vCodecInfo", spsStr);
        pendingVideoInfo = info;
    }
    
	/**
	 * Determines the video size, either forced by the parameters or read from the stream information.
	 * @param videoSizeSet a boolean value indicating if a video size is set
	 */
    protected void processForVideoSize(Map param, boolean videoSizeSet){
        if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), "processForVideoSize " + videoSizeSet); }
    	// The forced size is used only when videoSizeSet is true and videoWidth, videoHeight and
    	// forcedVideoSize are all present. Otherwise the size is read from the native stream info.
    	if(videoSizeSet && param != null && param.get("videoWidth") != null && param.get("videoHeight") != null && param.get("forcedVideoSize")!= null){
            if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), "prepare : apply forcedVideoSize"); }
    		// The values must be Strings. Any other type throws ClassCastException here.
    		videoWidth = new Integer((String)param.get("videoWidth"));
    		videoHeight = new Integer((String)param.get("videoHeight"));
    		// For example, 640x480 gives 640*480*3/2 = 460800 bytes for each of the three buffers
    		// below.
    		frameBufferSize = videoWidth*videoHeight * 3 / 2;
    		sizeSet = true;
    		videoSizeSink.setVideoResolution(videoWidth, videoHeight);
            if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), "getStreamInfo videoSizeSet!!"); }
            frameBuffer = new byte[frameBufferSize];
            inputBuffer = ByteBuffer.allocateDirect(frameBufferSize);
            outputByteBuffer = ByteBuffer.allocateDirect(frameBufferSize);
    	}else{
            int[] videoInfo = new int[10];
            // The native call fills videoInfo. Indexes 4 and 5 are used below as width and height.
            int result = getStreamInfo(videoInfo, videoInfo.length, streamMode);
	        if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), "getStreamInfo streamInforesult=" + result); }
	        if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), "getStreamInfo nProfile=" + videoInfo[0]); }
	        if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), "getStreamInfo nMode=" + videoInfo[1]); }
	        if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), "getStreamInfo DecodedBufferSize=" + videoInfo[2]); }
	        if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), "getStreamInfo nLevel=" + videoInfo[3]); }
	        if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), "getStreamInfo width=" + videoInfo[4]); }
	        if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), "getStreamInfo height=" + videoInfo[5]); }
	        if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), "getStreamInfo OriginalCSP=" + videoInfo[6]); }
	        if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), "getStreamInfo nBitrate=" + videoInfo[7]); }
	        if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), "getStreamInfo frameType=" + videoInfo[8]); }
	        // A negative result or a zero or negative width or height leaves every size and buffer
	        // as it was.
	        if (result >= 0 && videoInfo[4] > 0 && videoInfo[5] > 0 ) {
	        	frameBufferSize = videoInfo[4] * videoInfo[5] * 3 / 2;
	        	streamParams.put("videoWidth", "" + videoInfo[4]);
	        	streamParams.put("videoHeight", "" + videoInfo[5]);
	            frameBuffer = new byte[frameBufferSize];
	            inputBuffer = ByteBuffer.allocateDirect(frameBufferSize);
	            outputByteBuffer = ByteBuffer.allocateDirect(frameBufferSize);    			
	            if (!videoSizeSet) {
	                // Downstream is re-prepared when width or height differs from the stored
	                // size, and the new size is recorded below and sent to videoSizeSink.
	                if (videoInfo[4] != videoWidth || videoInfo[5] != videoHeight) {
	                	downstream.prepare(streamParams);
	                	sizeSet = true;
	                    if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), "getStreamInfo videoSizeSet!!"); }
	                } else if (videoInfo[4] == videoWidth && videoInfo[5] == videoHeight) {
	                    sizeSet = true;
	                    if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), "getStreamInfo videoSizeSet!!"); }
	                    return;
	                }
	            }
	            // When videoSizeSet is true but the forced keys were missing, this point is
	            // reached without re-preparing downstream. The stream size is still stored and
	            // sent to the sink.
	            videoWidth = videoInfo[4];
	            videoHeight = videoInfo[5];
	            videoSizeSink.setVideoResolution(videoWidth, videoHeight);
	        }
    	}
    }
    
	/**
	 * @param bytes frame data
	 * @param index offset of the frame
	 * @return whether or not the frame is a key frame
	 */
	public boolean isKeyFrame(byte[] bytes, int index) {
		// The run loop and receive call this on the delegate. This version reports every frame as
		// a key frame.
		return true;
	}
	
	protected int decodeWithState(int frameIndex, MediaFrame frame) {
		// Result used by run for a NativeVideoDecoder delegate. This version does nothing and
		// returns -1.
		return -1;
	}

	public void setDownstream(Receiver next) {
		this.downstream = next;
	}

	/**
	 * @param trackId used for an OnTrackDataRenderedListener
	 */
	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	/**
	 * Invoked by run() with each decoded frame
	 * @param decoded
	 */
	protected void onDecodedData(byte[] decoded) {
		// Hook called by run before each decoded frame is forwarded. It does nothing here.
		return;
	}

	/**
	 * Decode specified bytes.
	 * @param frame specific bytes to be decoded
	 * @see com.zalmemex.tblock.poa.core.MediaFrame
	 */
	protected byte[] processFrame(MediaFrame frame) {
		// Returns null, so run forwards nothing for a delegate that keeps this version.
		consumeFrame(frame);
		return null;
	}

	private void consumeFrame(MediaFrame frame) {
	}

	/**
	 * Initialize a decoder
	 */
	@Override
	public Map prepare(Map param) {
	    if (Logger.isDebugEnabled()) { Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: prepare "); }
	    // Drops any key frame held from an earlier stream, so it cannot be sent into the new one.
	    lastFrame = null;
		streamParams = param;
		
		// Key 1402 values 1 and 2 select the hardware decoder. If the key is absent, useHwCodec
		// keeps its previous value.
		if(param.get(1402) != null) {
			int videoTypeForHW = (Integer)param.get(1402);
			if(videoTypeForHW == 2 || videoTypeForHW == 1) {
				useHwCodec = true;
			}else{
				useHwCodec = false;    				
			}    			
		}
		Logger.debug(this.getClass().getSimpleName(), "VideoDecoder isUseHWCodec : " + useHwCodec);
		
		// The unboxing throws NullPointerException if encodedVideoType is missing. Type 2 selects
		// MPEG4Decoder and type 3 selects H.264.
		codecType = (Integer)param.get("encodedVideoType");
	    if ( codecType == 2 ) {  //mpeg4
	        delegate = new MPEG4Decoder(downstream, this);

	    } else if ( codecType == 3 ) {  //h.264
	    	if(useHwCodec){
	    		// The hardware path needs API level JELLY_BEAN or later. Older systems fail
	    		// prepare with E0016.
	    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		    		delegate = new NativeVideoDecoder(downstream, this);
	    		}else{
	    			throw new PoaException(new ErrorObject("E0016", "Android is less than jellybean. so HW decoder can't use."));
	    		}
	    	}else {
	    		if( controller.getSosModel() == 200 || controller.getSosModel() == 210)
	    			delegate = new H264Decoder(downstream, this);
	    		else
	    			delegate = new H264Decoder(downstream, this);
	    	}
	    }
	    // Type 1 is pass-through: no delegate is prepared, no queue is built and start launches no
	    // thread, so receive sends data straight downstream.
	    if (codecType != 1)
	    {
	    	// The map returned by the delegate replaces param, and downstream is prepared with it.
	    	param = delegate.prepare(param);
	    	this.queue = new ReceiverQueue("VideoDecoder");
	    }

	    if( downstream != null )
	    	downstream.prepare(param);

    	if( delegate != null )
    		delegate.outputStream = outputStream;
	    
	    return param;
	}
	
    @Override
    public void receive(byte[] data, int offset, int length, long timeStamp, int dataType, Object context) {
        // Records the queue length, or 0 when there is no queue.
        if (Statistics.enabled) statistics.updateStatistics(1205, queue == null ? 0 : queue.size());
        
        // Empty frames skip the queue and are forwarded at once on the caller's thread, so they
        // can reach downstream ahead of frames still waiting to be decoded.
        if(length == 0) {
            downstream.receive(data, 0, length, timeStamp, dataType, context);
        } else {
	    	if (codecType == 1) {
	    		downstream.receive(data, offset, length, timeStamp, dataType, context);
	    	} else if (controller.getScale() < 0.0f) {	
	    		// In reverse playback each frame is tagged with the delegate's key-frame check,
	    		// which run reads from frame.context. Otherwise context is null and run treats the
	    		// frame as a normal one.
	    		queue.push(new MediaFrame(data, offset, length, dataType, timeStamp, delegate.isKeyFrame(data, offset)));
	    	} else {
	    		queue.push(new MediaFrame(data, offset, length, dataType, timeStamp, null));
	    	}
        }
    }
	
    /**
     * Releases the delegate decoder and the color space converter.
     */
	@Override
	public void release() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: release");
		}
	    // downstream is dropped but not released here, so its owner must release it.
	    if (delegate != null)
	        delegate.release();
	    if (converter != null)
	        converter.release();

	    downstream = null;
	    delegate = null;
	    converter = null;
	}
	
	/**
	 * Run a loop to decode stream data
	 */
	@Override
	public void run() {

		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: run ");
		}
		// Matched by notifyReceiverStopped after the loop, whatever way the loop ends.
		notifyReceiverStarted(getClass().getName());

		int nLastRet = 0;

		try {
			while (!Thread.currentThread().isInterrupted()) {
				// A null frame ends the loop through the self-interrupt in the else branch below.
				MediaFrame frame = queue.take();
				if (frame != null) {
					if( frame.length == 0 ) {
						downstream.receive(frame.data, 0, frame.length, frame.timeStamp, 776, null);
						continue;
					}
					long startTime = System.currentTimeMillis();
					timestamp = frame.timeStamp;
		
		            // A NativeVideoDecoder delegate handles its own output, and nothing is
		            // forwarded from here. After a -100 result, -1 is passed instead of the
		            // delegate's frame index.
		            if (delegate instanceof NativeVideoDecoder) {
		            	int nLastFrm = -1;
		            	if( nLastRet != -100 )
		            		nLastFrm = delegate.getFrameIndex();
		            	nLastRet = delegate.decodeWithState(nLastFrm, frame);
		            } else {
		        		// The delegate is null after release, which ends the loop.
		        		if( delegate == null )
		        			break;

	                	byte[] decoded = delegate.processFrame(frame);
		                // Empty results and paused playback send nothing downstream.
		                if (decoded != null && decoded.length > 0 && !paused) {
		                    this.onDecodedData(decoded);
		                    if (controller.getPlayGLView() == null) {
		                    	// Converts into the shared outputBuffer. When a frame is held
		                    	// back, it is cloned first, because the next conversion overwrites
		                    	// the buffer.
		                    	converter.transformBytes(decoded, decoded.length, outputBuffer, outputBuffer.length);
			                	if (downstream != null) {
				                	// Reverse playback with a key frame: the held frame goes out
				                	// with the current timestamp, and the current frame is held.
				                	// For key frames at 900, 800 and 700, the picture from 900 is
				                	// sent stamped 800, and the one from 800 is sent stamped 700.
				                	if (controller.getScale() < 0.0f && frame.context != null && (Boolean)(frame.context)) {
				                		if (lastFrame != null) {
				                			lastFrame.timeStamp = frame.timeStamp;
				                			downstream.receive(lastFrame.data, lastFrame.offset, lastFrame.length, lastFrame.timeStamp, 776, null);
				                		}
				                		lastFrame = new MediaFrame(outputBuffer.clone(), 0, outputBuffer.length, 776, 0, null);
				                	} else {
				                		downstream.receive(outputBuffer, 0, outputBuffer.length, frame.timeStamp, 776, null);
				                	}
				                	// The listener receives the converted buffer and trackId after
				                	// each forwarded frame, or after each held frame in reverse
				                	// playback.
				                	if (controller.getOnTrackDataRenderedListener() != null) {
				                		controller.getOnTrackDataRenderedListener().onTrackDataRendered(2, 21, outputBuffer, 0, outputBuffer.length, frame.timeStamp, trackId);
				                	}
			                	}
		                    } else {
		                	    if (downstream != null) {
	                	    	    // Same one-frame hold as the converter path, with a copy of the
	                	    	    // decoded array, which the decoder reuses.
	                	    	    if (controller.getScale() < 0.0f && frame.context != null && (Boolean)(frame.context)) {
	                	    		    if (lastFrame != null) {
	                	    			    lastFrame.timeStamp = frame.timeStamp;
	                	    			    downstream.receive(lastFrame.data, lastFrame.offset, lastFrame.length, lastFrame.timeStamp, 776, null);
	                	    		    }
	                	    		    lastFrame = new MediaFrame(decoded.clone(), 0, decoded.length, 776, 0, null);
	                	    	    } else {
	                	    		    downstream.receive(decoded, 0, decoded.length, frame.timeStamp, 776, null);
	                	    	    }
		                	    }
			                }
		                }
                  }
	                
                    // The reset runs only after a frame later than the stored ts has been
                    // processed. With ts 1000 and frames at 1000 and 1010, it happens after 1010,
                    // and pendingVideoInfo is then cleared so it runs once.
                    if (pendingVideoInfo != null) {
                        long ts = (Long)pendingVideoInfo.get("ts");
                        if (ts < frame.timeStamp) {
                            Logger.info(getClass().getSimpleName(), "ts : " + ts + " qe.ts : " + frame.timeStamp);
                            resetDecoder();
                            pendingVideoInfo = null;
                        }
                    }
                    
					// Includes any reset time, not only decoding.
					int decodingTime = (int) (System.currentTimeMillis() - startTime);
					if (Statistics.enabled) statistics.updateStatistics(1203, decodingTime);

				} else {
					Thread.currentThread().interrupt();
				}
			}

			Logger.debug(getClass().getSimpleName(), "VideoDecoder thread exit!!");

		} catch (Exception ex) {

			if( Logger.isErrorEnabled() ) Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + ":: interrupted??? :" + ex.getMessage(), ex);

			// Interrupts, and exceptions whose message contains InterruptedException, count as
			// a normal stop and are not reported.
			if( ! ( ex instanceof InterruptedException )
					&& (ex.getMessage() == null || ex.getMessage().indexOf("InterruptedException") < 0)) {
				try {
					if( controller != null )
						controller.onError(new CodecException(new ErrorObject(
								"E0023",
								"Video Decoder thread died : "), ex));
										
				} catch(Exception e) {
		    		if( Logger.isErrorEnabled() ) Logger.error(this.getClass().getSimpleName(), Thread.currentThread().getName() + " : " + this.getClass().getSimpleName() + ":: " + e.getMessage(), e);
					// give up calling onError after the previous invocation was failed
				}
			}
		} catch( OutOfMemoryError e ) {

			// Caught before the general Error branch, so running out of memory is reported with
			// its own code, E0013.
			if( Logger.isErrorEnabled() ) 
				Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + ":: out of memory : " 
						+ e.getMessage(), e);
					
			try {
				if( controller != null )
					controller.onError(new CodecException(new ErrorObject(
							"E0013",
							"Video Decoder thread died because of OutOfMemoryError. Please set buffer size lower. "), e));
							
			} catch( Exception ex ) {
	    		if( Logger.isErrorEnabled() ) Logger.error(this.getClass().getSimpleName(), Thread.currentThread().getName() + " : " + this.getClass().getSimpleName() + ":: " + ex.getMessage(), ex);
				// give up calling onError after the previous invocation was failed
			}

		} catch( Error e ) {
	        // Unlike the branches above, an exception thrown by onError here is not caught, and it
	        // leaves run before notifyReceiverStopped.
	        if (Logger.isErrorEnabled()) { Logger.error(getClass().getSimpleName(), "decoder runtime error", e);}
	        if( controller !=null )
	        	controller.onError(new CodecException(new ErrorObject("E0023" ,"Video Decoder thread died : "), e));
		}

		notifyReceiverStopped(getClass().getName());

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), this.getClass()
					.getSimpleName() + ":: run end");
		}

	}

	@Override
	public void start() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: start begin");
		}

		// Downstream is started before the decoding thread, so it is running when the first
		// decoded frame arrives.
		if( downstream != null )
			downstream.start();

		if (codecType != 1)
		{
			decodingThread = new Thread(this, this.getClass().getSimpleName() + "_Thread");
			decodingThread.start();
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: start end");
		}
	}

	@Override
	public void stop() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: stop");
		}
		// The thread is interrupted and joined first, so the queue, delegate and downstream are
		// not changed under a running loop.
		if (codecType != 1 && decodingThread != null && decodingThread.isAlive()) {
			decodingThread.interrupt();
			try {
				decodingThread.join();
			} catch (Exception ex) {
				// An interrupted join is only printed, and decodingThread is still cleared.
				if( Logger.isWarnEnabled() ) ex.printStackTrace();
			}

			decodingThread = null;
		}
		
		// Discards frames that were received but not decoded.
		if( queue != null )
			queue.clear();

		if( delegate != null )
        	delegate.stop();
            
		if( downstream != null )
            downstream.stop();
            
		// Drops any pending reset, so it cannot be applied after a restart.
		pendingVideoInfo = null;
	}

	public void resume() {
		paused = false;
	}

	protected int getFrameIndex() {
		return -1;
	}

	public void pause() {
		paused = true;
	}
	
	public void resetDecoder() {
        Logger.info(getClass().getSimpleName(), "########## decoderReset start ##########");
        
        // Runs on the decoding thread. Frames still queued belong to the old stream and are
        // discarded.
        queue.clear();
        // Expects pendingVideoInfo to be non-null. run calls this only in that case and clears the
        // field afterwards.
        this.videoWidth = (Integer)pendingVideoInfo.get("width");
        this.videoHeight = (Integer)pendingVideoInfo.get("height");
        long ts = (Long)pendingVideoInfo.get("ts");
        String spsStr = (String)pendingVideoInfo.get("vCodecInfo");
        
        Logger.info(getClass().getSimpleName(), "videoWidth : " + videoWidth + " videoHeight : " + videoHeight + " ts : " + ts);
        Logger.info(getClass().getSimpleName(), "vCodecInfo : " + spsStr);
        
        //set converter
        if(controller.getPlayGLView() == null){
        	converter.release();
        	converter = new TFT(1);
        	HashMap param = new HashMap();
        	param.put("videoWidth", "" + this.videoWidth);
        	param.put("videoHeight", "" + this.videoHeight);
        	param.put("inColorSpace", TFT.DEFAULT_MODE);
        	param.put("outColorSpace", TFT.TIMEOUT_MS);
        	converter.prepare(param);
        	outputBuffer = new byte[videoWidth * videoHeight * 2];
        }
        
        // The old delegate is detached from downstream before it is stopped and released, so it
        // cannot forward further frames.
        delegate.setDownstream(null);
        delegate.stop();
        delegate.release();

        if (codecType == 2) {  //mpeg4
            // The new delegate is built and prepared without a receiver, and downstream is
            // attached only afterwards, at setDownstream.
            delegate = new MPEG4Decoder(null, this);

        } else if (codecType == 3) {  //h.264
        	if(useHwCodec){
        		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
	        		delegate = new NativeVideoDecoder(null, this);
        		}else{
	    			throw new PoaException(new ErrorObject("E0016", "Android is less than jellybean. so HW decoder can't use."));
        		}
        	}else {
	        	if( controller.getSosModel() == 200 || controller.getSosModel() == 210)
	        		delegate = new H264Decoder(null, this);
	        	else
	        		delegate = new H264Decoder(null, this);
        	}
        }
        
        // The new codec data and size go into the same streamParams map that prepare stored, and
        // the delegate is prepared from it.
        streamParams.put("spropParameterSets", spsStr);
        streamParams.put("videoWidth", videoWidth);
        streamParams.put("videoHeight", videoHeight);
        
        if (codecType != 1)
            streamParams = delegate.prepare(streamParams);
        
        delegate.setDownstream(downstream);
        Logger.info(getClass().getSimpleName(), "receiver : " + downstream);
        

        Logger.info(getClass().getSimpleName(), "############# decoderReset end #############");
	}
}
