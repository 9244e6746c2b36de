/*
 * Records microphone audio as AMR, or camera video as H.264 in MP4, through Android's
 * MediaRecorder into a temporary file. A worker thread reads that same growing file every 100 ms
 * and forwards parsed frames to peerReceiver, with type 775 for audio and 776 for video. prepare
 * configures the recorder and codecs from a parameter map. start launches the worker and then the
 * recorder, and stop joins the worker before stopping the recorder. The worker skips the container
 * header on its first read, then consumes only complete frames and rewinds the channel over any
 * partial tail.
 */
package com.zalmemex.tblock.poa.core;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.codec.AMRDecoder;
import com.zalmemex.tblock.poa.codec.AudioDecoder;
import com.zalmemex.tblock.poa.codec.AudioEncoder;
import com.zalmemex.tblock.poa.codec.EncodedOutput;
import com.zalmemex.tblock.poa.codec.SpeexEncoder;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.tools.TFT;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 음성/화상을 녹화하면서 녹화 파일을 읽어서 데이터를 내보내는 일을 한다.
 *
 */
public class ProxyMediaRecorder extends Receiver implements Runnable {
	/**
	 * Set by the constructor, so getInstance returns the most recently constructed recorder, or
	 * null before any.
	 */
	static ProxyMediaRecorder instance = null;
	
	private MediaRecorder mediaRecorder;
	private Camera camera;
	private String outputPath;
	private int videoWidth;
	private int videoHeight;
	
	/**
	 * Size of the read buffer, 2 MiB; each poll reads at most this many bytes from the recording
	 * file.
	 */
	private final int bufferCapacity = 2 * 1024 * 1024;
	/**
	 * Number of bytes skipped at the start of the audio-only file on the first successful read,
	 * before AMR frame parsing begins.
	 */
	private final int headerSize = 6;
	/**
	 * Frame sizes in bytes, including the one-byte frame header, indexed by that header byte
	 * shifted right by 3. For example, header 60 gives index 7 and size 32, matching the defaults
	 * below.
	 */
	private final int[] amrModeFrameSizes = new int[] {13, 14, 16, 18, 20, 21, 27, 32};
	private final int maxAudioFrames = 8;
	
	protected Thread workerThread = null;
	/**
	 * Defaults that detectAmrMode replaces with values taken from the first frame header after
	 * start.
	 */
	int frameSize = 32, amrMode = 60;
	boolean amrModeDetected = false;
	/**
	 * Audio timestamps count 8 kHz samples, 160 per frame; video timestamps are in 90 kHz ticks.
	 */
	private long audioTimestamp = 0;
	private long videoTimestamp = 0;
	// 1600: audio only, 1601: video only, 1602: audio/video all
	private int recordMode = 1602;
	
	/**
	 * Set in start; it is the base for the wall-clock time passed with each audio frame and for
	 * video timestamps.
	 */
	long startTime;
	/**
	 * Time of the last video batch; the gap from it to now is spread over the units of the next
	 * batch.
	 */
	long lastProcessTime;
	/**
	 * Owned by the worker thread: opened in run, read each poll, and the channel is closed when
	 * run ends.
	 */
	FileInputStream inputStream = null;
	FileChannel inputChannel = null;
	ByteBuffer readBuffer = null;
	int readCount = 0;
	private TFT voiceDetector;
	
	private AudioDecoder audioDecoder;
	private AudioEncoder audioEncoder;
	
	private boolean localOnly = false;
	
	public ProxyMediaRecorder(Receiver peerReceiver, Controller controller, boolean localOnly) {
		super(controller);
		if(Logger.isDebugEnabled())Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName()+":: ProxyMediaRecorder()");
		this.peerReceiver = peerReceiver;
		
		this.localOnly = localOnly;
		
		ProxyMediaRecorder.instance = this;
	}
	
	/**
	 * Returns the offset just past the last complete frame whose header equals amrMode, stopping
	 * at the first other header or at a frame cut by the buffer limit. With frameSize 32, limit 70
	 * and offset 0, frames end at 32 and 64, and the header at 64 has only 6 bytes after it, so 64
	 * is returned. An empty buffer, or a mismatch on the first byte, returns 0.
	 */
	private int parseAmrFrames(ByteBuffer readBuf, int offset) {
		int sizeFound = 0;
		readBuf.position(offset);
		
		while(readBuf.remaining() > 0) {
			byte mode = readBuf.get();
			sizeFound++;
			detectAmrMode(mode);
			// After start, detectAmrMode has just copied the first byte into amrMode, so that
			// first frame matches.
			if(mode == amrMode && readBuf.position()-1+frameSize <= readBuf.limit()) {
				sizeFound = readBuf.position()+frameSize-1;
				readBuf.position(readBuf.position()+frameSize-1);
			} else {
				// Removes the count of the rejected header byte so the result stays at the end of
				// the last whole frame.
				sizeFound--;
				break;
			}
		}
		
		return sizeFound;
	}
	
	/**
	 * Latches the mode once per start; later calls do nothing. A header whose index is 8 or more
	 * raises PoaException E0023, which ends the worker thread through run's catch.
	 */
	private void detectAmrMode(byte mode) {
		if(!amrModeDetected) {
			this.amrMode = mode;
			int amrIndex = (mode>>3);
			if(amrIndex >= amrModeFrameSizes.length) {
				throw new PoaException(new ErrorObject("E0023", "Unsupported AMR Mode :"+mode));
			}
			this.frameSize = amrModeFrameSizes[(mode>>3)];
			amrModeDetected = true;
		}
	}
	
	// for AMR 
	private void sendAudioFrames(ByteBuffer readBuf, int startOffset, int endOffset) {
		readBuf.position(startOffset);
		while(startOffset < endOffset) {
			byte[] frame = new byte[this.frameSize];
			readBuf.get(frame);
			
			audioTimestamp += 160;
			
			if(controller.isAudioEnabled()) {
				if(controller.audioEncodingType!=3) {
					byte[] pcmBytes = this.audioDecoder.decodeFrame(new MediaFrame(frame, 0, frame.length, -1, -1, null));
					
					if(VadFilter.shouldTransmit(pcmBytes, controller, voiceDetector)==true) {
						if(controller.enableAudioEchoCancellation &&
								controller.getEchoCanceller()!=null) {
							pcmBytes = controller.getEchoCanceller().processFrame(pcmBytes);
						}
						
						EncodedOutput encoded = this.audioEncoder.encode2(pcmBytes);
						
						this.peerReceiver.receive(encoded.data, 0, encoded.length, audioTimestamp, 775, startTime+(audioTimestamp/8));
					} else {
						// This is the two-byte field silenceFrame, not the frame-sized array
						// declared in the branch below.
						this.peerReceiver.receive(silenceFrame, 0, silenceFrame.length, audioTimestamp, 775, startTime+(audioTimestamp/8));
					}
				} else {
					this.peerReceiver.receive(frame, 0, frame.length, audioTimestamp, 775, startTime+(audioTimestamp/8));
				}
			} else {
				// With audio disabled, only an announcer with announce type 1600 still gets
				// frames, zero-filled to frameSize, so the audio timeline keeps advancing.
				if(controller.isAnnouncer() && controller.announceAVType == 1600) {
					byte[] silenceFrame = new byte[this.frameSize];
					this.peerReceiver.receive(silenceFrame, 0, silenceFrame.length, audioTimestamp, 775, startTime+(audioTimestamp/8));
				}
			}
			
			startOffset += this.frameSize;
		}
	}
	
	byte[] silenceFrame = new byte[2];
	
	/**
	 * Reset by start; the first video frame sets videoStartOffset, which ends up 0.
	 */
	boolean videoStarted = false;
	long videoStartOffset = 0;
	
	private void sendVideoFrame(ByteBuffer readBuffer, int startOffset, int endOffset, long videoTimestamp) {
		if(!videoStarted) {
			videoStarted = true;
			videoStartOffset = System.currentTimeMillis() - startTime;
			videoStartOffset = 0L;
		}
		
		byte[] frame = new byte[endOffset-startOffset];
		readBuffer.position(startOffset);
		readBuffer.get(frame);
		
		// Because videoStartOffset is 0, the last argument equals the current time in
		// milliseconds.
		this.peerReceiver.receive(frame, 0, frame.length, videoTimestamp, 776, System.currentTimeMillis()-videoStartOffset);
	}
	
	/**
	 * True only when localOnly is false and either announceAVType is 1600 or recordMode is not
	 * 1600. With localOnly set, peerReceiver's lifecycle is never driven from here.
	 */
	private boolean shouldDelegate() {
		return (controller.announceAVType == 1600 && !this.localOnly) ||
				(recordMode != 1600 && !this.localOnly) 
				;
	}
	
	/**
	 * Deletes at most 50 files matched by TempFileFilter per call. Every exception is swallowed,
	 * including the NullPointerException raised when dir.list returns null for a missing or
	 * unreadable directory.
	 */
	private void deleteTempFiles() {
		try {
			int maxFileCount = 50;
			File dir = new File(PoaConst.FILE_SAVE_PATH);
			String[] files = dir.list(new TempFileFilter(this));
			if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "deleteTempFile : len="+files.length);
			int count = files.length;
			if(count>maxFileCount) {
				count = maxFileCount;
			}
			for(int i=0; i<count; i++) {
				if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "deleteTempFile :" + files[i]);
				File file = new File(PoaConst.FILE_SAVE_PATH+"/"+files[i]);
				file.delete();
			}
		} catch(Exception e) {
			;
		}
	}
	
	/**
	 * Parses from offset 0 and sends every whole frame; the returned end offset tells run how many
	 * of the read bytes were consumed.
	 */
	private int parseAndSendAudio() {
		int acceptedFrameSize = 0;
		int parsePosition = 0;
		acceptedFrameSize = parseAmrFrames(readBuffer, parsePosition);
		if(acceptedFrameSize >= 0) {
			sendAudioFrames(readBuffer, parsePosition, acceptedFrameSize);
		}
		return acceptedFrameSize;
	}
	
	/**
	 * Reads length-prefixed NAL units, each a 4-byte big-endian length followed by that many
	 * bytes, and collects the ranges that lie fully inside the buffer. Returns the end offset of
	 * the last complete unit, or 0 when none fits, so run re-reads from there.
	 */
	private int parseAndSendVideo() {
		int headLen = 0;
		int chunkLen = 0;
		
		readBuffer.position(0);
		List<OffsetRange> nalRanges = new ArrayList<OffsetRange>();

		// A length field with exactly 4 bytes left is not read on this pass; it is read again on
		// the next one.
		while(readBuffer.remaining() > 4) {
			int nalUnitLen = readBuffer.getInt();
			if(nalUnitLen <= readBuffer.remaining()) {
				headLen = readBuffer.position();
				chunkLen = headLen + nalUnitLen;
				nalRanges.add(new OffsetRange(this, headLen, headLen+nalUnitLen));
			} else {
				break;
			}
			readBuffer.position(headLen + nalUnitLen);
		}
		
		if(nalRanges.size() > 0) {
			long now = System.currentTimeMillis();
			// Elapsed milliseconds are divided by the unit count before scaling to 90 kHz, so
			// truncation comes first: 200 ms over 4 units gives 50*90=4500, and 100 ms over 3
			// gives 33*90=2970.
			int timeGap = 	(int)(now - lastProcessTime) / nalRanges.size() * 90;

			// The batch starts at the time of the previous batch. With lastProcessTime-startTime
			// of 1000 ms and a gap of 4500, four units get 94500, 99000, 103500 and 108000.
			videoTimestamp = (lastProcessTime - startTime) * 90;
			
			if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "processVideoData : tsGap="+timeGap+" , timeGap="+(now-lastProcessTime)+" ,size="+nalRanges.size());
			
			lastProcessTime = System.currentTimeMillis();
			for(Iterator<OffsetRange> it = nalRanges.iterator(); it.hasNext(); ) {
				videoTimestamp += timeGap;
				OffsetRange or = it.next();
				sendVideoFrame(readBuffer, or.low, or.high, videoTimestamp);
			}
		}

		return chunkLen;
	}
	
	/**
	 * Looks up the SPS/PPS string for the configured resolution; a null result makes prepare fail
	 * with E0001.
	 */
	private String buildVideoConfig() {
		String videoConfig = Util.getSpsPpsStr(this.videoWidth, this.videoHeight);
		if(videoConfig == null) {
			throw new PoaException(new ErrorObject("E0001", "unsupported video resolution. "+this.videoWidth+"x"+this.videoHeight));
		}
		
		return videoConfig;
	}
	
	public static ProxyMediaRecorder getInstance() {
		return instance;
	}
	
	/**
	 * Must run before start. Clears old temp files, reads recordMode and an optional size that
	 * falls back to the controller's, and configures and prepares MediaRecorder for the mode. It
	 * then prepares peerReceiver with the same map and creates the AMR decoder and Speex encoder
	 * when audio is re-encoded. Mode 1602 is rejected with E0001. Returns null.
	 */
	@Override
	public Map prepare(Map param) {
		deleteTempFiles();
		
		// Unboxing throws if the map has no recordMode entry.
		recordMode = (Integer)param.get("recordMode");
		if(param.get("videoWidth") != null) {
			this.videoWidth = (Integer)param.get("videoWidth");
		}
		if(param.get("videoHeight") != null) {
			this.videoHeight = (Integer)param.get("videoHeight");
		}
		
		if(this.videoWidth == 0) {
			this.videoWidth = controller.getVideoWidth();
		}
		if(this.videoHeight == 0) {
			this.videoHeight = controller.getVideoHeight();
		}
		Logger.debug(this.getClass().getSimpleName(), "proxyMediaRecorder prepare videoWidth : " + videoWidth+ " videoHeight : " + videoHeight + " controller.getSendFps() : " + controller.getSendFps());
		mediaRecorder = new MediaRecorder();

		Date now = new Date();

		// The file name carries the time to the second; the audio-only branch replaces the .mp4
		// extension with .amr.
		outputPath = PoaConst.FILE_SAVE_PATH+"/"+"initialt-sos-temp-" + new SimpleDateFormat("yyyyMMddHHmmss").format(now) + ".mp4";
		
		if(recordMode == 1602) {
			throw new PoaException(new ErrorObject("E0001", "ProxyRecorder does not support AUDIO_VIDEO_ALL mode."));
		} else if (recordMode != 1600) {
			this.camera = (Camera)param.get("camera");
			SurfaceHolder previewSurfaceHolder = (SurfaceHolder)param.get("previewSurfaceHolder");
			
			if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName()+":: previewSurfaceHolder="+previewSurfaceHolder);
			
			// The camera is unlocked so MediaRecorder can take it over.
			if (this.camera != null) {
				this.camera.unlock();
				mediaRecorder.setCamera(this.camera);
			}
			
			// MediaRecorder requires sources before setOutputFormat, and encoders and size after
			// it, so this call order must be kept.
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);			
			if(recordMode != 1601) {
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			}
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			if(recordMode != 1601) {
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
			mediaRecorder.setVideoEncodingBitRate(controller.getVideoBitrate());
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mediaRecorder.setVideoSize(this.videoWidth, this.videoHeight);
			// Frame rate is clamped to at least 1, and fractional rates are truncated.
			mediaRecorder.setVideoFrameRate(controller.getSendFps()<1 ? 1 : (int)controller.getSendFps());
			// Video modes need previewSurfaceHolder in the map, or this line throws.
			mediaRecorder.setPreviewDisplay(previewSurfaceHolder.getSurface());

			// Stored in the map before peerReceiver.prepare receives it.
			param.put("videoDecoderConfiguration", buildVideoConfig());
		} else if(recordMode == 1600) {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// Raw AMR-NB output, so the file begins with the header that run skips.
			this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			outputPath = PoaConst.FILE_SAVE_PATH+"/"+"initialt-sos-temp-" + new SimpleDateFormat("yyyyMMddHHmmss").format(now) + ".amr";
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);	
		}
		
		if(recordMode != 1601) {
			if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName()+" : prepare : initialize vad");
			voiceDetector = new TFT(6);
			voiceDetector.prepare(null);
		}
		
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "pathForAppFiles is "+outputPath);
		
		mediaRecorder.setOutputFile(outputPath);
		try {
			mediaRecorder.prepare();
		} catch (IOException e) {
			if(Logger.isErrorEnabled()) Logger.error(this.getClass().getSimpleName(), e.getMessage(), e);
			throw new PoaException(new ErrorObject("E0001", "ioException occured in mediaRecorder.prepare."), e);
		}
		
		// The peer is prepared only after the local recorder prepared without error.
		if(shouldDelegate()) {
			this.peerReceiver.prepare(param);
		}
		
		if(recordMode != 1601) {
			if(controller.audioEncodingType!=3) {
				Map codecParam = new HashMap();
				codecParam.put("audioSampleRate", 8000);
				codecParam.put("channelConfig", 4);
				codecParam.put("encodedAudioType", 3);
				
				audioDecoder = new AMRDecoder();
				audioDecoder.prepare(codecParam);
				
				audioEncoder = new SpeexEncoder(localOnly);
				audioEncoder.prepare(codecParam);
			}
		}
		
		return null;
	}

	/**
	 * Data flows out of this receiver only; incoming data is ignored.
	 */
	@Override
	public void receive(byte[] data, int offset, int length, long timestamp,
			int type, Object info) {
		;
	}
	
	/**
	 * Releases the peer, codecs, voice detector and recorder. The recorder reference is cleared,
	 * so a later release or stop skips it.
	 */
	@Override
	public void release() {
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName()+":: release");
		if(shouldDelegate()) {
			this.peerReceiver.release();
		}
		
		if(recordMode != 1601) {
			if(controller.audioEncodingType!=3) {
				if(audioDecoder != null) {
					audioDecoder.release();
				}
				if(audioEncoder != null) {
					audioEncoder.release();
				}
			}
		}
		
		if(voiceDetector != null) {
			voiceDetector.release();
		}
		
		if(mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}
	
	/**
	 * Polls outputPath every 100 ms until interrupted. An interrupt during sleep arrives as
	 * InterruptedException and ends the loop through the catch, as does any other exception. The
	 * channel is then closed and the receiver reports itself stopped.
	 */
	@Override
	public void run() {
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName()+" :: run ");
		notifyReceiverStarted(this.getClass().getName());
		
		boolean firstRead = true;	
		
		try {
			inputStream = new FileInputStream(this.outputPath);
			inputChannel = inputStream.getChannel();
			readBuffer = ByteBuffer.allocate(bufferCapacity);
			// This local start time shadows the field; it measures how long the recording file
			// takes to yield its first bytes.
			long startTime = System.currentTimeMillis();
			long endTime = System.currentTimeMillis();
			
			while(!Thread.currentThread().isInterrupted()) {
				Thread.currentThread().sleep(100);
				readBuffer.clear();
				if((readCount=inputChannel.read(readBuffer)) > 0) {
					endTime = System.currentTimeMillis();
					// Posted on every successful read while firstRead is still true, including
					// reads retried because the header was incomplete.
					if(firstRead) {
						Message msg = Message.obtain();
						msg.what = 1200;
						Bundle b = new Bundle();
						b.putLong("GAP", (System.currentTimeMillis()-startTime));
						msg.setData(b);
						controller.getUiMessageHandler().sendMessage(msg);
						if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "GAP="+(System.currentTimeMillis()-startTime)+" : readLen="+readCount);
					}
					
					// Both branches leave the buffer readable from 0 to the number of bytes read.
					if(readCount == bufferCapacity) {
						readBuffer.position(0);
					} else {
						readBuffer.flip();
					}
					
					if(recordMode == 1600) {
						if(firstRead) {
							// Too few bytes for the header: rewind and retry from the file start
							// on the next poll.
							if(headerSize > readBuffer.remaining()) {
								// BufferUnderflow 회피
								inputChannel.position(0);
								continue;
							}
							int newPosition = headerSize;
							
							// Skips the header without parsing frames on this pass, so the next
							// read starts at the first frame.
							inputChannel.position(newPosition);
							firstRead = false;
							
						} else {
							int lastBufferEnd = parseAndSendAudio();
							// Rewinds the channel over the unconsumed tail. With 70 bytes read and
							// 64 consumed, it moves back 6 bytes so the partial frame is read
							// whole next time.
							if(lastBufferEnd < readCount) {
								long newPosition = inputChannel.position() - (readCount - lastBufferEnd);
								inputChannel.position(newPosition);
							}
						}
					} else if(recordMode == 1601) {
						if(firstRead) {
							// The first 4 bytes are the size of the first MP4 atom, so headLen is
							// the offset of the second atom.
							int headLen = readBuffer.getInt();
							Logger.debug(this.getClass().getSimpleName(), "ftypLen="+headLen+", remaining()="+readBuffer.remaining());
							// Rewound first so each retry below reads from the file start again.
							inputChannel.position(0);
							if(headLen+8 > readBuffer.remaining()) {
								// BufferUnderflow 회피
								inputChannel.position(0);
								continue;
							}
							readBuffer.position(headLen+4);
							byte[] name = new byte[4];
							for(int i=0; i<4; i++) {
								name[i] = readBuffer.get();
								Logger.debug(this.getClass().getSimpleName(), Util.byteToHex(name[i]));
							}
							
							String headString = new String(name);
							Logger.debug(this.getClass().getSimpleName(), "next atom name="+headString);
							
							// When the second atom is mdat, reading resumes just past its 8-byte
							// size and name, at the first NAL length.
							if(headString.equals("mdat")) {
								inputChannel.position(headLen+8);
								firstRead = false;
								continue;
							} else {
								readBuffer.position(headLen);
								int nextLen = readBuffer.getInt();
								Logger.debug(this.getClass().getSimpleName(), "next atom Len="+nextLen);
								
								readBuffer.position(0);
								// Otherwise the second atom is skipped by its size, then 16 more
								// bytes past its end; the check requires all of that to lie inside
								// the bytes read.
								if(headLen + nextLen + 8 + 8 > readBuffer.remaining()) {
									// BufferUnderflow 회피
									inputChannel.position(0);
									continue;
								}
								
								int newPosition = headLen + nextLen + 8 + 8;
								inputChannel.position(newPosition);
							}
							firstRead = false;
						} else {
							// Same tail rewind as the audio path, using the end of the last
							// complete NAL unit.
							int lastPos = parseAndSendVideo();
							if(lastPos < readCount) {
								long newPosition = inputChannel.position() - (readCount - lastPos);
								inputChannel.position(newPosition);
							}
						}
					}
				}
			}
		} catch(Exception e) {
			if(Logger.isErrorEnabled()) Logger.error(this.getClass().getSimpleName(), this.getClass().getSimpleName()+":: interrupted??? :"+e.getMessage(), e);
		} finally {
			if(inputChannel != null) {
				try { inputChannel.close(); } catch(IOException e) {}
			}
		}
		
		notifyReceiverStopped(this.getClass().getName());
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName()+" :: run end");
	}
	
	/**
	 * Resets timestamps and the AMR and video latches, then starts the worker before
	 * MediaRecorder. startTime and lastProcessTime are set after the thread starts, while the
	 * worker's first step is a 100 ms sleep. prepare must have created mediaRecorder first.
	 */
	@Override
	public void start() {
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName()+":: start : "+Build.MODEL);
		
		audioTimestamp = 0;
		videoTimestamp = 0;
		amrModeDetected = false;
		videoStarted = false;
			
		workerThread = new Thread(this, this.getClass().getSimpleName()+"_Thread");
		workerThread.start();
		
		this.startTime = System.currentTimeMillis();
		this.lastProcessTime = System.currentTimeMillis();
		
		mediaRecorder.start();
		
		if(shouldDelegate()) {
			this.peerReceiver.start();
		}
	}
	
	/**
	 * Interrupts and joins the worker before stopping the recorder, so no read runs while
	 * recording stops. The recorder is released even when its stop throws, and peerReceiver is
	 * stopped in the finally even if earlier steps failed. Errors are logged, not rethrown.
	 */
	@Override
	public void stop() {
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "stop : "+Util.getCallerClassName());
		try {
			if(workerThread!=null && workerThread.isAlive()) {
				workerThread.interrupt();
				workerThread.join();
			}
			if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "stop 2");
			if(mediaRecorder!=null) {
				try {
					mediaRecorder.stop();
				} finally {
					mediaRecorder.release();
					mediaRecorder = null;
				}
			}
			if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "stop 3");
		} catch(Exception e) {
			if(Logger.isErrorEnabled()) Logger.error(this.getClass().getSimpleName(), e.getMessage(), e);
		} finally {
			try {
				if(shouldDelegate()) {
					this.peerReceiver.stop();
				}
			} catch(Exception e1) {
				if(Logger.isErrorEnabled()) Logger.error(this.getClass().getSimpleName(), e1.getMessage(), e1);
			}
		}
		
		if(Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "stop end");
	}
}
