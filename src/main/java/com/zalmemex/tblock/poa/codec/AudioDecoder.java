/*
 * Receives encoded audio packets, decodes them on a thread of its own and passes PCM on to the
 * next receiver. prepare picks a codec-specific delegate from encodedAudioType and sets the frame
 * timing. receive splits packets into frames, or lost-frame markers, and queues them. run takes
 * frames off the queue, decodes them through the delegate and forwards the PCM in 320-byte chunks.
 * The required order is prepare, then start, then receive, then stop and release. nextManaged
 * decides whether this object also prepares, starts, stops and releases the next receiver.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.poa.core.PoaConst;
import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.Receiver;
import com.zalmemex.tblock.poa.core.ReceiverQueue;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.core.Statistics;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.util.Map;

/**
 * PCM(AMR) -> PCM(Media Codec Decoded) " java에서 지원하지 않는 codec의 decoding이 필요한 경우는 overriding
 * 해주어야 한다.(mp3, AAC, HE-AAC etc.)
 */
public class AudioDecoder extends Receiver implements Runnable {
	Receiver nextReceiver = null;
	Thread decoderThread = null;
	int encodedAudioType;
	/**
	 * Subclasses keep their native decoder handle here; 0 means none.
	 */
	protected int decoderHandle = 0;
	/**
	 * volatile because pause and resume are called from other threads while run reads it on the
	 * decoder thread.
	 */
	protected volatile boolean paused = false;
	/**
	 * Packet duration in ms. 0 means each packet is queued whole instead of being split into
	 * frames.
	 */
	private int ptime = 0;
	private boolean nextManaged = false; // 다음 리시버의 선언/해제를 개별적으로 진행한다
	private AudioDecoder decoderDelegate;
	/**
	 * ptime divided by this gives the number of frames per packet.
	 */
	int frameDuration = 20;
	/**
	 * Bytes per frame. It stays -1 until a codec sets it in prepare.
	 */
	int frameSize = -1;
	byte [] frameBuffer = null;
	public long lastTimestamp;
	/**
	 * Holds decoded PCM that has not been forwarded yet. One decode result plus up to 319 leftover
	 * bytes must fit, or the arraycopy in run throws.
	 */
	byte[] pcmBuffer = new byte[40960];
	/**
	 * Number of valid bytes at the start of pcmBuffer.
	 */
	int bufferedBytes = 0;

	/**
	 * The delegates created in prepare use this constructor, so they have no controller and no
	 * next receiver.
	 */
	AudioDecoder() {
		return;
	}

	public AudioDecoder(Receiver nextReceiver, Controller controller, boolean nextManaged) {
		super(controller);
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()+":: AudioDecoder "); //$NON-NLS-2$
		this.nextReceiver = nextReceiver;
		this.nextManaged = nextManaged;
	}

	public void setNextReceiver(Receiver nextReceiver2) {
		this.nextReceiver = nextReceiver2;
	}

	/**
	 * The base returns null, and run treats null as no output.
	 */
	public byte[] decodeFrame(MediaFrame data) {
		return null;
	}

	public Map prepare(Map props) {
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(),"prepare "); //$NON-NLS-1$
      	
		ptime = 0;
		
		encodedAudioType = (Integer)props.get("encodedAudioType");
		Logger.debug(getClass().getSimpleName(),"[AudioDecoder] encodedAudioType : " + encodedAudioType);
		
		
		// Type 1 picks AAC, 2 CFMP3Dec, 3 AMR with 32-byte frames, 4 ILBC, 5 Speex with 20-byte
		// frames, and 6 G711 with 40-byte, 5 ms frames.
		if (encodedAudioType ==  1) {	
			decoderDelegate = new AACDecoder();
			frameDuration = 20;
		} else if (encodedAudioType == 3) {	
			frameDuration = 20;
			frameSize = 32; 
			frameBuffer = new byte[frameSize];
			decoderDelegate = new AMRDecoder();
			if (props.get("ptime") != null)
				ptime = (Integer)props.get("ptime");
			// AMR defaults to 20 ms, so 20 / 20 gives one frame per packet.
			if (ptime == 0) {
				ptime = 20;				
			}
		} else if (encodedAudioType == 4) {
			frameDuration = 20;
			decoderDelegate = new ILBCDecoder();
		} else if (encodedAudioType == 5) {
			frameDuration = 20;
			frameSize = 20;
			frameBuffer = new byte[frameSize];
			decoderDelegate = new SpeexDecoder();
			if (props.get("ptime") != null)
				ptime = (Integer)props.get("ptime");
			// With echo messaging, Speex packets are queued whole.
			if (controller.enableEchoMessaging) {
				ptime = 0;
			} else {
				if (ptime == 0) {
					ptime = 20;				
				}
			}
		} else if (encodedAudioType == 6) {
			frameDuration = 5;
			frameSize = 40;
			frameBuffer = new byte[frameSize];
			decoderDelegate = new G711Decoder();
			if (props.get("ptime") != null)
				ptime = (Integer)props.get("ptime");
			ptime = 0;
		} else if (encodedAudioType == 2) {
			decoderDelegate = new CFMP3Dec();
			// Types 2 and 6 end with ptime 0, so their packets are always queued whole.
			ptime = 0;
		}
		// The delegate gets the same props. For AAC and AMR, this is where the native library is
		// loaded and the handle is created.
		decoderDelegate.prepare(props);
		
		
		// A new queue is made on every prepare, so start, which clears it, needs prepare to have
		// run first.
		queue = new ReceiverQueue();
		
		if (!nextManaged && nextReceiver != null)
			nextReceiver.prepare(props);
		if(Logger.isDebugEnabled())Logger.debug(getClass().getSimpleName(), "prepare :encodedAudioType="+encodedAudioType+": ptime="+ptime);
		return null;
	}
	
	

	public void receive(byte[] data, int offset, int length, long timeStamp, int dataType, Object context) {

		if (Statistics.enabled) statistics.updateStatistics(1204, queue.size());

		int trackId = 1;
		// An Integer context gives the track id, which is passed only to PlayerController
		// listeners.
		if (context != null && context instanceof Integer)
			trackId = (Integer) context;

		// data type 779 marks a lost frame
		if (ptime != 0) {
			// 정책규칙 : length만큼 매 fragment로 나누기
			int fragNum = ptime / frameDuration;
			// The packet is checked against fragNum frames. Example: AMR with ptime 40 gives 2
			// frames, so 64 bytes are expected after offset. The check uses the array's tail, not
			// length. Each frame's timestamp is timeStamp + i * 160.
			if (frameSize * fragNum != (data.length - offset)) { //패킷손실
				for (int i = 0; i < fragNum; i ++) { 
					if (offset < 0 || offset + 2 > data.length) {
						break;
					}
					// On a size mismatch the packet is read frame by frame. A frame that starts
					// with two zero bytes becomes a 2-byte lost-frame marker (type 779, no data).
					// Example: 34 bytes starting 0,0 give a marker and then one 32-byte frame.
					if (data[offset] == 0 && data[offset + 1] == 0) {
						MediaFrame dtmp = new MediaFrame(null, 0,  2, 779, timeStamp + i * 160, null);
						queue.push(dtmp);
						offset += 2;
					} else {
						// If too few bytes are left for a full frame, the rest of the packet is
						// dropped.
						if (frameSize <= 0 || offset + frameSize > data.length) {
							break;
						}
						// The listener sees each frame before it is queued.
						if (controller.getOnTrackDataReceivedListener() != null) {
							if (controller instanceof PlayerController) {
								controller.getOnTrackDataReceivedListener().onTrackDataReceived(1, data, offset, frameSize, timeStamp + i * 160, trackId);
							} else {
								controller.getOnTrackDataReceivedListener().onTrackDataReceived(1, data, offset, frameSize, timeStamp + i * 160);
							}
						}
						MediaFrame dtmp = new MediaFrame(data, offset,  frameSize, dataType, timeStamp + i * 160, null);
						queue.push(dtmp);
						offset += frameSize;
					}
				}
			} else {
				// When the size matches, frame i starts at offset + i * frameSize.
				for (int i = 0; i < fragNum; i ++) {
					if (controller.getOnTrackDataReceivedListener() != null) {
						if (controller instanceof PlayerController) {
							controller.getOnTrackDataReceivedListener().onTrackDataReceived(1, data, offset + frameSize * i, frameSize, timeStamp + i * 160, trackId);
						} else {
							controller.getOnTrackDataReceivedListener().onTrackDataReceived(1, data, offset + frameSize * i, frameSize, timeStamp + i * 160);
						}
					}
					MediaFrame dtmp = new MediaFrame(data, offset + frameSize * i,  frameSize, dataType, timeStamp + i * 160, null);
					queue.push(dtmp);
				}
			}
		} else {
			// For a VAD source codec with a fixed frame size, a packet of the wrong size becomes a
			// single lost-frame marker of frameBuffer.length.
			if (controller.isVadEnabledSource() && frameBuffer != null && frameSize != (data.length - offset)) { //패킷손실....
				MediaFrame dtmp = new MediaFrame(null, 0, frameBuffer.length, 779, timeStamp, null);
				queue.push(dtmp);
			} else {
				if (controller.getOnTrackDataReceivedListener() != null) {
					if (controller instanceof PlayerController) {
						controller.getOnTrackDataReceivedListener().onTrackDataReceived(1, data, offset, length, timeStamp, trackId);
					} else {
						controller.getOnTrackDataReceivedListener().onTrackDataReceived(1, data, offset, length, timeStamp);
					}
				}
				MediaFrame dtmp = new MediaFrame(data, offset, length, dataType, timeStamp, null);
				queue.push(dtmp);
			}
		}
	}
	
	/**
	 * The delegate's release frees its native handle. Because both references are cleared, prepare
	 * must run again before reuse.
	 */
	public void release() {
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()+":: release"); //$NON-NLS-2$
		if (nextReceiver != null && !nextManaged)
			nextReceiver.release();
		if (decoderDelegate != null) {
			decoderDelegate.release();
		}
		
		nextReceiver = null;
		decoderDelegate = null;
	}

	@Override
	public void run() {
		if (Logger.isDebugEnabled()) Logger.debug("AudioDecoder", "AudioDecoder :: run ");
		if (controller != null) notifyReceiverStarted(getClass().getName());
		try {
			// The loop ends when the thread is interrupted, when take returns null, when there is
			// no delegate, or when an exception is thrown.
			while (!Thread.currentThread().isInterrupted()) {
				MediaFrame data = null;
				data = queue.take();
				if (data != null) {
					long enqueTime = 0;
					if (Statistics.enabled) enqueTime = System.currentTimeMillis();
					byte[] ret = null;
					{
					
						// This is updated for every frame, markers included.
						lastTimestamp = data.timeStamp;

						if (data.dataType == PoaConst.QUEUE_ELEMENT_TYPE_VAD_DATA) { // 패킷이 존재하지 않은 경우 decoderDelegate.decodeFrame(data) 아닌 data로 다음 단계 전송.
							if (paused == false && nextReceiver != null) {
								nextReceiver.receive(null, 0, data.length, data.timeStamp, data.dataType, null);
							}
						} else {
							if (decoderDelegate != null) {
								ret = decoderDelegate.decodeFrame(data);
							} else {
								// Without a delegate, the thread interrupts itself so the loop
								// ends.
								Thread.currentThread().interrupt();
							}
							
							if (ret != null && ret.length > 0) {
								// While paused, decoded PCM is thrown away and never buffered.
								if (paused == false) {
									
									System.arraycopy(ret, 0, pcmBuffer, bufferedBytes, ret.length);
									bufferedBytes += ret.length;
									
									// decoded PCM is passed on in fixed chunks of 320 bytes; the remainder stays buffered
									int readLength = 320;
									// Example: 500 buffered bytes give one chunk and leave 180.
									// Each chunk carries the source frame's timestamp and type.
									int iter = bufferedBytes / readLength;
									
									for (int i = 0; i < iter; i ++) {
										byte[] tmpData = new byte[readLength];
										System.arraycopy(pcmBuffer, i * readLength, tmpData, 0, readLength);
										if (nextReceiver != null) {
											nextReceiver.receive(tmpData, 0, readLength, data.timeStamp, data.dataType, null);
										}
										
										if (Statistics.enabled) {
											long diff = System.currentTimeMillis() - enqueTime;
											statistics.updateStatistics(1202, (int)diff); 
										}	
									}
									int leftData = bufferedBytes - iter * readLength;
									if (leftData > 0) {
										// The leftover bytes, always fewer than 320, move to the
										// front. System.arraycopy handles the overlapping copy
										// correctly.
										System.arraycopy(pcmBuffer, iter * readLength, pcmBuffer, 0, leftData);
									}
									bufferedBytes = leftData;
								}
							}
						}
					}
				} else {
					Thread.currentThread().interrupt();
				}
				
			}
		} catch (Exception e) {
			if (Logger.isErrorEnabled()) {
				Logger.error(getClass().getSimpleName(), getClass().getSimpleName()+":: interrupted??? :"+e.getMessage(), e); //$NON-NLS-2$
			}

			// An InterruptedException ends the thread quietly. Any other exception is reported to
			// the controller as E0023. Either way, the stopped notice follows.
			if (e instanceof InterruptedException) {

			} else {
				try {
					if (controller != null) controller.onError(new CodecException(new ErrorObject("E0023", "Audio Decoder thread died"), e));
				} catch (Exception ie) {
					if (Logger.isErrorEnabled()) Logger.error(getClass().getSimpleName(), Thread.currentThread().getName()+" : "+getClass().getSimpleName()+":: "+ie.getMessage(), ie);
				}
			}
		}
		if (controller != null) notifyReceiverStopped(getClass().getName());

		if (Logger.isDebugEnabled()) Logger.debug("AudioDecoder", "AudioDecoder :: run end");
	}

	public void start() {
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()+":: start"); //$NON-NLS-1$
		// Frames queued before start are dropped. Each start creates a new thread named after the
		// subclass.
		queue.clear();
		if (!nextManaged && nextReceiver != null)
			nextReceiver.start();
		decoderThread = new Thread(AudioDecoder.this, getClass().getSimpleName() + "_Thread");
		decoderThread.start();
	}

	public void stop() {
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()+":: stop"); //$NON-NLS-1$
		if (decoderThread != null) {
			if (decoderThread.isAlive()) {
				// Joining ensures no decoding is still running once stop returns.
				decoderThread.interrupt();
				try {
					decoderThread.join();
				} catch (InterruptedException e) {
					if (Logger.isWarnEnabled()) {
						e.printStackTrace();
					}
				}

				if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "interrupt called :" + decoderThread.isInterrupted() + " : " + decoderThread.getState());
			}
		}
		if (queue != null)
			queue.clear();
		// The delegate is an AudioDecoder too. For it this method finds no thread to stop.
		if (decoderDelegate != null)
			decoderDelegate.stop();
		if (nextReceiver != null && !nextManaged)
			nextReceiver.stop();

		// Partial PCM is dropped, so a restart does not begin with stale audio.
		bufferedBytes = 0;
		decoderThread = null;
	}
	
	public void resume() {
		paused = false;
	}
	
	public void pause() {
		paused = true;
	}
	
	

	public int getFrameDuration() {
		return frameDuration;
	}
};
