/*
 * Speaks RTSP over one TCP or TLS socket and carries interleaved RTP and RTCP frames on the same
 * stream. connect opens the socket and resets sequence and session state. The request methods
 * queue headers in pendingHeaders and hand off to sendRequest, which writes one request and then
 * empties the queue. receiveData reads either a '$'-prefixed binary frame or a text response into
 * headers, statusCode and body, which later calls such as setCredentials and getSdp read back;
 * receiveRequest does the same for requests arriving from the peer. The secure flag decides which
 * of the two socket fields the socket operations consult.
 */
package com.zalmemex.tblock.poa.rtp;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.android.util.SendListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The RtspClient class uses to communicate with the RTSP Server using TCP socket.
 */
public class RtspClient
{
	protected String TAG = "RTSP";
	/**
	 * Result codes of receiveData and receiveRequest; the non-negative ones name what was read,
	 * the negative ones why reading stopped.
	 */
	public static final int RECV_INVALID = 0;
	public static final int RECV_RESPONSE = 1;
	public static final int RECV_RTP = 2;
	public static final int RECV_RTCP = 3;
	public static final int RECV_ERROR = -1;
	public static final int RECV_ERROR_TIMEOUT = -2;
	public static final int RECV_ERROR_CONN_RESET = -3;
	public static final int RECV_ERROR_SOCKET_CLOSED = -4;
	
	public static final int CODE_24 = 24;
	public static final int CODE_25 = 25;
	public static final int CODE_26 = 26;
	public static final int CODE_27 = 27;
	public static final int CODE_28 = 28;
	public static final int CODE_29 = 29;
	/**
	 * Values of authType as returned by findAuthType; zero means no WWW-Authenticate header named
	 * either scheme.
	 */
	private final static int BASIC = 1;
	private final static int DIGEST = 2;

	/**
	 * Post-incremented in sendRequest, so after connect the first request carries CSeq 0.
	 */
	protected int cseq = 0; // the next cseq value for the next request
	protected String baseUri; // the base URI of the rtsp server
	protected String userAgent = null; // the user agent to provide to the rtsp server
	/**
	 * Set from Session headers by receiveData (cut at the first ';') or receiveRequest (kept
	 * whole) and echoed in every later request; connect resets it.
	 */
	protected String sessionId = null; // the session identifier for the rtsp server
	protected Socket socket = null; // the TCP socket
	protected SSLSocket sslSocket = null;
	protected DataOutputStream output = null; // the TCP output stream
	protected DataInputStream input = null; // the TCP input stream

	/**
	 * Consumed by sendRequest and emptied only after a successful write.
	 */
	protected Vector<RtspHeader> pendingHeaders = new Vector<RtspHeader>(); // the additional headers
	protected String pendingBody = null; // the optional body to be included in the RTSP request
	/**
	 * Cleared at the start of each receiveData or receiveRequest call, so it holds only the latest
	 * message.
	 */
	public Vector<RtspHeader> headers = new Vector<RtspHeader>(); // the deserialized headers from the RTSP response

	protected RtpPacket rtpPacket = null; // the RtpPacket class to access the RTP frame data
	protected RtcpPacket rtcpPacket = null; // the RtcpPacket class to assemble the RTCP packet

	/**
	 * Keeps its initial value until a message is read; receiveData resets it to "000" first,
	 * receiveRequest to an empty string, and receiveRequest stores the first token of the line
	 * here rather than a numeric code.
	 */
	public String statusCode = "500"; // the 3 character response code
	public String queryString = "";
	public String body = ""; // the response body content

	/**
	 * Digest parameters and credentials filled by setCredentials and read by buildAuthorization;
	 * needsAuth makes every later sendRequest attach an Authorization header.
	 */
	String realm;
	String nonce;
	String userName;
	String password;
	boolean needsAuth = false;
	int authType;
	/**
	 * Channel byte of the last interleaved frame read by receiveData; even channels carry RTP, odd
	 * ones RTCP.
	 */
	public int interleavedChannel;

	// reusable byte arrays
	byte[] rtcpHeader = new byte[4];
	byte[] rtpHeader = new byte[4];

	/**
	 * Picks sslSocket over socket in setSoTimeout, isConnected, disconnect and the connect error
	 * path.
	 */
	boolean secure = false;
	/**
	 * Rebuilt by receiveRequest from the accepted header lines, each ending in CRLF, plus the
	 * closing blank line.
	 */
	public StringBuffer headerBuffer;

	/**
	 * Scans the last received headers for the first WWW-Authenticate that mentions Basic or
	 * Digest; within one header Basic is tested first, so a value naming both yields BASIC.
	 */
	private int findAuthType() {
		String authParam;
		int authType = 0;
		RtspHeader authHeader;
		for (int i = 0; i < headers.size(); i++) {
			authHeader = headers.get(i);
			if (authHeader.name.equals("WWW-Authenticate")) {
				authParam = "Basic";
				if (authHeader.value.indexOf(authParam) >= 0) {
					authType = BASIC;
					break;
				}
				authParam = "Digest";
				if (authHeader.value.indexOf(authParam) >= 0) {
					authType = DIGEST;
					break;
				}
			}
		}
		return authType;
	}

	private static String readBody(Reader reader, int contentLength) throws IOException {
		StringBuilder content = new StringBuilder();
		char[] buffer = new char[4096];
		int remaining = contentLength;
		while (remaining > 0) {
			int read = reader.read(buffer, 0, Math.min(buffer.length, remaining));
			if (read < 0) {
				throw new EOFException("end of stream while reading body");
			}
			content.append(buffer, 0, read);
			remaining -= read;
		}
		return content.toString();
	}

	/**
	 * Closes quietly so a failed connect can release the socket without raising a second
	 * exception.
	 */
	private static void closeSocket(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Pulls a quoted parameter from the headers named authHeaderType, expecting the form
	 * name="value"; the +2 skips the '=' and the opening quote, and the value ends at the next
	 * quote. Example: realm="cams" gives cams.
	 */
	private String findAuthParam(String authHeaderType, String authHeaderParam) {
		String found = null;
		RtspHeader authHeader;
		String authParam;
		int indexOf = 0;
		// the last matching header wins
		for (int i = 0; i < headers.size(); i++) {
			authHeader = headers.get(i);
			if (authHeader.name.equals(authHeaderType)) {
				authParam = authHeaderParam;
				if ((indexOf = authHeader.value.indexOf(authParam)) >= 0) {
					int startIndex = indexOf + authParam.length() + 2;
					String realmValue = authHeader.value.substring(startIndex);
					int andIndex = realmValue.indexOf("\"");
					realmValue = realmValue.substring(0, andIndex);
					found = realmValue;
				}
			}
		}
		return found;
	}

	/**
	 * Sets a timeout value for receiving response.
	 * @param n the timeout value, in milliseconds.
	 */
	public void setSoTimeout(int n) {
		// Only the socket matching the secure flag is changed; before connect both are null and
		// the call does nothing.
		try {
			if (secure) {
				if (sslSocket != null) {
					sslSocket.setSoTimeout(n);
				}
			} else {
				if (socket != null) {
					socket.setSoTimeout(n);
				}
			}
		} catch (IOException e) {
			Logger.error(TAG, "setSoTimeOut (" + e.getMessage() + ")", e);
		}
	}

	/**
	 * Optional hooks called around each interleaved frame write and on its failure; request and
	 * response writes do not call them.
	 */
	private SendListener listener = null;
	
	public void setListener(SendListener listener){
		this.listener = listener;
	}
	/**
	 * Adds an additional header to be included in the send message.
	 * @param key the header field name
	 * @param value the header field value
	 */
	public void addHeader(String key, String value) {
		// Queued until the next sendRequest, where it follows the CSeq, User-Agent, Session and
		// Content-Length lines.
		pendingHeaders.addElement(new RtspHeader(this, key, value));
	}
	/**
	 * Sends an options request.
	 * @return true if the request was sent.
	 */
	public boolean options() {
		// The current time is only logged; OPTIONS itself carries no Date header.
		Date UcurrTime = new Date();
		if(Logger.isDebugEnabled())
			Logger.debug(TAG, "UcurrTime.toGMTString()(" + UcurrTime.toGMTString() + ")");
		return sendRequest("OPTIONS", baseUri);
	}

	/**
	 * Sends a play request.
	 * @param start the npt start time, or -1 to send no Range header
	 * @param rate the scale value
	 * @return true if the request was sent.
	 */
	public boolean play(double start, float rate) {
		// Example: start 12.5 and rate 1.0 queue Range npt=12.5- and Scale 1.0.
		if (start != -1) {
			pendingHeaders.addElement(new RtspHeader(this, "Range", "npt=" + start + "-"));
		}
		pendingHeaders.addElement(new RtspHeader(this, "Scale", String.valueOf(rate)));
		return sendRequest("PLAY", baseUri);
	}

	/**
	 * Frames an RTP packet for the TCP stream: '$', the channel byte, a big-endian 16-bit length,
	 * then the packet. Only the header bytes and the payload starting at payloadOffset are copied,
	 * so anything stored between them is left out. Returns false, after notifying the listener, if
	 * building or writing fails.
	 */
	public boolean sendInterleavedRtp(int channel, RtpPacket rtpPacket) {
		try {
			// mix it into a single byte array
			int rtpLen = rtpPacket.headerLength + rtpPacket.payloadLength;
			byte[] rtpHeader = new byte[4];
			rtpHeader[0] = '$';
			rtpHeader[1] = (byte) (channel & 0x000000FF);
			rtpHeader[3] = (byte) (rtpLen & 0x000000FF);
			rtpHeader[2] = (byte) ((rtpLen >> 8) & 0x000000FF);
			ByteBuffer byteBuffer = ByteBuffer.allocate(4 + rtpLen);
			byteBuffer.put(rtpHeader);
			byteBuffer.put(rtpPacket.data, 0, rtpPacket.headerLength);
			byteBuffer.put(rtpPacket.data, rtpPacket.payloadOffset, rtpPacket.payloadLength);
			byte[] data = byteBuffer.array();
			// Locking output keeps each frame's bytes contiguous when several threads send frames;
			// only these two frame writers take this lock, while sendRequest and sendResponse
			// write without it.
			synchronized (output) {
				if(listener!=null)listener.beforeSend();
				output.write(data);
				if(listener!=null)listener.afterSend();
			}
			return true;
		} catch (Exception e) {
			if(Logger.isWarnEnabled()) e.printStackTrace();
			if(listener!=null)listener.onSendFailed();
			if(Logger.isDebugEnabled()) Logger.debug(TAG, "Unknown exception5 occur(" + e.getMessage() + ")");
		}
		return false;
	}

	public boolean sendInterleavedRtcp(int channel, RtcpPacket rtcpPacket) {
		try {
			// The lengths below are read only after build() has run on the packet.
			rtcpPacket.build();
			// mix it into a single byte array
			int rtcpLen = rtcpPacket.packetLength + rtcpPacket.payloadLength;
			byte[] rtcpHeader = new byte[4];
			rtcpHeader[0] = '$';
			rtcpHeader[1] = (byte) (channel & 0x000000FF);
			rtcpHeader[3] = (byte) (rtcpLen & 0x000000FF);
			rtcpHeader[2] = (byte) ((rtcpLen >> 8) & 0x000000FF);
			ByteBuffer byteBuffer = ByteBuffer.allocate(4 + rtcpLen);
			byteBuffer.put(rtcpHeader);
			byteBuffer.put(rtcpPacket.data, 0, rtcpPacket.packetLength);
			byteBuffer.put(rtcpPacket.data, rtcpPacket.payloadOffset, rtcpPacket.payloadLength);
			byte[] data = byteBuffer.array();
			synchronized (output) {
				if(listener!=null)listener.beforeSend();
				output.write(data);
				if(listener!=null)listener.afterSend();
			}
			return true;
		} catch (Exception e) {
			if(Logger.isWarnEnabled()) e.printStackTrace();
			if(listener!=null)listener.onSendFailed();
			if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "Unknown exception6 occur(" + e.getMessage() + ")");
		}
		return false;
	}

	/**
	 * Sends the SDP built from the encoder and stream parameters as the ANNOUNCE body, with
	 * Content-Type and Date headers; sendRequest adds Content-Length from the body's byte count.
	 */
	public boolean announce(SdpDocument sdp, boolean isClient, boolean matchAnnouncedPorts, boolean isBroadcast,
							int ssrc, int cssrc, int encoderBitrate, String encoderFormat, int encoderFrequency,
							int channels, int audioBitrate, int bandwidth, int frame, int audioSsrc, int audioCssrc) {
		pendingHeaders.addElement(new RtspHeader(this, "Content-Type", "application/sdp"));
		Date UcurrTime = new Date();
		pendingHeaders.addElement(new RtspHeader(this, "Date", UcurrTime.toGMTString()));
		return sendRequest("ANNOUNCE", baseUri, sdp.buildSdp(isClient, matchAnnouncedPorts, isBroadcast,
															 ssrc, cssrc, encoderBitrate, encoderFormat,
															 encoderFrequency, channels, audioBitrate, bandwidth,
															 frame, audioSsrc, audioCssrc));
	}

	/**
	 * A null or empty userAgent keeps the one already set.
	 */
	public boolean describe(String userAgent) {
		if (userAgent != null && !userAgent.equals(""))
			this.userAgent = userAgent;
		pendingHeaders.addElement(new RtspHeader(this, "Accept", "application/sdp"));
		return sendRequest("DESCRIBE", baseUri);
	}

	/**
	 * Sends a play request with a clock range.
	 * @param clock the clock start time string
	 * @param rate the scale value
	 * @return true if the request was sent.
	 */
	public boolean play(String clock, float rate) {
		// The clock string is inserted verbatim before the trailing '-', so the caller supplies it
		// already formatted.
		pendingHeaders.addElement(new RtspHeader(this, "Range", "clock=" + clock + "-"));
		pendingHeaders.addElement(new RtspHeader(this, "Scale", String.valueOf(rate)));
		return sendRequest("PLAY", baseUri);
	}

	/**
	 * Requests TCP interleaving on the given channel for RTP and the next one for RTCP; channel 0
	 * gives interleaved=0-1, matching the even/odd split in receiveData.
	 */
	public boolean setup(String url, int channel) {
		pendingHeaders.addElement(new RtspHeader(this, "Transport", "RTP/AVP/TCP;interleaved=" + String.valueOf(channel) + "-" + String.valueOf(channel + 1)));
		// Relative urls are appended to baseUri as given, with no separator added.
		if(url.contains("rtsp://")) return sendRequest("SETUP", url.substring(1));
		else return sendRequest("SETUP", baseUri + url);
	}

	/**
	 * Connects to the host and port of the specified url.
	 * @param url the rtsp or rtsps url to connect to
	 * @param connectTime the connect timeout, in milliseconds
	 * @return true if the socket was connected.
	 */
	public boolean connect(String urlSource, int port, String url, int connectTime, int receiveBufferSize) {
		// Cleared so credentials from an earlier connection are not applied until setCredentials
		// runs again.
		needsAuth = false;
		try {
			URI uri;
			{
				uri = new URI(url);
				if (urlSource != null && port != -1) {
					urlSource = uri.getHost();
					if (uri.getPort() != -1) {
						port = uri.getPort();
					}
				} else {
					urlSource = uri.getHost();
					port = uri.getPort();
					if (port == -1) {
						port = 554;
					}
				}
			}
			String scheme = uri.getScheme();
			if(Logger.isDebugEnabled()) Logger.debug(TAG, "connect" + " : " + urlSource + "," + port + "," + url + "," + connectTime + "," + receiveBufferSize + "scheme : " + scheme);
			baseUri = url;
			// A new connection restarts CSeq at 0 and drops the previous session.
			cseq = 0;
			sessionId = null;
			if (scheme == null){
				if(Logger.isDebugEnabled()) Logger.debug(TAG, "connect fail because there is no uri scheme!!");
				return false;
			}
			if (scheme.equalsIgnoreCase("rtsp"))
			{
				secure = false;
				socket = new Socket();
				// Linger 0 makes close reset the connection at once instead of a graceful
				// shutdown; the 2000 ms read timeout applies until setSoTimeout changes it.
				socket.setSoLinger(true, 0);
				socket.bind(null);
				socket.setTcpNoDelay(true);
				socket.setKeepAlive(true);
				socket.setSoTimeout(2000);
				socket.connect(new InetSocketAddress(urlSource, port), connectTime);
				if (!socket.isConnected()) {
					return false;
				}
				output = new DataOutputStream(socket.getOutputStream());
				input = new DataInputStream(socket.getInputStream());
			}
			else if (scheme.equalsIgnoreCase("rtsps"))
			{
				secure = true;
				// TLS uses the platform default SSLContext; startHandshake runs before any
				// request, so handshake failures surface here as IOException.
				sslSocket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket();
				sslSocket.setSoLinger(true, 0);
				sslSocket.bind(null);
				sslSocket.setTcpNoDelay(true);
				sslSocket.setKeepAlive(true);
				sslSocket.setSoTimeout(2000);
				sslSocket.connect(new InetSocketAddress(urlSource, port), connectTime);
				sslSocket.startHandshake();
				if (!sslSocket.isConnected()) {
					return false;
				}
				output = new DataOutputStream(sslSocket.getOutputStream());
				input = new DataInputStream(sslSocket.getInputStream());
			}
			else
			{
				if(Logger.isDebugEnabled()) Logger.debug(TAG, "connect fail because the uri scheme is not supported!!");
				return false;
			}
		} catch (IOException e) {
			// On an I/O failure the socket matching the secure flag is closed and both fields are
			// cleared, so isConnected reports false.
			if (secure) {
				closeSocket(sslSocket);
			} else {
				closeSocket(socket);
			}
			socket = null;
			sslSocket = null;
			if(Logger.isDebugEnabled()) Logger.debug(TAG, "I/O error occurs when connecting the socket(" + e.getMessage() + ") :" + urlSource);
			if(Logger.isWarnEnabled()) e.printStackTrace();
			return false;
		} catch (Exception e) {
			socket = null;
			sslSocket = null;
			if(Logger.isDebugEnabled()) Logger.debug(TAG, "Unknown exception2 occur(" + e.getMessage() + ") :" + urlSource);
			if(Logger.isWarnEnabled()) e.printStackTrace();
			return false;
		}
		if(Logger.isDebugEnabled()) Logger.debug(TAG, "connected");
		return true;
	}

	/**
	 * Writes a reply to a request read by receiveRequest. The status line always uses the reason
	 * phrase OK whatever the code, and headers and body are written verbatim in the platform
	 * default charset, so headers must already end with the blank line; no Content-Length is
	 * added.
	 */
	public boolean sendResponse(String code, String headers, String body) {
		try {
			String sendMsg = "RTSP/1.0 " + code + " OK" + "\r\n";
			if(Logger.isDebugEnabled()) Logger.debug(TAG, sendMsg);
			output.write(sendMsg.getBytes(), 0, sendMsg.getBytes().length);
			if(Logger.isDebugEnabled()) Logger.debug(TAG, headers);
			if (headers.length() > 0) {
				output.write(headers.getBytes(), 0, headers.getBytes().length);
			}
			if(Logger.isDebugEnabled()) Logger.debug(TAG, body);
			if (body.length() > 0) {
				output.write(body.getBytes(), 0, body.getBytes().length);
			}
			output.flush();
			return true;
		} catch (Exception e) {
			if(Logger.isDebugEnabled()) Logger.debug(TAG, "Unknown exception8 occur(" + e.getMessage() + ")");
		}
		return false;
	}

	public boolean isSecure() {
		return secure;
	}

	/**
	 * Queues Accept: application/sdp and sends OPTIONS; userAgent is handled as in
	 * describe(String).
	 */
	public boolean optionsWithSdp(String userAgent) {
		if (userAgent != null && !userAgent.equals(""))
			this.userAgent = userAgent;
		pendingHeaders.addElement(new RtspHeader(this, "Accept", "application/sdp"));
		return options();
	}

	/**
	 * channel is inserted verbatim, so the caller supplies the full range such as 2-3; url is
	 * appended to baseUri.
	 */
	public boolean setupTransport(String url, String channel) {
		pendingHeaders.addElement(new RtspHeader(this, "Transport", "RTP/AVP/TCP;interleaved=" + channel));
		return sendRequest("SETUP", baseUri + url);
	}

	/**
	 * Basic encodes user:password in Base64. Any other authType, including 0, takes the Digest
	 * path: response = H(H(user:realm:password):nonce:H(method:baseUri)) with Util.hashStr as H
	 * and no qop. The uri field is always baseUri, whatever URL the request itself targets.
	 */
	public String buildAuthorization(String method) {
		String authorization = null;
		if (authType == BASIC) {
			authorization = new StringBuffer().append("Basic ").append(Util.encodeToBase64((userName + ":" + password).getBytes())).toString();
		} else {
			String response = null;
			try {
				String step1 = Util.hashStr(userName + ":" + realm + ":" + password);
				String step2 = Util.hashStr(method + ":" + baseUri);
				response = Util.hashStr(step1 + ":" + nonce + ":" + step2);
			} catch (Exception e) {
				Logger.error(getClass().getSimpleName(), "rtsp auth fail", e);
			}
			authorization = new StringBuffer().append("Digest username=\"").append(userName).append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce).append("\", uri=\"").append(baseUri).append("\", response=\"").append(response).append("\"").toString();
		}
		return authorization;
	}

	/**
	 * Same as describe(String) but leaves userAgent unchanged.
	 */
	public boolean describe() {
		pendingHeaders.addElement(new RtspHeader(this, "Accept", "application/sdp"));
		return sendRequest("DESCRIBE", baseUri);
	}

	/**
	 * Reads one text message sent by the peer, for the side that answers requests. The first byte
	 * is read on its own only to detect end of stream, then put back in front of the line.
	 */
	public int receiveRequest() {
		try {
			headers.clear();
			statusCode = "";
			queryString = "";
			this.body = "";
			headerBuffer = new StringBuffer();
			int rtpSig;
			rtpSig = input.read();
			int read;
			if (rtpSig == -1) {
				Logger.error(TAG, "recvRequest : -1 received!!!");
				return RECV_ERROR;
			}
			Charset charset = Charset.defaultCharset();
			// statusCode gets the whole first line and, when it has spaces, just its first token,
			// such as the method name.
			String response = "" + (char) rtpSig + readLine(charset);
			statusCode = response;
			String[] params = response.split(" ");
			if (params.length > 1) {
				statusCode = params[0];
				int pathSlashIndex = -1;
				if ((pathSlashIndex = params[1].indexOf('/', 8)) > 0) {
					queryString = params[1].substring(pathSlashIndex + 1);
				}
				if(Logger.isDebugEnabled()) Logger.debug(TAG, "recvQuerystring[" + queryString + "]");
			}
			if(Logger.isDebugEnabled()) Logger.debug(TAG, response + ",[" + statusCode + "]");
			int contentLength = 0;
			String line;
			// Header lines are read up to the empty line; lines with no colon after the first
			// character are only logged.
			do {
				line = readLine(charset);
				int index = line.indexOf(':');
				if (index > 0) {
					String value = line.substring(index + 1).trim();
					// Headers with an empty value are left out of both headers and headerBuffer,
					// and Session is stored whole here.
					if (value.length() > 0) {
						RtspHeader rtspHeader = new RtspHeader(this, line.substring(0, index).trim(), line.substring(index + 1).trim());
						if(Logger.isDebugEnabled()) Logger.debug(TAG, rtspHeader.name + ":" + rtspHeader.value);
						headers.addElement(rtspHeader);
						if (rtspHeader.name.equals("Content-Length")) {
							contentLength = Integer.parseInt(rtspHeader.value);
						} else if (rtspHeader.name.equals("Session")) {
							sessionId = rtspHeader.value;
						}
						headerBuffer.append(line).append('\r').append('\n');
					}
				} else {
					if(Logger.isDebugEnabled()) Logger.debug(TAG, "[" + line + "]");
				}
			}
			while (line.length() > 0);
			headerBuffer.append('\r').append('\n');
			int off = 0;
			// readFully blocks until that many bytes arrive and throws at end of stream.
			if (contentLength > 0) {
				byte[] content = new byte[contentLength];
				input.readFully(content);
				this.body = new String(content, charset);
				if(Logger.isDebugEnabled()) Logger.debug(TAG, "[" + this.body + "]");
			}
			return RECV_RESPONSE;
		} catch (Exception e) {
			Logger.error(TAG, "Unknown exception9 occur(" + e.getMessage() + ")", e);
		}
		return RECV_ERROR;
	}

	public RtcpPacket getRtcpPacket() {
		return rtcpPacket;
	}

	/**
	 * Must follow a received challenge, since it reads WWW-Authenticate from the last parsed
	 * headers; realm and nonce are captured here and reused for every later request until
	 * setCredentials is called again.
	 */
	public void setCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
		authType = findAuthType();
		if (authType != BASIC) {
			realm = findAuthParam("WWW-Authenticate", "realm");
			nonce = findAuthParam("WWW-Authenticate", "nonce");
			if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "relam=" + realm + " : nonce=" + nonce);
		}
		needsAuth = true;
	}

	/**
	 * The disconnect method call, when no more communication is required
	 * Closes the TCP socket connection to the RTSP server.
	 */
	public void disconnect() {
		// Streams are closed before the socket; an exception returns early and leaves the socket
		// field set.
		if(Logger.isDebugEnabled()) Logger.debug(TAG, "disconnect : ");
		try {
			if (output != null) {
				output.close();
			}
			if (input != null) {
				input.close();
			}
			if (secure) {
				if (sslSocket != null) {
					sslSocket.close();
					sslSocket = null;
				}
			} else {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			}
		} catch (IOException e) {
			if(Logger.isDebugEnabled()) Logger.debug(TAG, "I/O error occurs when closing the socket(" + e.getMessage() + ")");
			return;
		} catch (Exception e) {
			if(Logger.isDebugEnabled()) Logger.debug(TAG, "Unknown exception3 occur(" + e.getMessage() + ")");
			return;
		}
		if(Logger.isDebugEnabled()) Logger.debug(TAG, "disconnected");
	}

	/**
	 * Reads the next item from the shared stream: either a '$' (36) interleaved frame or a text
	 * RTSP response. On any exception the connection is torn down before the error is classified.
	 */
	public int receiveData() {
		try {
			headers.clear();
			statusCode = "000";
			body = "";
			int label = input.read();
			int read;
			if (label == 36) {
				interleavedChannel = input.read();
				int hi = input.read();
				int lo = input.read();
				// The length is big-endian: bytes 0x05 0xDC give 5*256+220 = 1500.
				int len = hi * 256 + lo;
				// Even channels are RTP and odd ones RTCP, matching the pairs requested by setup.
				if (interleavedChannel % 2 == 0) {
					rtpPacket = new RtpPacket(len);
					int off = 0;
					// read may return fewer bytes than asked, so the loop continues until the
					// whole frame is in the packet buffer.
					while (len > off) {
						read = input.read(rtpPacket.data, off, len - off);
						if (read < 0) {
							throw new EOFException("end of stream while reading a frame");
						}
						off += read;
					}
					// A frame whose header does not parse is still consumed from the stream but
					// reported as RECV_ERROR.
					if (rtpPacket.parseHeader(len)) {
						return RECV_RTP;
					}
					return RECV_ERROR;
				} else {
					rtcpPacket = new RtcpPacket(len);
					int off = 0;
					while (len > off) {
						read = input.read(rtcpPacket.data, off, len - off);
						if (read < 0) {
							throw new EOFException("end of stream while reading a frame");
						}
						off += read;
					}
					rtcpPacket.payloadOffset = 12; // the payload is taken to start after a fixed 12 byte header
					return RECV_RTCP;
				}
			} else {
				if (label == -1) {
					return RECV_ERROR_SOCKET_CLOSED;
				}
				// The byte already read is taken to be the R of RTSP/1.0, so a literal R stands in
				// its place; response text is decoded as EUC-KR.
				Charset charset = Charset.forName("EUC-KR");
				String temp = "R" + readLine(charset);
				boolean syncErr = false;
				// A line shorter than 13 characters cannot hold RTSP/1.0 plus a 3-digit code, so
				// the stream is treated as out of sync.
				if((temp).length() < 13) {
					if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "checkRTP=" + label + ": isConnected= " + isConnected());
					syncErr = true;
				}
				if(syncErr) {
					return RECV_INVALID;
				}
				String response = temp;
				// Characters 9 to 11 hold the code: RTSP/1.0 200 OK gives 200. If they differ but
				// the line contains 200 OK, 200 is used.
				statusCode = response.substring(9, 12);
				if (!statusCode.equals("200")) {
					if (response.indexOf("200 OK") > 0) {
						statusCode = "200";
					}
				}
				// This check runs after the code is sliced out, so statusCode may hold text from
				// the rejected line when RECV_INVALID is returned.
				if(response.indexOf("RTSP") == -1) {
					if(Logger.isDebugEnabled()) Logger.debug(TAG, "invalid data received!!!!!!!!!!!!!!!!");
					return RECV_INVALID;
				}
				if(Logger.isDebugEnabled()) Logger.debug(TAG, response + "," + statusCode);
				int contentLength = 0;
				String line;
				do {
					line = readLine(charset);
					int index = line.indexOf(':');
					if (index > 0) {
						RtspHeader rtspHeader = new RtspHeader(this, line.substring(0, index).trim(), line.substring(index + 1).trim());
						if(Logger.isDebugEnabled()) Logger.debug(TAG, rtspHeader.name + ":" + rtspHeader.value);
						headers.addElement(rtspHeader);
						if (rtspHeader.name.equals("Content-Length")) {
							contentLength = Integer.parseInt(rtspHeader.value);
						} else if (rtspHeader.name.equals("Session")) {
							// Only the session id before any ';' is kept, e.g. 12345678;timeout=60
							// becomes 12345678, so it can be echoed as is in later requests.
							sessionId = rtspHeader.value.split(";")[0];
						}
					} else {
						if(Logger.isDebugEnabled()) Logger.debug(TAG, "[" + line + "]");
					}
				}
				while (line.length() > 0);
				if (contentLength > 0) {
					// Content-Length counts bytes of the body.
					byte[] content = new byte[contentLength];
					input.readFully(content);
					this.body = new String(content, charset);
					if(Logger.isDebugEnabled()) Logger.debug(TAG, "[" + this.body + "]");
				}
				return RECV_RESPONSE;
			}
		} catch (Exception e) {
			Logger.error(TAG, "Unknown exception occur(" + e.getMessage() + ")", e);
			// disconnect closes the streams, so every error path here leaves the client needing a
			// new connect.
			disconnect();
			if (e instanceof SocketTimeoutException) {
				return RECV_ERROR_TIMEOUT;
			}
			// Reset and closed sockets are told apart only by the exception message text; anything
			// else maps to RECV_ERROR.
			if (e.getMessage() != null) {
				if (e.getMessage().toLowerCase().indexOf("connection reset by peer") >= 0) {
					if(Logger.isDebugEnabled()) Logger.debug(TAG, "RECV_ERROR_SOCKET_CONN_RESET_BY_PEER");
					return RECV_ERROR_CONN_RESET;
				}
				if (e.getMessage().toLowerCase().indexOf("socket closed") >= 0) {
					if(Logger.isDebugEnabled()) Logger.debug(TAG, "RECV_ERROR_SOCKET_CLOSED");
					return RECV_ERROR_SOCKET_CLOSED;
				}
				if(Logger.isDebugEnabled()) Logger.debug(TAG, "RECV_ERROR");
			}
		}
		return RECV_ERROR;
	}

	/**
	 * Reads one line straight from the input stream, without CR/LF. Only the line's own bytes are
	 * consumed, so interleaved frames that follow a response stay in the stream.
	 */
	protected String readLine(Charset charset) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// Reading byte by byte keeps any frame bytes after the line in the stream; a CR anywhere
		// in the line is dropped, not only before LF.
		while ((b = input.read()) != '\n') {
			if (b == -1) {
				throw new EOFException("end of stream while reading a line");
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return new String(line.toByteArray(), charset);
	}

	/**
	 * Convert the RTSP response body into a SDP document object.
	 * @return an SdpDocument object, or null if the body could not be parsed.
	 */
	public SdpDocument getSdp() {
		// Parses the body of the last received message, so it is meant to be called right after
		// the DESCRIBE response is read.
		SdpDocument sdp = new SdpDocument();
		if (!sdp.parse(body)) {
			sdp = null;
		}
		return sdp;
	}

	/**
	 * Sends a teardown request.
	 * @return true if the request was sent.
	 */
	public boolean teardown() {
		return sendRequest("TEARDOWN", baseUri);
	}

	/**
	 * Socket.isConnected stays true after the peer closes, so this reports only whether a socket
	 * is set and was connected; a successful disconnect clears the field.
	 */
	public boolean isConnected() {
		if (secure) {
			return sslSocket != null && sslSocket.isConnected();
		}
		return socket != null && socket.isConnected();
	}

	/**
	 * Gets a reference to the current RtpPacket object.
	 * @return the RtpPacket reference.
	 */
	public RtpPacket getRtpPacket() {
		return rtpPacket;
	}

	/**
	 * Send a pause request to the RTSP server.
	 * @return true if the request was sent.
	 */
	public boolean pause() {
		return sendRequest("PAUSE", baseUri);
	}

	/**
	 * Assembles one request as request line, CSeq, User-Agent, optional Session and
	 * Content-Length, queued headers, blank line and body, and writes it in one call. The
	 * Authorization header is queued before the try, so it is rebuilt from the current nonce on
	 * every call.
	 */
	boolean sendRequest(String method, String url) {
		if (needsAuth) {
			pendingHeaders.addElement(new RtspHeader(this, "Authorization", buildAuthorization(method)));
		}
		try {
			int contentLength = 0;
			StringBuffer request = new StringBuffer();
			request.append(method).append(" ").append(url).append(" ").append("RTSP/1.0").append("\r\n");
			if (method.equals("TEARDOWN") && Logger.isDebugEnabled()){
				Logger.debug(TAG, request.toString());
			}
			// Post-increment: the first request after connect sends CSeq 0.
			request.append("CSeq: ").append(cseq++).append("\r\n");
			request.append("User-Agent: ").append(userAgent).append("\r\n");
			if (sessionId != null) {
				request.append("Session: ").append(sessionId).append("\r\n");
			}
			if (pendingBody != null) {
				// Content-Length is the byte count in the platform default charset, the same
				// encoding used to write the body below.
				contentLength = pendingBody.getBytes().length;
				request.append("Content-Length: ").append(contentLength).append("\r\n");
			}
			int len = pendingHeaders.size();
			RtspHeader cur;
			for (int i = 0; i < len; i++) {
				cur = (RtspHeader) pendingHeaders.elementAt(i);
				request.append(cur.name).append(": ").append(cur.value).append("\r\n");
			}
			request.append("\r\n");
			byte[] data = request.toString().getBytes();
			int size = data.length;
			byte[] body = null;
			if (pendingBody != null) {
				body = pendingBody.getBytes();
				size += body.length;
			}
			ByteBuffer byteBuffer = ByteBuffer.allocate(size);
			byteBuffer.put(data, 0, data.length);
			if(Logger.isDebugEnabled()) Logger.debug(TAG, "sendRequest" + " : " + request.toString());
			if (pendingBody != null) {
				byteBuffer.put(body, 0, body.length);
				if(Logger.isDebugEnabled()) Logger.debug(TAG, "sendRequest" + " : " + pendingBody);
			}
			output.write(byteBuffer.array());
		} catch (Exception e) {
			if(Logger.isDebugEnabled()) Logger.debug(TAG, "Unknown exception4 occur(" + e.getMessage() + ")");
			return false;
		}
		// The queue and body are cleared only after a successful write; after a failure they stay
		// queued and go out with the next request.
		pendingHeaders.clear();
		pendingBody = null;
		return true;
	}

	/**
	 * Sets the body that the following sendRequest writes and then clears.
	 */
	boolean sendRequest(String method, String url, String body) {
		pendingBody = body;
		return sendRequest(method, url);
	}

}
