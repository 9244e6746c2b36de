/*
 * Reads RTSP traffic from a plain or SSL socket, where RTSP responses and interleaved RTP and RTCP
 * frames arrive on the same connection. Each constructor wraps the given socket's streams in data
 * streams kept in inherited fields. receiveResponse then reads one message per call, resetting the
 * response fields first. It stores the result in inherited fields such as headers, statusCode,
 * body, sessionId, rtpPacket or rtcpPacket.
 */
package com.zalmemex.tblock.poa.rtp;

import com.zalmemex.tblock.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.Socket;
import java.nio.charset.Charset;

import javax.net.ssl.SSLSocket;

public class RtspTransport extends RtspClient{
	protected String statusLine = "";
	/**
	 * @param strTag  태그
	 */
	public RtspTransport(String strTag){
		super();
		TAG += strTag;
	}

	/**
	 * Socket 이용
	 * @param strTag  태그
	 * @param socket Send,Receive Socket
	 */
	public RtspTransport(String strTag, Socket socket){
		super();
		TAG += strTag;

		this.socket = socket;

		try{
			output = new DataOutputStream(this.socket.getOutputStream());
			input = new DataInputStream(this.socket.getInputStream());
		}
		catch(Exception e){
			this.socket = null;
			Logger.debug(TAG,"Unknown exception1 occur(" + e.getMessage() + ")");
		}
		
		Logger.debug(TAG,"connected");
	}
	
	/**
	 * SSLSocket 이용
	 * @param strTag  태그
	 * @param sslSocket Send,Receive SSLSocket
	 */
	public RtspTransport(String strTag, SSLSocket sslSocket){
		super();
		TAG += strTag;
		
		this.sslSocket = sslSocket;
		
		try{
			output = new DataOutputStream(this.sslSocket.getOutputStream());
			input = new DataInputStream(this.sslSocket.getInputStream());
		}
		catch(Exception e){
			this.sslSocket = null;
			Logger.debug(TAG,"Unknown exception1 occur(" + e.getMessage() + ")");
		}
		
		Logger.debug(TAG,"connected");
	}

	
	/* Returns 1 for an RTSP response, 2 for an RTP packet, 3 for an RTCP packet, -1 otherwise */
	public int receiveResponse() {
		int ret = -1;

		int len1, len2;

		try {
			headers.clear();
			// statusCode stays 500 if reading fails before the status line is parsed.
			statusCode = "500";	// 초기화
			statusLine = "";
			body = "";	// 초기화
			headerBuffer = new StringBuffer();

			int first_char = input.read();

			if (first_char == -1) {	//  % Connection was terminated by Peer.
				Logger.error(TAG, "recvRequest : -1 received!!!");
				return ret;
			}
			else if (first_char == '$') {	// RTP PACKET
				// An interleaved frame is a channel byte then a two-byte big-endian length; for
				// example, 0x05 0xDC gives 5*256+220 = 1500 bytes.
				interleavedChannel = input.read();

				len1 = input.read();
				len2 = input.read();

				int len = len1 * 256 + len2;

				int channel_no = (int) (interleavedChannel);
				
				// Even channels carry RTP and odd channels RTCP, so channel 0 is RTP and channel 1
				// is its RTCP.
				if ((channel_no % 2) == 0) {	// received Packet is RTP
					rtpPacket = new RtpPacket(len);

					int received_len = 0;

					// read may return fewer bytes than asked, so the loop continues until the
					// whole frame is in the packet buffer.
					while (len>received_len) {
						int n = input.read(rtpPacket.data, received_len, len-received_len);
						if (n < 0)
							throw new EOFException("RTP packet truncated");
						received_len += n;
					}
					
					if (rtpPacket.parseHeader(len) == true)
						ret = 2;
				}
				else {	// received Packet is RTCP
					if (Logger.isDebugEnabled())
						Logger.debug(this.getClass().getSimpleName(), "RTCP received : length=" + len);

					rtcpPacket = new RtcpPacket(len);

					int received_len = 0;

					while (len>received_len) {
						int n = input.read(rtcpPacket.data, received_len, len-received_len);
						if (n < 0)
							throw new EOFException("RTCP packet truncated");
						received_len += n;
					}

					// The RTCP frame is not parsed here; only the payload offset past a 12-byte
					// header is set.
					rtcpPacket.payloadOffset = 12;

					ret = 3;
				}
			}
			else if (first_char == 'R') {	// RTSP Response 수신이면(Currently receive only RTSP response only from Client)
				Charset charset = null;

				charset = Charset.forName("EUC-KR");

				String strData;
				strData = readLine(charset);
				strData = 'R' + strData;	// 맨 앞 한글자 'R'을 붙여줘야한다.

				// Characters 9 to 11 hold the code, e.g. "200" in "RTSP/1.0 200 OK"; a shorter
				// line throws and the call returns -1.
				statusCode = strData.substring(9, 12);

				Logger.debug(TAG, strData + "," + statusCode);	// Status Line 출력...

				int content_length = 0;
				int received_len = 0;
				int line_len = 0;

				while (true) {
					RtspHeader hr;

					// At end of stream readLine throws, and the call returns -1.
					strData = readLine(charset);
					headerBuffer.append(strData).append('\r').append('\n');
					line_len = strData.length();

					// Lines with a colon become name/value headers, and an empty line ends the
					// header block.
					int index = strData.indexOf(':');

					if (index > 0) {
						hr = new RtspHeader(this, strData.substring(0, index).trim(), strData.substring(index+1).trim());

						Logger.debug(TAG, hr.name+":"+hr.value);
						headers.addElement(hr);

						// Only the exact-case Content-Length and Session names are recognised; a
						// non-numeric length throws and the call returns -1.
						if (hr.name.equals( "Content-Length" ))
							content_length = Integer.parseInt(hr.value);
						else if (hr.name.equals( "Session" ))
							sessionId = hr.value;
					}
					else {
						Logger.debug(TAG, "["+strData+"]");
						
						if (line_len > 0) {	//  checking Second RTP Info 
							// A non-empty line without a colon is kept under this fixed name
							// rather than dropped.
							hr = new RtspHeader(this, "RTP-Info-2", strData.trim());
							headers.addElement(hr);
						}
					}

					if (line_len<=0)
						break;
				}

				if (content_length > 0) {
					// Content-Length is compared against received bytes, read in chunks of at
					// most 4096.
					byte[] bBuf = new byte[Math.min(content_length, 4096)];
					ByteArrayOutputStream bosContent = new ByteArrayOutputStream();

					while (content_length>received_len) {
						int n = input.read(bBuf, 0, Math.min(bBuf.length, content_length-received_len));
						if (n < 0)
							throw new EOFException("RTSP content truncated");
						bosContent.write(bBuf, 0, n);
						received_len += n;
					}
					
					// The body is decoded with the same EUC-KR charset used for the header lines.
					this.body = new String(bosContent.toByteArray(), charset);

					Logger.debug(TAG, "############### content begin");
					Logger.debug(TAG, "["+body+"]");
					Logger.debug(TAG, "############### content end");
				}

				// 1 is returned even with no body, since a zero or absent Content-Length skips the
				// read.
				ret = 1;
			}
			else {	// something else
				Logger.debug(TAG, "recvResponse : invalid data received : first char=" + first_char);
			}
		}
		catch (Exception e) {
			Logger.error(TAG, "Unknown exception10 occur(" + e.getMessage() + ")",e);
		}

		return ret;
	}

}
