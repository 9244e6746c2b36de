/*
 * Drains RTP packets from the service's pendingRequests and sends each one as a UDP datagram to
 * the local host, where the MediaPlayer reading the proxy URL picks them up. Packets whose payload
 * type differs from the service's go to the audio port in receivedCount, and the rest go to the
 * video port in packetCount; RtspListenerThread sets both ports. Video sends are paced to a frame
 * interval worked out on the first pass. When the queue runs dry it may requeue the last packets
 * and stop the player. An error while the controller state is 1001 or 1003 sets paused and reports
 * E0003.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.rtp.RtpPacket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/*********************************************************************
 * MediaPlayer StreamingPlayer Sender thread 
 *********************************************************************/
class UdpSenderThread extends Thread {
	final RtspProxyPlayer service;
	private DatagramSocket socketRTPAV;
    
	public UdpSenderThread(RtspProxyPlayer service) {
		super();
		this.service = service;
		
		// A creation failure is only logged, and socketRTPAV stays null.
		try {
			socketRTPAV = new DatagramSocket();
		} catch ( Exception e ) {
			if (Logger.isErrorEnabled()) {
				Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + ":: " + e.getMessage(), e);
			}
		}
	}
	
	@Override
	public void run(){
		// While true, no packet is polled; it turns false once the queue is seen non-empty or the
		// empty-queue threshold check passes.
		boolean buffering = true;
        // Time of the last video send in ms; 0 means none has been sent yet, so the first frame is
        // not paced.
        long lastTimeStamp = 0;
        // Number of upcoming video frames sent without sleeping after a gap longer than one
        // interval, letting playback catch up.
        long postDeferredFrames = 0;
        // Counts video packets sent while the player position was still 0; it sizes the sleep
        // taken when the queue empties.
        int notPlayingCount = 0;
        
        RtpPacket rtpPacket = null;
        RtpPacket rtpVideoPacket = null;
        RtpPacket rtpAudioPacket = null;
        
        boolean firstFlag = true;
        
        // Used as the interval between frames in milliseconds wherever it feeds a sleep or a
        // comparison.
        double frameRate = 20;
        
        // paused is cleared here and set again only by the error path below.
        service.controller.notifyReceiverStarted(getClass().getSimpleName());
        service.paused = false;
        
        try {
        	while (!Thread.currentThread().isInterrupted() && !service.senderStopped) {
        		try {
	        		if (service.playing && service.pendingRequests.size() >= 0) {
	        			
	        			if(firstFlag) {
	        	        	// For audioType 0 the interval is 1000 divided by the clock rate over
	        	        	// 1024; e.g. clockRate 32768 gives 32 and a 31.25 ms interval. Any
	        	        	// other audio type uses 20 ms.
	        	        	if (service.audioType == 0) {
	        	        		if(service.clockRate == 0) {
	        	        			// When can't get sample rate, default sample frame rate is set.
	        	        			if(2 == service.streamType)
	        	        				frameRate = (double)100;  
	        	        			else
	        	        				frameRate = (double)23;
	        	        		} else {
	        	        			frameRate = (double)1000 / (service.clockRate / 1024) ;
	        	        		}
	        	        	} else {
	        	        		frameRate = (double)20;  
	        	        	}
	        	        		
	        	        	firstFlag = false;
	        			}
	        			
	        			if (service.pendingRequests.size() == 0)
						{
	        				// Sleeps half an interval for each packet counted at position 0 since
	        				// the last empty queue, then resets the count; e.g. 4 packets at 20 ms
	        				// sleep 40 ms.
	        				Thread.sleep((long)(notPlayingCount * frameRate)/(long)2);
	        				notPlayingCount = 0;
	        				
	        				// After the wait, a queue holding at least delayMs/4 packets lets
	        				// sending resume; e.g. delayMs 40 needs 10. Otherwise the last sent
	        				// video and audio packets are put back after updateRtpInfo and the
	        				// player is stopped.
	        				if( service.delayMs/4 <=  service.pendingRequests.size() ) {
	        					buffering = false;
	        				} else {
	        					service.updateRtpInfo(rtpVideoPacket, rtpAudioPacket);
	        					
	        					if (rtpVideoPacket != null) {
		        					service.pendingRequests.add(rtpVideoPacket);
	        					}
	        					if (rtpAudioPacket != null) {
	        						service.pendingRequests.add(rtpAudioPacket);
	        					}
	        					
	            				service.mediaPlayer.stop();
	        				}
						}
	        			else
	        			{
	        				buffering = false;
	        			}
	            		
	            		if( !buffering ) {
	            			int playPosition = service.mediaPlayer.getCurrentPosition() ;
	                        rtpPacket = (RtpPacket)service.pendingRequests.poll();
	                		
	                		if(rtpPacket != null) {
	                			int localInterleavedPortAudio = service.receivedCount;
	                			
			                	// A payload type other than the service's marks the packet as
			                	// audio.
			                	if (rtpPacket.payloadType != service.payloadType) {  // audio RTPAV
			                		
			                		try {
			                			DatagramPacket senddp = new DatagramPacket(rtpPacket.data, rtpPacket.data.length, 
			                					InetAddress.getLocalHost(),
			                					localInterleavedPortAudio);
			                			
			                			this.socketRTPAV.send( senddp );
			                		} catch ( Exception e ) {
			                			throw e;
									}
			                		
			                		rtpAudioPacket = rtpPacket;
		                		} else {  // video RTPAV
		            				int localInterleavedPortVideo = service.packetCount;
		                			
		                			// A position still at 0 adds to the sleep taken the next time
		                			// the queue empties.
		                			if (playPosition == 0) {
		                				notPlayingCount++;
		                			}
		                			
		                			long timePosted = System.currentTimeMillis();
			                		long ptime = 0;
			                		
			                		// Pacing applies only after the first video send and while the
			                		// queue holds no more than delayMs packets; a larger backlog
			                		// is sent without delay.
			                		if ( lastTimeStamp > 0 && service.delayMs >= service.pendingRequests.size() ) {
			                			if (postDeferredFrames <= 0) {
			                				// If more than one interval has passed, the number of
			                				// whole missed intervals becomes the count of frames
			                				// sent without waiting; e.g. 65 ms elapsed at 20 ms
			                				// gives 3. Otherwise it sleeps the rest, e.g. 8 ms
			                				// after 12 ms elapsed.
			                				if (frameRate < (timePosted - lastTimeStamp)) {
			                					postDeferredFrames = (int)((timePosted - lastTimeStamp) / frameRate);
			                				} else {
			                					ptime = (long)(frameRate - (timePosted - lastTimeStamp));
			                					Thread.sleep(ptime);
			                					postDeferredFrames = 0;
			                				}
			                			} else {
			                				postDeferredFrames--;
			                			}
			                		}
			                		
		                			try { 
				            			DatagramPacket dp = new DatagramPacket(rtpPacket.data, rtpPacket.data.length, 
				            					InetAddress.getLocalHost(),
				            					localInterleavedPortVideo);
				            			
				            			this.socketRTPAV.send( dp );
			                		} catch ( Exception e ) {
			                			throw e;
									}
			                		
			                		// Taken after the send so the next interval is measured from
			                		// when this packet left.
			                		lastTimeStamp = System.currentTimeMillis();
			                		rtpVideoPacket = rtpPacket;
		                		}
	                		}
	            		}
	        		}
        		} catch ( Exception e ) {
        			if (Logger.isErrorEnabled()) {
        				Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + ":: " + e.getMessage(), e);
        			}
        			throw e;
        		}
        	}
        } catch ( Exception e ) {
			if (Logger.isErrorEnabled()) {
				Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + ":: " + e.getMessage() +
						": " + service.controller.getState(), e);
			}
			
			// An interrupt ends the thread quietly; other errors in these two states mark the
			// service paused and report E0003 with the cause attached.
			if ( !(e instanceof InterruptedException) ) {
				try {
					if (service.controller != null) {
						int currentState = service.controller.getState();
			     			if (currentState == 1003 || currentState == 1001) {
			     				service.paused = true;
			     				
			     				service.controller.onError (
			     					new PoaException ( new ErrorObject("E0003", "SenderThread run ERROR"), e )
			     				);
			     			}
					}
				} catch (Exception ex) {
					if (Logger.isErrorEnabled()) { 
						Logger.error ( getClass().getSimpleName(), Thread.currentThread().getName()+ " : " + getClass().getSimpleName() + ":: " + ex.getMessage(), ex );
					} 
				}
			}
		} finally {
			// The datagram socket belongs to this thread and is closed on every exit path, before
			// the controller is notified.
			if (socketRTPAV != null) {
				socketRTPAV.close();
			}
			service.controller.notifyReceiverStopped(getClass().getSimpleName());
		}
	}
}
