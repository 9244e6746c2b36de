/*
 * Serves the local RTSP proxy connection: it accepts one client on the service's server socket,
 * wraps it in an RtspTransport and loops reading requests under the service lock, passing each
 * complete request to handleRequest. While reading, it takes the client RTP ports from Transport
 * headers, storing track 1 in packetCount and other tracks in receivedCount, which UdpSenderThread
 * uses as datagram destinations. On exit it notifies the controller. A failure caught while the
 * controller state is 1001 or 1003 counts a retry and either restarts the client or reports E0003.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.rtp.RtspHeader;
import com.zalmemex.tblock.poa.rtp.RtspTransport;

import java.net.ServerSocket;
import java.net.Socket;

/*********************************************************************
 * MediaPlayer StreamingPlayer Client thread
 *********************************************************************/
class RtspListenerThread extends Thread {
	
	final RtspProxyPlayer service;
	
	public RtspListenerThread(RtspProxyPlayer service) {
		super();
		this.service = service;
	}

	/**
	 * Closes the current server socket, ignoring any failure, and binds a new one on an ephemeral
	 * port (port 0) with a backlog of 100, storing the chosen port in localPort. If binding fails
	 * it returns false and closes whatever socket is set.
	 */
	public boolean reopenServerSocket() {
    	boolean result = false;
    	
		try { 
			if (!service.serverSocket.isClosed()) {
				service.serverSocket.close(); 
			}
		} catch (Exception ex) { 
			// ignore exception
		}
		
		try { 
			service.serverSocket = new ServerSocket(0, 100);				
			service.localPort = service.serverSocket.getLocalPort();
			result = true;
		} catch (Exception ex) { 
			Logger.error ( getClass().getSimpleName(), getClass().getSimpleName() + ":: " + ex.getMessage(), ex );
			try { 
				if ( service.serverSocket != null && !service.serverSocket.isClosed() ) {
					service.serverSocket.close(); 
				}
			} catch (Exception e) {} 
		}
		
		return result;
    }
	
    @Override
    public void run(){
    	service.controller.notifyReceiverStarted(getClass().getSimpleName());
		// Cleared at start so only a failure caught below can arm the restart logic in finally.
		service.recording = false;
	    try {
			// Blocks until one client connects; this thread serves only that single connection for
			// its lifetime.
			Socket client_socket = service.serverSocket.accept();
			service.clientConnection = new RtspTransport("-C", client_socket);
			service.cseq = 1;
			service.clientConnection.setSoTimeout(Config.rtspSocketSoTimeOutForMinLatency);

			while (!Thread.currentThread().isInterrupted() && !service.clientStopped) {
				try {
					synchronized ( service.lock ) {
						// Reading resumes only after started is cleared and the lock is notified.
						// receiveRequest then runs while holding lock, so other code synchronized
						// on it is held off during each read.
						while ( service.started ) {
							service.lock.wait();
						}
						
						// Status 1 leads to header processing and handleRequest, -1 throws E0003,
						// and 3 or any other value just loops to read again.
						int status = service.clientConnection.receiveRequest();
	   				
						// Checked after the read so a stop requested during a blocking read ends
						// the loop without handling that request.
						if ( service.serverStopped ) {
							break;
						}
							
						if ( 1 == status ) {
							String firstLine = service.clientConnection.headerBuffer.toString();
							StringBuilder sb = new StringBuilder();
							
							for (int i = 0; i < service.clientConnection.headers.size(); i++) {
								RtspHeader header = (RtspHeader) service.clientConnection.headers.get(i);
								
								if ( header.name.equals("Transport") ) {
									// Expects "client_port=A-B" and takes the digits after the
									// 12-character key up to the next '-'. Example:
									// "client_port=5000-5001" gives 5000. A single port ends at ';'
									// or at the end of the value.
									int nPort = header.value.indexOf("client_port=");
									
									if(nPort > 0) {
										int nPos = header.value.indexOf("-", nPort+8);
										int nSemi = header.value.indexOf(";", nPort+12);
										if (nPos < 0 || (nSemi >= 0 && nSemi < nPos)) {
											nPos = nSemi >= 0 ? nSemi : header.value.length();
										}
										// Track 1 ports go to packetCount with interleaved
										// channels 0-1; every other track goes to receivedCount
										// with channels 2-3.
										if(service.clientConnection.queryString.indexOf("trackID=1") > 0) {
											service.packetCount = Integer.parseInt(header.value.substring(nPort+12, nPos));
											service.transportHeader = header.value + ";server_port=6256-6257";
											sb.append("Transport: RTP/AVP/TCP;interleaved=0-1\r\n");
										}
										else {
											service.receivedCount = Integer.parseInt(header.value.substring(nPort + 12, nPos));
											service.transportHeader = header.value + ";server_port=6258-6259";
											sb.append("Transport: RTP/AVP/TCP;interleaved=2-3\r\n");
										}
									}
									
								} else if(header.name.equals("User-Agent")) {
									// The client's User-Agent value is replaced by a fixed string,
									// Blocksize headers are dropped, and every other header is
									// copied unchanged.
									sb.append(header.name).append(": ").append( "POA 1.0(Android 2.1)" ).append("\r\n");
								}
								else if(header.name.equals("Blocksize"))
									continue;

					    		else {
									sb.append(header.name).append(": ").append(header.value).append("\r\n");
					    		}
					    	}
							
							sb.append("\r\n");
							sb.toString();
					    	// handleRequest receives the transport itself, with packetCount,
					    	// receivedCount and transportHeader already updated from this
					    	// request's headers.
					    	service.handleRequest(service.clientConnection);
				    	} else if ( 3 == status ) {
				    	} else if ( -1 == status ) {
			    			// receiving from the client failed
			    			throw new PoaException(new ErrorObject("E0003", "recv failed from Client"));
				    	}
					}
				} catch (Exception e) {
					Logger.error ( getClass().getSimpleName(), getClass().getSimpleName() + ":: " + e.getMessage(), e );
					// Rethrown so any read or handling error ends the loop and reaches the outer
					// handler below.
					throw e;
				}
			}
		} catch (Exception ex) {
			Logger.error ( getClass().getSimpleName(), getClass().getSimpleName() + ":: " + ex.getMessage() + ": "
					+ service.controller.getState(), ex );
			
			// An interrupt ends the thread without arming a restart.
			if ( !(ex instanceof InterruptedException) ) {
				try {
					if (service.controller != null) {
						int currentState = service.controller.getState();
						
		     			// Only these two controller states set recording, which makes finally try
		     			// a restart.
		     			if (currentState == 1003 || currentState == 1001) {
		     				service.recording = true;
		     			}
					}
				} catch (Exception e) {
					if (Logger.isErrorEnabled()) {
						Logger.error( getClass().getSimpleName(), Thread.currentThread().getName()+ " : " +
									getClass().getSimpleName() + ":: " + e.getMessage(), e );
					} 
				}
			}
		} finally {
			service.controller.notifyReceiverStopped(getClass().getSimpleName());
			
			// status counts consecutive restarts; e.g. with retryCount 2 the first and second
			// failures restart the client, and the third reports E0003 and resets status to 0.
			if (service.recording) {
				service.status ++;
				
				if ( service.retryCount >= service.status ) {
					// A restart that fails resets the counter and reports an error at once instead
					// of waiting for later failures.
					if (!service.restartClient()) {
						service.status = 0;
						service.controller.onError (
							new PoaException ( new ErrorObject( "E0003", "ClientListenerThread run ERROR 1") )
						);
					}
				} else {
					service.status = 0;
					service.controller.onError (
						new PoaException ( new ErrorObject ( "E0003", "ClientListenerThread run ERROR 2") )
					);
				}
			}
		}
	
	}
}
