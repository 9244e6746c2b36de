/*
 * Acts as a local RTSP relay in front of an Android MediaPlayer. performRtspHandshake runs
 * OPTIONS, DESCRIBE, SETUP and PLAY against the remote server over serverConnection and caches
 * each reply's headers and body in methodHeaders. handleRequest then answers the local client on
 * clientConnection from that cache, rewriting the SDP, Transport, Content-Length and RTP-Info
 * parts. The work is split into roles named "server", "client" and "sender", plus a prepare timer
 * and the media player; prepare and startRoles create them, while release, releaseRoles and
 * stopRoles end them. The serverStopped, clientStopped, senderStopped and playing flags are the
 * state shared with those threads.
 */
package com.zalmemex.tblock.poa.core;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.rtp.RtpPacket;
import com.zalmemex.tblock.poa.rtp.RtspHeader;
import com.zalmemex.tblock.poa.rtp.RtspTransport;
import com.zalmemex.tblock.poa.rtp.SdpDocument;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RtspProxyPlayer  {
	private RtspListenerThread clientListener;
	private ServerListenerThread serverListener;
	private UdpSenderThread senderThread;
	Timer prepareTimer;
	String dataSourceUrl;
	int dataSourcePort;
	String rtspUrl;
    /**
     * Base delay in ms. setDataSource resets delayMs to this value, or to half of it for URLs
     * ending in 'l'.
     */
    private int defaultDelayMs = 500;
	int retryCount = 3;
	ServerSocket serverSocket = null;
	boolean started = false;
	RtspTransport serverConnection = null;
	RtspTransport clientConnection = null;
	int packetCount = 0;
	int receivedCount = 0;
	String transportHeader = "";
	Object lock = new Object();

	/**
	 * Address and port of the local relay endpoint that buildRtspUrl points the player at.
	 */
	String host = "127.0.0.1";
	int localPort = 43557;
	SurfaceHolder surfaceHolder = null;
	/**
	 * Cache of server replies keyed by method name (OPTIONS, DESCRIBE, SETUP1, SETUP2, PLAY,
	 * TEARDOWN). Each value is a two-element ArrayList holding the header Vector and the body
	 * String, and handleRequest ignores any entry of another size.
	 */
	public Map methodHeaders = new HashMap();
	/**
	 * Suffix counter for SETUP cache keys in handleRequest, advanced once per SETUP request.
	 */
	int cseq = 0;
	boolean serverStopped = false;
	boolean clientStopped = false;
	boolean senderStopped = false;

	boolean playing = false;
	int streamType = 1;
    int status = 0;
    int errorCount = 0;
	int delayMs = defaultDelayMs;
	/**
	 * Audio clock rate taken from the DESCRIBE SDP: 8000 for AMR, otherwise the MP4A-LATM rtpmap
	 * value.
	 */
	int clockRate = 0;

	Controller controller;
	ConcurrentLinkedQueue pendingRequests;
    ConcurrentLinkedQueue mediaPlayerPool;

    boolean recording = false;
	boolean buffering = false;
	boolean paused = false;
	public MediaPlayer mediaPlayer = null;
    public MediaPlayer.OnBufferingUpdateListener bufferingListener = null;

	public Statistics statistics = null;
	
	public RtspProxyPlayer(Controller serviceUI) {
		controller = serviceUI;
		pendingRequests = new ConcurrentLinkedQueue();
		mediaPlayerPool = new ConcurrentLinkedQueue();

        statistics = Statistics.getInstance();
	}
	
	// rewrites the source URL so that it points at the local proxy
	final  String buildRtspUrl() {
		String mRtspUrl = "rtsp://" + host + ":" + localPort  + "/";
		int index = rtspUrl.indexOf('/', 8); 
		if (index > 0) 
			mRtspUrl += rtspUrl.substring(index + 1);
		return mRtspUrl;
	}
	
	public void startPrepareTimer() {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), " CreatePrepareTimer Call timerPrepare=" +prepareTimer );
		// Any earlier timer is cancelled first, so only one PrepareTimerTask schedule runs at a
		// time.
		if ( prepareTimer != null) {
		    prepareTimer.cancel();
		    prepareTimer = null;
		}
		prepareTimer = new Timer(false);
		PrepareTimerTask t = new PrepareTimerTask(this);
		// The task first runs 500 ms after scheduling, then every 100 ms until the timer is
		// cancelled. The Timer thread is not a daemon.
		prepareTimer.schedule(t, 500, 100);
	}	
		
	/**
	 * Only players built later by createMediaPlayer get this listener; the current player keeps
	 * the one it was created with.
	 */
	public void setBufferingListener(MediaPlayer.OnBufferingUpdateListener mListener){
		bufferingListener = mListener;
	}

	public void setSurfaceHolder(SurfaceHolder holder) {
		surfaceHolder = holder;

        if(Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), "################# setSurfaceHolder : this.playerSurfaceHolder ="+ surfaceHolder);
	}		
    
	public void handleRequest(RtspTransport serverInboundConnection) {
	
		// The inbound connection's status only guards against an empty request; the cache key
		// comes from clientConnection's statusCode.
		String method = serverInboundConnection.statusCode;
		if (method != null && method.length() > 0) {
			String key = "";
			// SETUP keys carry the counter as a suffix and advance it. With cseq at 1 the key is
			// SETUP1 and the next SETUP uses SETUP2, matching the per-track entries
			// performRtspHandshake stores.
			if ("SETUP".equals(method))	{
				key = (clientConnection.statusCode + cseq++);
			} else {
				key = clientConnection.statusCode;
			}
			ArrayList plist = (ArrayList) methodHeaders.get(key);
			// If there is no cached reply of the expected two-element form, nothing is sent to the
			// client.
			if (plist != null && 2 == plist.size()) {
				Object obj1 = plist.get(0);
				String body = (String)plist.get(1);
				
				String sResp = null;
				// OPTIONS gets a fixed reply listing the supported methods instead of the server's
				// cached one.
				if ("OPTIONS".equals(key)) {
					String svrDesp = "relaysrv";
					StringBuilder insb = new StringBuilder();
					insb.append("Server: ").append(svrDesp).append("\r\n");
					insb.append("Content-Length: 0").append("\r\n");
					insb.append("Cseq: 0").append("\r\n");
					insb.append("Public: DESCRIBE,SETUP,TEARDOWN,PLAY,PAUSE,GET_PARAMETER").append("\r\n");					
					insb.append("\r\n");
					sResp = insb.toString();
				} else if ("DESCRIBE".equals(key)) {
					Vector val = (Vector) obj1;
					int start = body.indexOf("a=control:*");
					body = body.substring(start);
					StringBuffer sbuf = new StringBuffer();
					sbuf.append("v=0").append("\r\n");
					sbuf.append("s=").append("\r\n");
					sbuf.append("u=http://").append("\r\n");
					sbuf.append("e=admin@").append("\r\n");
					sbuf.append("o=Relaysrv 1 1 IN IP4 127.0.0.1").append("\r\n");
					sbuf.append("a=X-IBT:5").append("\r\n");
					sbuf.append("a=range:npt=0-").append("\r\n");
					sbuf.append("c=IN IP4 0.0.0.0").append("\r\n");
					sbuf.append("t=0 0").append("\r\n");

					sbuf.append(body);
					body = sbuf.toString();
					 
					if (body.length() > 0) {
						int aidx = 0;
						int bidx = 0;
						// AMR audio fixes the clock at 8000 and the payload at 113. Otherwise the
						// clock is read between the MP4A-LATM rtpmap prefix and the next '/'; for
						// example, a=rtpmap:110 MP4A-LATM/44100/2 gives 44100.
						if (body.indexOf("a=rtpmap:113 AMR/") >= 0 ) {
							clockRate = 8000;
							audioType = 1;
							payloadType = 113;
						} else {
							aidx = body.indexOf("a=rtpmap:110 MP4A-LATM/");
							bidx = aidx + "a=rtpmap:110 MP4A-LATM/".length();
							aidx = body.indexOf("/", bidx);
							String sClock = body.substring(bidx, aidx);
							clockRate = Integer.valueOf(sClock).intValue();
							audioType = 0;
							payloadType = 110;
						}
					}				
					
					int len = val.size();
					StringBuilder insb = new StringBuilder();
					for (int idx = 0; idx < len; ++idx) {
						RtspHeader hdr = (RtspHeader) val.get(idx);
						// Cached headers are replayed in order, with two exceptions: Transport is
						// replaced by transportHeader, and Content-Length is recomputed for the
						// rewritten body.
						if(hdr.name.equals("Transport")){
							insb.append("Transport: ").append(transportHeader).append("\r\n");
						}else if(hdr.name.equals("Content-Length")){
							// The byte count of the body as sendResponse writes it.
							int sLen = body.getBytes().length;
							insb.append(hdr.name).append(": ").append(sLen).append("\r\n");
						}else{
							insb.append(hdr.name).append(": ").append(hdr.value).append("\r\n");					
						}
					}
					insb.append("\r\n");					
					sResp = insb.toString();
					
				} else if ("SETUP1".equals(key)) {
					// Applies the same header rewrite as DESCRIBE to the first track's SETUP
					// reply; the body is sent as cached.
					Vector val = (Vector) obj1;
					int len = val.size();
					StringBuilder insb = new StringBuilder();
					for (int idx = 0; idx < len; ++idx) {
						RtspHeader hdr = (RtspHeader) val.get(idx);
						if(hdr.name.equals("Transport")){
							insb.append("Transport: ").append(transportHeader).append("\r\n");
						}else if(hdr.name.equals("Content-Length")){
							int sLen = body.getBytes().length;
							insb.append(hdr.name).append(": ").append(sLen).append("\r\n");
						}else{
							insb.append(hdr.name).append(": ").append(hdr.value).append("\r\n");					
						}
					}
					insb.append("\r\n");					
					sResp = insb.toString();
				
				} else if ("SETUP2".equals(key)) {
					// Applies the same rewrite to the second track's SETUP reply, which exists
					// only when the handshake set up video.
					Vector val = (Vector) obj1;
					int len = val.size();
					StringBuilder insb = new StringBuilder();
					for (int idx = 0; idx < len; ++idx) {
						RtspHeader hdr = (RtspHeader) val.get(idx);
						if(hdr.name.equals("Transport")){
							insb.append("Transport: ").append(transportHeader).append("\r\n");
						}else if(hdr.name.equals("Content-Length")){
							int sLen = body.getBytes().length;
							insb.append(hdr.name).append(": ").append(sLen).append("\r\n");
						}else{
							insb.append(hdr.name).append(": ").append(hdr.value).append("\r\n");					
						}
					}
					insb.append("\r\n");					
					sResp = insb.toString();
				} else if ("PLAY".equals(key)) {
					Vector val = (Vector) obj1;
					int len = val.size();
					StringBuilder insb = new StringBuilder();					
					String seq1 = null;
					String seq2 = null;
					String time1 = null;
					String time2 = null;
					// Used as the reply's Cseq when the cached PLAY reply has no Cseq header.
					String cseqvalue = "3";
					for (int idx = 0; idx < len; ++idx) {
						RtspHeader hdr = (RtspHeader) val.get(idx);					
						// Parses values in the form updateRtpInfo writes, seq=N;rtptime=T;. seq1
						// takes the text between "seq=" and the next ';', and time1 takes the text
						// after "rtptime=" up to its ';'; for example, seq=100;rtptime=9000; gives
						// 100 and 9000. A value without those semicolons makes substring throw.
						if(hdr.name.equals("RTP-Info")){						
							String str = hdr.value;
							int begindex = str.indexOf("seq=");
							int endindex = str.indexOf(";",begindex);
							seq1 = str.substring(begindex+4,endindex);
							
							begindex = str.indexOf("rtptime=");
							endindex = str.indexOf(";",begindex);
							time1 = str.substring(begindex+8,endindex);
						}else if(hdr.name.equals("RTP-Info-2")){	
							String str = hdr.value;
							int begindex = str.indexOf("seq=");
							int endindex = str.indexOf(";",begindex);
							seq2 = str.substring(begindex+4,endindex);
							
							begindex = str.indexOf("rtptime=");
							endindex = str.indexOf(";",begindex);
							time2 = str.substring(begindex+8,endindex);
						}else if(hdr.name.equalsIgnoreCase("Cseq")){			
							cseqvalue = hdr.value;
						}
					}					

					insb.append("Server: ").append("relaysrv").append("\r\n");					
					// Track 1 takes the RTP-Info values and track 2 takes the RTP-Info-2 values.
					insb.append("RTP-Info: url=trackID=1;seq=" + seq1 + ";rtptime=" + time1 + ",url=trackID=2;seq=" + seq2 + ";rtptime=" + time2).append("\r\n");
					insb.append("Content-Length: 0").append("\r\n");
					insb.append("Cache-Control: no-cache").append("\r\n");
					insb.append("Cseq: " + cseqvalue).append("\r\n");
					insb.append("\r\n");					
					
					sResp = insb.toString();
					clientConnection.setSoTimeout(0);						
				} else {
					// Any other cached method, TEARDOWN included, gets a 200 with empty headers
					// and body.
					sResp = "";
					body = "";
				}
				// A failed send throws E0004. playing is set only after a PLAY reply has gone out.
				if (!clientConnection.sendResponse("200", sResp, body)) {
					throw new PoaException(new ErrorObject("E0004" , "sendPacket to Server fail" ));
				}		
				if ("PLAY".equals(key)){
					playing = true;
				}
			}
		} 	
	}

	
	// refreshes the RTP-Info headers of the stored PLAY response
	protected void updateRtpInfo(RtpPacket videoPacket, RtpPacket audioPacket){
		// The RtspHeader objects inside the cached PLAY entry are changed in place, so the next
		// PLAY reply from handleRequest carries these sequence numbers and timestamps. A null
		// packet leaves its header as it was.
		ArrayList plist = (ArrayList) methodHeaders.get("PLAY");
		if (plist != null && 2 == plist.size()) {
			Object obj1 = plist.get(0);
			String  body = (String) plist.get(1);
			Vector val = (Vector) obj1;
			int len = val.size();
			String val1 = "";
			for (int idx = 0; idx < len; ++idx) {
				RtspHeader hdr = (RtspHeader) val.get(idx);
				if(hdr.name.equals("RTP-Info") && videoPacket != null){
					val1 = "seq=" + videoPacket.sequenceNumber + ";rtptime=" + videoPacket.timestamp + ";";
					hdr.value = val1;

				}else if(hdr.name.equals("RTP-Info-2") && audioPacket != null){
					val1 = "seq=" + audioPacket.sequenceNumber + ";rtptime=" + audioPacket.timestamp + ";";
					hdr.value = val1;

				}
			}
			ArrayList list = new ArrayList();
			list.add(obj1);
			list.add(body);		
			methodHeaders.put("OPTIONS", list);		
			Vector vList = (Vector)obj1;
			
		} 	
	}
	
	public void setDataSource(String type, int port, String url){
		if(Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "setDataSource : " + url);
		// rtspUrl feeds buildRtspUrl and the connect call in createServerListener.
		rtspUrl = url;
		dataSourceUrl = url;
		dataSourcePort = port;
		
		delayMs = defaultDelayMs;
		streamType = 1;
		// A URL ending in 'l' selects streamType 2 and halves the delay from 500 to 250 ms. Any
		// other URL, empty included, keeps type 1 and 500 ms.
		if (rtspUrl.length() > 0) {			
			String preUrl = rtspUrl.substring(rtspUrl.length()-1,rtspUrl.length());
			if (preUrl != null && "l".equals(preUrl)){
				streamType = 2;
				delayMs = defaultDelayMs / 2; 
			}
		}
		
	}	
	
	/**
	 * Only the listed roles are released, but the prepare timer and media player are released on
	 * every call, after playing is cleared.
	 */
	public void releaseRoles(ArrayList roleList){

		playing = false;

		if (roleList.contains( "server")){
			releaseServerListener();
		}
		
		if (roleList.contains( "client")){
			releaseClientListener();
		}
		
		if (roleList.contains( "sender")){
			releaseSenderThread();
		}
		
		releasePrepareTimer();
		releaseMediaPlayer();

	}
	
	private boolean isVideo = true;
	boolean hasVideo = false;

	public void setVideo(boolean b){
		isVideo = b;
	}
		
	/**
	 * Only sets the stop flags for the listed roles and does not interrupt their threads. It then
	 * stops the current player, which must exist.
	 */
	public void stopRoles(ArrayList roleList){

		if (roleList.contains("server")){  // server listener
			serverStopped = true;
		}

		if (roleList.contains("client")){   // client listener
			clientStopped = true;
		}

		if (roleList.contains("sender")){    //sender
			senderStopped = true;
		}
		mediaPlayer.stop();

	}	
	
	/**
	 * The player is created before the roles and the prepare timer is started last, the same order
	 * prepare uses.
	 */
	public void startRoles(ArrayList roleList){
		createMediaPlayer();

		if (roleList.contains("server")){
			createServerListener();
		}

		if (roleList.contains("client")){
			createClientListener();
		}

		if (roleList.contains("sender")){
			createSenderThread();
		}

		startPrepareTimer();
	}
	
	/**
	 * Any failure, PoaException included, is logged and reported as false instead of thrown.
	 */
	public boolean restartServer(){
		boolean restarted = false;
        try {
			releaseServerListener();
			createServerListener();
			restarted = true;
        } catch (Exception ex) {
			if(Logger.isErrorEnabled())
				Logger.error(getClass().getSimpleName(), "restartServer fail: " + ex.getMessage(), ex);
        }
		return restarted;
	}
	
	/**
	 * Rebuilds the player, client listener and prepare timer while the server side keeps running.
	 * Any failure gives false.
	 */
	public boolean restartClient(){
		boolean restarted = false;
		try {

			playing = false;
			releaseClientListener();
			releasePrepareTimer();
			releaseMediaPlayer();
			createMediaPlayer();
			createClientListener();
			startPrepareTimer();		
			restarted = true;

		} catch (Exception ex) {
			if(Logger.isErrorEnabled())
				Logger.error(getClass().getSimpleName(), "restartClient fail: " + ex.getMessage(), ex);
		}
		return restarted;
	}
	
	// audio
	int audioType = 0;   //  0: AAC, HE_AAC, 1: AMR-NB
	/**
	 * RTP payload type of the audio track: 110 for MP4A-LATM or 113 for AMR, set from the DESCRIBE
	 * SDP in handleRequest.
	 */
	int payloadType = 110;	
	
	/**
	 * Runs the server-side handshake in a fixed order: OPTIONS, DESCRIBE, SETUP for track 1, SETUP
	 * for track 2 when video applies, then PLAY. Every failed send or non-200 reply disconnects
	 * serverConnection and throws, so the cache is complete only when the method returns normally.
	 */
	protected void performRtspHandshake() {
		// Clearing first keeps entries from an earlier session from being replayed if this
		// handshake stops part way.
		methodHeaders.clear();
		
		if (!serverConnection.options()) {
			serverConnection.disconnect();
			throw new PoaException(new ErrorObject("E0018", "Send option fail"));
		}
		if (-1 != this.serverConnection.receiveResponse() 
				&& serverConnection.statusCode.equals("200")) {	
			// Each reply's header Vector is cloned so the cached entry keeps its own list even if
			// the connection's Vector is later refilled. Vector.clone is shallow, so the
			// RtspHeader objects are shared.
			Vector clList = (Vector) serverConnection.headers.clone();
			ArrayList list = new ArrayList();
			list.add(clList);
			list.add(serverConnection.body);	
			methodHeaders.put("OPTIONS", list);		
		} else {
			serverConnection.disconnect();
			throw new PoaException(new ErrorObject("E0018", "Send option fail 2"));
		}

		if (!serverConnection.describe()) {
			serverConnection.disconnect();
			throw new PoaException(new ErrorObject("E0018", "Send description fail"));
		}
		int describeResult = serverConnection.receiveResponse();
		// A 404 aborts with E0010; a failed receive or any other non-200 status aborts with E0018.
		if ("404".equals(serverConnection.statusCode)){
			serverConnection.disconnect();
			throw new PoaException(new ErrorObject("E0010", "404 not found recv"));}
		if (-1 == describeResult || !"200".equals(serverConnection.statusCode)) {
			serverConnection.disconnect();
			throw new PoaException(new ErrorObject("E0018", "Send description fail 2"));
		}
		SdpDocument sdp = serverConnection.getSdp();
		Vector clList = (Vector) serverConnection.headers.clone();
		ArrayList list = new ArrayList();
		list.add(clList);
		list.add(serverConnection.body);	
		methodHeaders.put("DESCRIBE", list);
        // parse the secured attribute and pass its IV to the controller

        String secured_key = "secured";
        // A secured attribute needs both a controller encryption key and an iv= part; the hex text
        // after iv= becomes the crypto IV. A missing iv= (parts[1] out of range), or any exception
        // while decoding, ends with E0020.
        if(sdp.attributes.get(secured_key) != null) {

            if (controller.getEncryptionKey() != null) {
                String h2 = (String) sdp.attributes.get(secured_key);

                try {
                    String[] parts = h2.split("iv=");
                    String h3 = parts[1];
                    byte[] iv = Util.hexStrToByteArray(h3);
                    controller.setCryptoIV(iv);
                    Logger.debug(getClass().getSimpleName(), " hashedcryptoIV=" + h3);
                } catch (Exception ex) {
                    serverConnection.disconnect();
                    throw new PoaException(new ErrorObject("E0020", "SDP Contains secured attribute but no iv included."));
                }
            } else {
                serverConnection.disconnect();
                throw new PoaException(new ErrorObject("E0020", "SDP Contains secured attribute but no randKey exist."));
            }
        }				
		
		hasVideo = false;
		// Video counts as present only if the body names trackID=2 at an index above 0.
		int idx = serverConnection.body.indexOf("a=control:trackID=2");
		if (idx > 0) {
			hasVideo = true;
		}
		Map<String, Boolean> hasVideoMap = new HashMap<String, Boolean>();
		hasVideoMap.put("hasVideo", hasVideo);		

		// Track 1 is set up with the range argument "0-1"; track 2 below uses "2-3".
		if (!serverConnection.setupTransport("/trackID=1", "0-1")) {
			serverConnection.disconnect();
			throw new PoaException(new ErrorObject("E0018", "Send setup fail"));
		}
		if (-1 != this.serverConnection.receiveResponse()
				&& serverConnection.statusCode.equals("200")) {
			Vector clList1 = (Vector) serverConnection.headers.clone();
			ArrayList list1 = new ArrayList();
			list1.add(clList1);
			list1.add(serverConnection.body);	
			methodHeaders.put("SETUP1", list1);		
			
		} else {
			serverConnection.disconnect();
			throw new PoaException(new ErrorObject("E0018", "Send setup fail 2"));
		}
		
		// The second SETUP runs only when isVideo is true and the SDP has a second track.
		// Otherwise no SETUP2 entry exists and handleRequest answers no second SETUP.
		if(isVideo && hasVideo){
			if (!serverConnection.setupTransport("/trackID=2", "2-3")) {
				serverConnection.disconnect();
				throw new PoaException(new ErrorObject("E0018", "Send video setup fail"));
			}
			if (-1 != this.serverConnection.receiveResponse()
					&& serverConnection.statusCode.equals("200")) {
				Vector clList2 = (Vector) serverConnection.headers.clone();
				ArrayList list2 = new ArrayList();
				list2.add(clList2);
				list2.add(serverConnection.body);	
				methodHeaders.put("SETUP2", list2);		
			} else {
				serverConnection.disconnect();
				throw new PoaException(new ErrorObject("E0018", "Send video setup fail 2"));
			}
		}	
		
		if (!serverConnection.play(0.0, 1f)) {
			serverConnection.disconnect();
			throw new PoaException(new ErrorObject("E0004", "Send play fail"));
		}
		
		if (-1 != this.serverConnection.receiveResponse()
				&& serverConnection.statusCode.equals("200")) {
			Vector clList2 = (Vector) serverConnection.headers.clone();
			ArrayList list2 = new ArrayList();
			list2.add(clList2);
			list2.add(serverConnection.body);	
			methodHeaders.put("PLAY", list2);		
			} else {
			serverConnection.disconnect();
			throw new PoaException(new ErrorObject("E0004", "Send play fail 2"));
		}		
	
		// TEARDOWN caches the same PLAY reply headers and body, cloned again, because no TEARDOWN
		// is sent to the server here.
		Vector clList3 = (Vector) serverConnection.headers.clone();
		ArrayList list3 = new ArrayList();
		list3.add(clList3);
		list3.add(serverConnection.body);	
		methodHeaders.put("TEARDOWN", list3);

		// The controller's timeout replaces whatever timeout was in force during the handshake.
		serverConnection.setSoTimeout(controller.getRtspSocketSoTimeOut());
	}	
	
	/**
	 * Creates the parts in the order player, server listener, client listener, sender, prepare
	 * timer. A PoaException passes through unchanged, and any other exception is wrapped as E0003.
	 */
	public void prepare() {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "prepare = m_bIsVideo"+ isVideo);
		
		try {
                if (Statistics.enabled) {
                    statistics.startStatistics();
                }
		createMediaPlayer();
		createServerListener();	
		
		createClientListener();		
		
		createSenderThread();

		startPrepareTimer();

        } catch (PoaException e) {
			if(Logger.isErrorEnabled())
				Logger.error(getClass().getSimpleName(), ""+getClass().getSimpleName() + ":: 1: "+ e.getMessage() , e);
			throw e;
        }catch (Exception e) {
			if(Logger.isErrorEnabled())
				Logger.error(getClass().getSimpleName(), ""+getClass().getSimpleName() + ":: 3: "+ e.getMessage() , e);
			throw new PoaException(new ErrorObject("E0003", "Proxy Player init fail!!!!" ), e);
        }
	}	
	
	/**
	 * Signals the sender through its flag and an interrupt. The thread is not joined, and the
	 * field keeps the old thread.
	 */
	public void releaseSenderThread(){
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), " ReleaseSenderThread Call");
		if ( senderThread != null) {
			senderStopped = true;
			if (!senderThread.isInterrupted())
				senderThread.interrupt();
		}
	}

    /**
     * The current player goes into mediaPlayerPool and a new MediaPlayerReleaser thread is
     * started, so the caller does not wait for it. The field still refers to this player until
     * createMediaPlayer replaces it.
     */
    public void releaseMediaPlayer() {
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), "ReleaseMediaPlayer Call!!!!!!!!!!!!!");
        mediaPlayerPool.add(mediaPlayer);
        Thread releaseMediaPlayerThread = new Thread(new MediaPlayerReleaser(this));
        releaseMediaPlayerThread.start();
    }
	
	/**
	 * All stop flags are set before the release calls, so each thread can see the stop request
	 * even before its interrupt arrives.
	 */
	public void release(){	
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "release q Size="+ pendingRequests.size());
        if (Statistics.enabled) {
		statistics.stopStatistics();
        }
		
		serverStopped = true;
		clientStopped = true;
		senderStopped = true;
		
		playing = false;

		releaseServerListener();

		releaseClientListener();

		releaseSenderThread();
		releasePrepareTimer();
		releaseMediaPlayer();		
	}

	/**
	 * Shortens the server connection timeout to the low-latency value and sets the flags without
	 * interrupting threads. serverConnection and mediaPlayer must already exist.
	 */
	public void stop(){
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "Stop");
		serverConnection.setSoTimeout(Config.rtspSocketSoTimeOutForMinLatency);
		serverStopped = true;
		clientStopped = true;
		senderStopped = true;
		mediaPlayer.stop();
	}

	public void createSenderThread() {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), " CreateSenderThread Call");
		senderThread = new UdpSenderThread(this);
		// The flag is cleared before start so the new thread does not see a stop request left from
		// the last release. playing stays false until the next PLAY reply.
		senderStopped = false;
		playing = false;
		senderThread.start();
	}
	
	public void createMediaPlayer(){
		if (Logger.isDebugEnabled())
		    Logger.debug(getClass().getSimpleName(), "CreateMediaPlayer Call!!!!!!!!!!!!! m_Player="+mediaPlayer);
		// A new player replaces the field; the previous player is not released here.
		mediaPlayer =  new android.media.MediaPlayer();
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "CreateMediaPlayer Call2");
		mediaPlayer.setOnPreparedListener(new MediaPreparedListener(this));
        mediaPlayer.setOnErrorListener(new MediaErrorListener(this));
		
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "CreateMediaPlayer Call 3 : playerSurfaceHolder="+surfaceHolder);

		if (Logger.isDebugEnabled())
		Logger.debug(getClass().getSimpleName(), "CreateMediaPlayer Call 4");
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		if (Logger.isDebugEnabled())
		Logger.debug(getClass().getSimpleName(), "CreateMediaPlayer Call 5");
		mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
		if (Logger.isDebugEnabled())
		Logger.debug(getClass().getSimpleName(), "CreateMediaPlayer Call 6");
	}

	public void createClientListener() {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), " CreateClientListener Call");
		clientListener = new RtspListenerThread(this);
		boolean success = false;
		// Makes up to retryCount (3) attempts with no pause between them. clientStopped is cleared
		// just before the thread starts, and after the last failure E0003 is thrown.
		for (int i = 0; retryCount > i; ++i) {
			if (this.clientListener.reopenServerSocket()) {
				success = true;
				clientStopped = false;
				clientListener.start ();
				break;
			}	
		}
		if (!success ) {
			throw new PoaException(new ErrorObject("E0003", "CreateClientListener Connect Fail!!!!" ));
		}
	}

	public void createServerListener() {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), " CreateServerListener Call");
		serverListener = new ServerListenerThread(this);
		boolean success = false;
		// Uses the same retry scheme, with connect(rtspUrl) as each attempt and serverStopped
		// cleared before start.
		for (int i = 0; retryCount > i; ++i) {
			if (this.serverListener.connect(rtspUrl)) {
				success = true;
				serverStopped = false;
				serverListener.start ();
				break;
			}	
		}
		if (!success ) {
			throw new PoaException(new ErrorObject("E0003", "CreateServerListener Connect Fail!!!!" ));
		}
	}	

	public int getDelayMs() {
		return delayMs;
	}

    public int getPendingCount() {
        return pendingRequests.size();
    }

	public void releaseServerListener(){
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), " ReleaseServerListener Call");
		if ( serverListener != null){
			serverStopped = true;
			if ( !serverListener.isInterrupted ()) {
				serverListener.interrupt ();
			}	
		}
		// The server connection is disconnected only while it is still connected.
		if (serverConnection != null && serverConnection.isConnected()) {
			serverConnection.disconnect();
		}
	
	}
	
	public void releaseClientListener(){
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), " ReleaseClientListener Call");		
		
		if ( clientListener != null) {
			clientStopped = true;
			if (!clientListener.isInterrupted () ){
				clientListener.interrupt ();
			}	
			// Unlike the server listener's field, this field is cleared, so a later release skips
			// the interrupt.
			clientListener = null; 
		}
		
		if (clientConnection != null && clientConnection.isConnected()) {
			clientConnection.disconnect();
		}		
		// Any exception while closing is ignored, including the NullPointerException when
		// serverSocket was never set.
		try {
			if ( !serverSocket.isClosed()) {
				serverSocket.close();
			}
		} catch (Exception e) {
		}		
	}

	
	public void releasePrepareTimer(){
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), " ReleasePrepareTimer Call");	
		if ( prepareTimer != null) {
		    prepareTimer.cancel();
		    prepareTimer = null;	
		}
	}	


}
