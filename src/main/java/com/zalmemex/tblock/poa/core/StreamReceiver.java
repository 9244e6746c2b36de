/*
 * Runs a background reader thread that turns incoming RTP packets into media units for separate
 * audio and video receivers. Subclasses supply readNext and readStatus, which the thread calls in
 * turn until it is interrupted or the status is -1. processVideo queues packets until one carries
 * the marker bit and then emits one joined frame, rewriting H.264 packets into start-code form,
 * while processAudio trims or splits each packet by payload format and can drop late ones. Both
 * paths rebase timestamps against shift values kept on the controller, and the two pending flags
 * make a backward jump on one track rebase the other as well. prepare resets this shared timing
 * state.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.exception.RtspException;
import com.zalmemex.tblock.poa.rtp.AacLengthCodec;
import com.zalmemex.tblock.poa.rtp.RtpPacket;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class StreamReceiver extends Receiver implements Runnable
{

	/**
	 * Ticks per second of the media clock; processAudio divides it by 1000 to get ticks per
	 * millisecond, so under playSyncMode 1 a value below 1000 makes that divisor zero and throws
	 * ArithmeticException.
	 */
	int			clockRate;

	final int defaultTrackId = 1;
	
	boolean				videoEnabled;
	boolean				audioEnabled;
	boolean				paused;

	protected Thread				thread	= null;

	/**
	 * Sink for audio units; every call in processAudio checks it for null first, so it may be
	 * null.
	 */
	Receiver					audioReceiver;
	/**
	 * Sink for joined video frames; processVideo calls it without a null check, so it must be set
	 * whenever video packets arrive.
	 */
	Receiver					videoReceiver;

	/**
	 * Selects how processAudio handles each payload: 1 splits it by length headers chosen further
	 * by rtpFormat, 2 drops four leading bytes, 3 drops one, and 4, 5 and 6 pass it unchanged; any
	 * other value forwards nothing.
	 */
	protected int payloadFormat;
	protected int bufferSize;

	int						retryDelayMs = 1000;

	/**
	 * When true, run skips the start and stop notifications, and start and release leave the audio
	 * and video receivers alone.
	 */
	protected boolean			suppressNotify;

	protected int				packetIndex;
	protected int			dropCount;
	/**
	 * Video payload layout: 1 strips an eight-byte prefix from every packet, 3 is joined as H.264
	 * with start codes, and any other value copies payloads verbatim.
	 */
	protected int				codecType;
	int			frameCount;


	String			contentBase;
	String			transportMode;
	String			streamName;

	/**
	 * Unshifted timestamps of the last packet on each track, compared with the next packet to
	 * detect a backward jump.
	 */
	long			lastAudioTs;
	long			lastVideoTs;
	/**
	 * Set when a track must rebase on its next packet; a track clears its own flag on a first
	 * rebase, and on a rebase caused by a backward jump sets the other track's flag instead.
	 */
	boolean			audioShiftPending = true;
	boolean			videoShiftPending = true;
	/**
	 * Wall-clock milliseconds paired with audioStartTs as the reference for the late-audio check;
	 * -1 until the first audio packet under playSyncMode 1.
	 */
	long			wallClockStartMs = -1;
	long			lastReportTs = -1;
	/**
	 * Sub-format for payloadFormat 1: 100 uses AacLengthCodec, 110 one-byte length headers, 111
	 * two-byte length headers.
	 */
	int rtpFormat = -1;
	
	public StreamReceiver(Receiver audioReceiver, Receiver videoReceiver, Controller session)
	{
		super(session);
		this.audioReceiver = audioReceiver;
		this.videoReceiver = videoReceiver;
		this.controller = session;
	}

	final int unsetValue = -1;
	final int initialState = 0;
	boolean ready			 = true;
	boolean closed			 = false;

	long startTimestamp					 = unsetValue;

	/**
	 * Millisecond position of the audio reference packet, taken from its shifted timestamp;
	 * unsetValue until that packet arrives.
	 */
	long audioStartTs = unsetValue;
	/**
	 * Audio lagging the wall clock by more than this is discarded under playSyncMode 1; prepare
	 * resets it to 1000.
	 */
	long						maxAllowedLatencyMs		 = 1000;

	/**
	 * Source size supplied through prepare; unsetValue when either key is absent.
	 */
	int forcedVideoWidth 		 = unsetValue;
	int forcedVideoHeight		 = unsetValue;
	
	int defaultBufferMs 		 = 20;

	public abstract void reset();
	/**
	 * readNext performs one read step and readStatus is consulted right after it; a status of -1
	 * ends the run loop.
	 */
	protected abstract int readStatus();
	protected abstract void readNext();
	

	
	/**
	 * Hands errors to the controller and discards anything onError throws, so a failing listener
	 * cannot end the reader thread; does nothing when controller is null.
	 */
	protected void reportError(PoaException e)
	{
		if (controller != null)
		{
			try { controller.onError(e); } catch (Exception e2) { }
		}
	}

	/**
	 * Enables rebasing on a backward timestamp jump; it applies only while the other track is
	 * enabled.
	 */
	boolean allowResync = true;


	/**
	 * Forwards the whole payload to the track-data listener with track value 9 and flag 1,
	 * bypassing joining and timestamp shifting; returns true whether or not a listener is set.
	 */
	protected boolean passThroughData(RtpPacket rtpPacket)
	{
		if(controller.getOnTrackDataReceivedListener() != null){
			controller.getOnTrackDataReceivedListener().onTrackDataReceived(9, rtpPacket.data, rtpPacket.payloadOffset, rtpPacket.payloadLength, rtpPacket.timestamp, 1);
		}
		return true;
	}
	
	/**
	 * Running size estimate for the frame being joined: each packet's payload length, minus what
	 * the copy loop strips, plus start-code room added at the marker packet. The output buffer is
	 * sized from it, but only the bytes actually written are forwarded.
	 */
	int pendingBytes = 0;
	/**
	 * Packets of the current video frame in arrival order, kept until a marker packet arrives and
	 * cleared once the frame is emitted.
	 */
	ArrayList pendingPackets = new ArrayList();

	long lastOutputTs = 0;
	
	/**
	 * Returns 3 for a 00 00 01 prefix, 4 for 00 00 00 01, and 0 otherwise or when fewer than three
	 * bytes are available. A four-byte code fails the three-byte test because its third byte is
	 * zero, so testing the shorter form first does not hide it.
	 */
	private int findStartCodeLength(byte[] p_pBuffer, int p_iOffset, int p_iLength)
	{
		/* check for a three or four byte start code */
		if (p_iLength >= 3)
		{
			if ((0 == p_pBuffer[p_iOffset])
				&& (0 == p_pBuffer[p_iOffset + 1])
				&& (1 == p_pBuffer[p_iOffset + 2]))
				return 3;
			else
				if (p_iLength >= 4)
					if ((0 == p_pBuffer[p_iOffset])
						&& (0 == p_pBuffer[p_iOffset + 1])
						&& (0 == p_pBuffer[p_iOffset + 2])
						&& (1 == p_pBuffer[p_iOffset + 3]))
					{
						return 4;
					}
		}
		return 0;
	}

	/**
	 * Collects video packets until one carries the marker bit, then joins their payloads into one
	 * frame and forwards it with the marker packet's shifted timestamp. Returns true when the
	 * packet was queued or completed a frame, false when it was empty or dropped as type 6.
	 */
	protected boolean processVideo(RtpPacket rtpPacket)
	{
		boolean res = false;

		// Rebases on the first video packet, or when the timestamp drops while audio is enabled.
		// Example: a first packet at 90000 sets the shift to 90000, so it leaves as 0 and a later
		// 93000 leaves as 3000.
		if (videoShiftPending || (audioEnabled && allowResync
				&& lastVideoTs > rtpPacket.timestamp)) {
			controller.setShiftTsValueForVideo(rtpPacket.timestamp);

			if (videoShiftPending == false)
				audioShiftPending = true;
			else
				videoShiftPending = false;
		}

		lastVideoTs = rtpPacket.timestamp;

		rtpPacket.timestamp -= controller.getShiftTsValueForVideo();
		
		// An empty payload is forwarded as a null, zero-length frame without touching the pending
		// packets.
		if (rtpPacket.payloadLength == 0)
		{
			videoReceiver.receive(null, 0, 0,
					rtpPacket.timestamp, 776, null);

		}
		else
		{
			// Decryption runs only while nothing is pending, so only the first packet of each
			// frame goes through decrypt.
			if (pendingPackets.size() == 0) {
				if (controller.getCryptoIV() != null &&
						controller.getEncryptionKey() != null) {
					rtpPacket.data = controller.decrypt(rtpPacket.data, rtpPacket.payloadOffset);
				}
			}
			
			// For codec 3, a packet whose low five bits of the first payload byte equal 6 is not
			// queued or counted, and the method returns false.
			if (codecType == 3 && (rtpPacket.data[rtpPacket.payloadOffset] & 0x1f) == 6)
			{
				/* if codec is h264, remove sei packet */
			}
			else
			{
				pendingPackets.add(rtpPacket);
				
				// The marker bit closes the frame; clearing stopDroppingVideo here lets
				// processAudio tell the controller that no frame is mid-assembly.
				if (rtpPacket.marker==1)
				{
					stopDroppingVideo = false;
					
					pendingBytes+=rtpPacket.payloadLength;
									
					boolean addStartCode = true;
					
					// Start-code room is decided from the marker packet's own type: types 0 to 23
					// and type 28 add four bytes, other types add three.
					if (codecType == 1)
						pendingBytes-=8;
					else if (codecType == 3)
					{
	                    byte rtpPacketType = (byte)(rtpPacket.data[rtpPacket.payloadOffset] & 0x1f);
	
	                    /* if packet type is single packet & start packet */
	                    if (rtpPacketType >= 0 && rtpPacketType < 24)
	                    {
	                    	pendingBytes+=4;
	                    }
	                    else if (rtpPacket.data[rtpPacket.payloadOffset] == 0
	                          && rtpPacket.data[rtpPacket.payloadOffset + 1] == 0
	                          && rtpPacket.data[rtpPacket.payloadOffset + 2] == 0)
	                    {
	                    	addStartCode = false;
	                    }
	                    else if (rtpPacketType == 28)
	                    {
	                    	addStartCode = true;
	                    	pendingBytes+=4;
	                    }
	                    else
	                    {
	                    	addStartCode = true;
	                    	
	                    	/* pending bytes
	                    	 * 2bytes(FUA_INDICATOR&FUA_HEADER) -> 4bytes(StartCode) +1bytes(NALU_HEADER)
	                    	 */
	
	                    	pendingBytes+=4+1-2;
	                    }
					}
					
					Iterator it = pendingPackets.iterator();
					// Sized from pendingBytes; offset counts what is actually written and is the
					// length forwarded below.
					byte[] data =  new byte[pendingBytes];

					int offset = 0;
					
					while (it.hasNext())
					{
						
						RtpPacket packet = (RtpPacket)it.next();

						if (codecType == 1)
						{
							System.arraycopy(packet.data, packet.payloadOffset + 8,
											data, offset, packet.payloadLength - 8);

							offset+=packet.payloadLength-8;
						}
						else if (codecType == 3)
						{
		            		byte rtpPacketType = (byte)(packet.data[packet.payloadOffset] & 0x1f);

		                	// Only the frame's first output gets a start code. A single-type
		                	// packet keeps its own start code if present, otherwise 00 00 00 01 is
		                	// written before it. Example: a one-packet frame of 100 bytes without
		                	// a start code leaves as 104 bytes.
		                	if (offset == 0)
		                	{
		                		if (rtpPacketType >= 0 && rtpPacketType < 24)
		                		{
			                		if (findStartCodeLength(packet.data, packet.payloadOffset, packet.payloadLength)>0)
			                		{
			 	                         System.arraycopy(packet.data, packet.payloadOffset,
			                                              data, offset, packet.payloadLength);
											offset+=packet.payloadLength;
			                		}
			                		else
			                		{
			                			if (addStartCode)
					                	{
						                	data[offset] = 0x00;
					                        data[offset + 1] = 0x00;
					                        data[offset + 2] = 0x00;
					                        data[offset + 3] = 0x01;
					                        offset+=4;
					                	}
					                	System.arraycopy(packet.data, packet.payloadOffset,
						                                   data, offset, packet.payloadLength);
										offset+=packet.payloadLength;
			                		}
		                		}
		                		else if (rtpPacketType == 28)
		                		{
			                		// For type 28 the first two bytes are the fragment indicator
			                		// and header; if a start code follows them, the rest is copied
			                		// as is.
			                		if (findStartCodeLength(packet.data, packet.payloadOffset+2, packet.payloadLength)>0)
			                		{
			                			// skip fua indicator and fua header only
					                	System.arraycopy(packet.data,
					                			packet.payloadOffset + 2,
					                			data,
					                			offset,
					                			packet.payloadLength-2);
					 	                offset+=packet.payloadLength - 2;
			                		}
			                		else
			                		{
					                   if (addStartCode)
					                   {
						                	data[offset] = 0x00;
					                        data[offset + 1] = 0x00;
					                        data[offset + 2] = 0x00;
					                        data[offset + 3] = 0x01;
					                        offset+=4;
					                   }
	

					                   // Rebuilds the NAL header from bits 0x60 of the indicator
					                   // and the low five bits of the header. Example: indicator
					                   // 0x7C and header 0x85 give 0x60 | 0x05 = 0x65.
					                   data[offset] = (byte)((packet.data[packet.payloadOffset] & 0x60) |
					                	         (packet.data[packet.payloadOffset + 1] & 0x1f));
					                   offset++;
					                   
					                   /* Copy all other data in the UDP packet. */
					 	               System.arraycopy(packet.data,
					                			   	   	   packet.payloadOffset + 2,
					                                   	   data,
					                                   	   offset,
					                                   	   packet.payloadLength - 2);
					 	               offset+=packet.payloadLength - 2;
			                		}
		                		}
		                		else
		                		{
                            		Logger.error(this.getClass().getSimpleName(), "not support");
		                		}
		                	}
		                	else
		                	{
		                		// Later packets get no start code: single-type packets drop their
		                		// first byte and type 28 packets drop their two-byte prefix.
		                		if (rtpPacketType >= 0 && rtpPacketType < 24)
		                		{
				 	               System.arraycopy(packet.data, packet.payloadOffset + 1,
			                                        data, offset, packet.payloadLength - 1);
									
									offset+=packet.payloadLength-1;
		                		}
		                		else
		                		{
		                			if (rtpPacketType == 28)
		                			{
			                			// skip fua indicator and fua header only
					                	System.arraycopy(packet.data,
					                			packet.payloadOffset+2,
					                			data,
					                			offset,
					                			packet.payloadLength-2);
					 	                offset+=packet.payloadLength - 2;
		                			}
		                			else
		                			{
                            			Logger.error(this.getClass().getSimpleName(), "not support");
		                			}
		                		}
		                	}
		                	
						}
						else
						{
							System.arraycopy(packet.data, packet.payloadOffset,
									data, offset, packet.payloadLength);
							offset+=packet.payloadLength;
						}
					}
				
					lastOutputTs = rtpPacket.timestamp;
					// The same bytes also go to the track-data listener with track value 2, after
					// the statistics update when statistics are enabled.
					videoReceiver.receive(data, 0, offset,
							rtpPacket.timestamp, 776, null);

					if (Statistics.enabled) 
						statistics.updateStatistics(1201, 0);
					
					if (controller.getOnTrackDataReceivedListener() != null) {
						controller.getOnTrackDataReceivedListener().onTrackDataReceived(
								2,
								data, 0 ,offset,
								rtpPacket.timestamp, 0);
					}
					
					pendingPackets.clear();
					pendingBytes=0;
				}
				else
				{
					// True while a frame is only partly received; processAudio passes it to the
					// controller on every audio packet.
					stopDroppingVideo = true;
					
					pendingBytes+=rtpPacket.payloadLength;
					
					// Subtracts what the copy loop strips from a non-marker packet: eight bytes
					// for codec 1, one for H.264 single types, two for type 28.
					if (codecType == 1)
						pendingBytes-=8;
					else if (codecType == 3)
					{
	                    byte rtpPacketType = (byte)(rtpPacket.data[rtpPacket.payloadOffset] & 0x1f);
	
	                    /* if packet type is single packet & start packet */
	                    if (rtpPacketType >= 0 && rtpPacketType < 24)
		            		pendingBytes-=1;
	                    else if (rtpPacketType == 28)
	                    {
		            		pendingBytes-=2;
	                    }
	                    else
	                    {
	                    	Logger.error(this.getClass().getSimpleName(), "not support");
	                    }
					}
				}
						
				res = true;
			}
		}

		return res;
	}
	
	/**
	 * End of the usable payload: payloadOffset plus payloadLength computed in long so a large sum
	 * cannot wrap, then clamped to 0..data.length; 0 for null data. Example: offset 12 and length
	 * 1000 on a 500-byte array give 500.
	 */
	private int audioPacketEnd(RtpPacket rtpPacket)
	{
		if (rtpPacket.data == null) {
			return 0;
		}
		long end = (long) rtpPacket.payloadOffset + (long) rtpPacket.payloadLength;
		return (int) Math.max(0L, Math.min((long) rtpPacket.data.length, end));
	}

	/**
	 * Handles one audio packet: updates the frame-drop hint, rebases the timestamp, may drop it as
	 * late, decrypts it, then forwards one or more units by payloadFormat. Returns false only when
	 * the packet is dropped as late or its length headers do not fit.
	 */
	protected boolean processAudio(RtpPacket rtpPacket)
	{
		boolean res = false;
		
		if (Statistics.enabled)
		{
			statistics.updateStatistics(1200, rtpPacket.timestamp);
		}
		
		if (stopDroppingVideo) 
		{
			controller.setStopDroppingVideoFrameDueToNetworkLatency(true);
		}
		else
		{
			controller.setStopDroppingVideoFrameDueToNetworkLatency(false);
		}
		
		// Mirrors the video rebasing: the first audio packet sets the audio shift, and a backward
		// jump while video is enabled rebases audio and flags video to rebase.
		if (audioShiftPending || (videoEnabled && allowResync &&
				lastAudioTs > rtpPacket.timestamp))
		{
			controller.setShiftTsValueForAudio(rtpPacket.timestamp);
			
			if (Logger.isDebugEnabled())
			{
				Logger.debug(getClass().getSimpleName(), "shiftValueForAudio=" + controller.getShiftTsValueForAudio());
			}

			if (audioShiftPending == false)
				videoShiftPending = true;
			else
				audioShiftPending = false;
		}
			
		lastAudioTs = rtpPacket.timestamp;

		rtpPacket.timestamp -= controller.getShiftTsValueForAudio();
		
		if (controller.playSyncMode == 1)
		{
			/**
			 * QOS보정이 아닌, 패킷 딜레이를 무시하기 위한 용도
			 * 전달되어 온 audio packet의 timestamp값이 일정지연 이상 지연되었을 때,
			 * 어차피 timing에 의해 오디오는 비디오와 각자 재생되므로 일부 프레임만 drop하면 처리된다.
			 */
			if(audioStartTs == unsetValue || videoShiftPending == true)
			{
				/* video or audio 먼저 들어온게 기준이 되어야 하는데 timing 이 맞추어 지기 전에는 audio가 계속 초기화 된다!!*/
				audioStartTs = (rtpPacket.timestamp / (clockRate / 1000));
				// While audioStartTs is unset or video still awaits a rebase, each packet resets
				// the reference to its shifted time in milliseconds and the current wall clock.
				wallClockStartMs = System.currentTimeMillis();
			}
			else
			{
				// Drops the packet when more wall time, less the allowed latency, has passed than
				// the audio has advanced. Example: clockRate 48000 gives 48 ticks per ms; 3000 ms
				// after the reference with 1000 ms allowed, passedTime is 2000, so a packet 48000
				// ticks past the reference (1000 ms) is dropped.
				long passedTime = (System.currentTimeMillis() - wallClockStartMs) - maxAllowedLatencyMs;
				long recvTimeStampMs = rtpPacket.timestamp / (clockRate / 1000) - audioStartTs;
				
				if(passedTime > recvTimeStampMs)
				{
					if (Logger.isDebugEnabled())
					{
						Logger.debug(this.getClass().getSimpleName(), "rtppacket discarded due to time out: " +
								"passed time msec=" + (System.currentTimeMillis() - wallClockStartMs) + ": " +
								"startTimeOfAudioBasedOnTS=" + audioStartTs + ": " +
								"recv packet time msec=" + (rtpPacket.timestamp / (clockRate / 1000)) + ": " + 
								"maxAllowedLatencyMSec=" + maxAllowedLatencyMs);
					}
					return res;
				}
			}
		}
		
		// Unlike video, every audio packet is decrypted when both an IV and a key are set.
		if (controller.getCryptoIV() != null &&
				controller.getEncryptionKey() != null) {
			rtpPacket.data = controller.decrypt(rtpPacket.data, rtpPacket.payloadOffset);
		}
		
		if (payloadFormat == 1) {

			if (rtpFormat == 100) {
				// Format 100 leaves parsing to AacLengthCodec and forwards the buffer, offset and
				// length it reports.
				AacLengthCodec aac = new AacLengthCodec(
						rtpPacket.data, rtpPacket.payloadOffset);
				aac.readLength();
				
            	if (audioReceiver != null)
            	{
            		audioReceiver.receive(aac.buffer, aac.end, aac.length,
                			rtpPacket.timestamp, 775, true);
            	}
			}
			else if (rtpFormat == 110) {
				// Format 110: the first two bytes give the header section length in bits, then one
				// header byte per unit with the unit size in its top six bits, and the units
				// follow the headers back to back. Example: 00 08 means one header byte, and a
				// header of 0x40 gives 64 >>> 2 = 16 bytes.
				int end = audioPacketEnd(rtpPacket);
				int start = rtpPacket.payloadOffset;
				// Fewer than two bytes, or headers that overrun the payload, drop the whole
				// packet.
				if (end < start + 2) {
					return res;
				}

				int size = ((rtpPacket.data[start] & 255) << 8 |
						(rtpPacket.data[start + 1] & 255)) / 8;

				if (size > end - (start + 2)) {
					return res;
				}

				int cursor = start + 2 + size;

				for (int i = 0; i < size; i++) {
					int value = rtpPacket.data[start + 2 + i] & 255;

					value = value >>> 2;

					// A unit overrunning the payload stops the loop; units already forwarded stay
					// forwarded.
					if (value > end - cursor) {
						break;
					}

					if (audioReceiver != null)
					audioReceiver.receive(
							rtpPacket.data, cursor, value,
                			rtpPacket.timestamp, 775, true);

					cursor = cursor + value;
				}
			}
			else if (rtpFormat == 111) {
				// Format 111: same layout with two-byte headers whose top thirteen bits are the
				// unit size. Example: 00 10 means two header bytes, and 0A 08 gives 2568 >>> 3 =
				// 321 bytes.
				int end = audioPacketEnd(rtpPacket);
				int start = rtpPacket.payloadOffset;
				if (end < start + 2) {
					return res;
				}

				int size = ((rtpPacket.data[start] & 255) << 8 |
						(rtpPacket.data[start + 1] & 255)) / 8;

				if (size > end - (start + 2)) {
					return res;
				}

				int cursor = start + 2 + size;

				for (int i = 0; i < size; i+=2) {
					// Stops when a header's second byte would lie at or past end.
					if (start + 2 + i + 1 >= end) {
						break;
					}

					int value = ((rtpPacket.data[start + 2 + i] & 255) << 8 |
							(rtpPacket.data[start + 2 + i + 1] & 255));

					value = value >>> 3;

					if (value > end - cursor) {
						break;
					}

					if (audioReceiver != null)
					audioReceiver.receive(
							rtpPacket.data, cursor, value,
                			rtpPacket.timestamp, 775, true);

					cursor = cursor + value;
				}
			}
		}
		else if (payloadFormat == 4 || payloadFormat == 5)
		{
			// Formats 4, 5 and 6 forward the payload unchanged; 3 drops one leading byte and 2
			// drops four.
			if (audioReceiver != null)
			{
				audioReceiver.receive(rtpPacket.data, rtpPacket.payloadOffset, rtpPacket.payloadLength,
						rtpPacket.timestamp, 775, true);
			}
		}
		else if (payloadFormat == 3)
		{
			if (audioReceiver != null)
			{
				audioReceiver.receive(rtpPacket.data, rtpPacket.payloadOffset + 1, rtpPacket.payloadLength - 1,
						rtpPacket.timestamp, 775, true);
			}
		}
		else if (payloadFormat == 6)
		{
			if (audioReceiver != null)
			{
				audioReceiver.receive(rtpPacket.data, rtpPacket.payloadOffset, rtpPacket.payloadLength,
						rtpPacket.timestamp, 775, true);
			}
		}
		else if (payloadFormat == 2)
		{
			if (audioReceiver != null)
			{
				audioReceiver.receive(rtpPacket.data, rtpPacket.payloadOffset + 4, rtpPacket.payloadLength - 4,
						rtpPacket.timestamp, 775, true);
			}
		}
		
		// Unlisted payload formats reach here too and count as handled though nothing was
		// forwarded.
		res = true;
		
		return res;
	}

	/**
	 * Resets per-stream state: a fresh queue, both tracks flagged to rebase with zero shifts on
	 * the controller, the late-audio reference cleared and the latency limit back to 1000 ms. A
	 * null map becomes an empty one and is returned.
	 */
	@Override
	public Map prepare(Map paramMap)
	{
		
		if (Logger.isDebugEnabled())
		{
			Logger.debug(getClass().getSimpleName(), this.getClass().getSimpleName() + ":: prepare : param=" + paramMap);
		}

		frameCount = 0;
		queueOpen = false;
		queue = new ReceiverQueue();

		if (paramMap==null)
			paramMap = new HashMap();
		
		lastAudioTs				 = 0L;
		lastVideoTs				 = 0L;
		audioShiftPending		 = true;
		videoShiftPending		 = true;
		controller.setShiftTsValueForAudio(0L);
		controller.setShiftTsValueForVideo(0L);
		wallClockStartMs		 = -1;
		startTimestamp			 = -1;
		lastReportTs = unsetValue;
		audioStartTs 			 = unsetValue;
		
		maxAllowedLatencyMs		 = 1000;
		// Both forced-size keys must be present; their values are cast to String and parsed, so a
		// non-numeric value throws NumberFormatException and a non-String one ClassCastException.
		if (paramMap.get("forcedVideoSrcWidth") != null &&
				paramMap.get("forcedVideoSrcHeight") != null) {
			forcedVideoWidth = new Integer((String) paramMap.get("forcedVideoSrcWidth"));
			forcedVideoHeight = new Integer((String) paramMap.get("forcedVideoSrcHeight"));
		}
		else {
			forcedVideoWidth = unsetValue;
			forcedVideoHeight = unsetValue;
		}

		return paramMap;
	}
	

	/**
	 * Releases each downstream receiver only when notifications are on, its track is enabled and
	 * the controller's SOS model is not 400.
	 */
	@Override
	public void release()
	{
		 
		if (suppressNotify == false && audioReceiver != null &&
				audioEnabled && controller.getSosModel()!=400)
		{
			audioReceiver.release();
		}
		 
		if (suppressNotify == false && videoReceiver != null && 
				videoEnabled && controller.getSosModel()!=400)
		{
			videoReceiver.release();
		}
	}


	/**
	 * Announces the start, calls readNext then readStatus until interrupted or the status is -1,
	 * then announces the stop. An exception ends the loop but not the method, so the stop notice
	 * still goes out; any exception except InterruptedException is also reported as E0003.
	 */
	@Override
	public void run()
	{
		if (Logger.isDebugEnabled()) 
		{
			Logger.debug(this.getClass().getSimpleName(), "StreamReceiver :: run : interrupted="
					+ Thread.currentThread().isInterrupted() + ", uri=" + controller.getDataSourceUri());
		}

		if (suppressNotify == false)
		{
			notifyReceiverStarted(this.getClass().getName());
		}
	
		int ret = 0;
		
		try
		{
			Calendar l_Current = Calendar.getInstance();
			// The interrupt flag is checked only between steps, so a blocking readNext delays
			// shutdown until it returns.
			while (Thread.currentThread().isInterrupted() == false)
			{
				readNext();
				ret = readStatus();
				if(ret == -1)
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
			if (Logger.isErrorEnabled())
			{
				Logger.error(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: " + "run exception : " + e.getMessage(), e);
			}

			if (!(e instanceof InterruptedException))
			{
				reportError(new RtspException(
						new ErrorObject("E0003",
								"StreamReceiver thread died")));
			}
		}

		if (suppressNotify == false)
		{
			notifyReceiverStopped(this.getClass().getName());
		}

		if (Logger.isDebugEnabled()) 
		{
			Logger.debug(this.getClass().getSimpleName(), "StreamReceiver :: run end");
		}
	}

	boolean							started	= false;


	/**
	 * Starts the enabled downstream receivers only when not started, notifications are on, a
	 * controller exists and it is not paused. Every call then creates and starts a new reader
	 * thread, replacing the thread field.
	 */
	@Override
	public void start()
	{
		if (Logger.isDebugEnabled()) 
		{
			Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: " + "start : " + audioShiftPending + " : " + videoShiftPending);
		}

		// 1. Receiver Thread 이전에 audioReceiver, videoReceiver 부터 start 호출 

		if (started == false && suppressNotify == false && controller != null && controller.getState() != PoaConst.CONTROLLER_STATE_PAUSED) {
			if (audioEnabled && audioReceiver != null
					&& controller.getSosModel()!=400) {
				audioReceiver.start();
			}

			if (videoEnabled && videoReceiver != null
					&& controller.getSosModel()!=400) {
				videoReceiver.start();
			}
			
		}

		thread = new Thread(this, this.getClass().getSimpleName() + "_Thread");
		thread.start();
	}

	boolean						queueOpen;
	boolean stopDroppingVideo = false;
}
