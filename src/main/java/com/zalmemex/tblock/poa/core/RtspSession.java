/*
 * Runs an RTSP playback session over one connection. Media arrives as RTP and RTCP packets
 * interleaved on that connection. prepare performs OPTIONS, DESCRIBE and one SETUP per track,
 * retrying once with credentials after a 401. It turns the SDP into a parameter map and records
 * the interleaved channel of each audio, video and meta track. After that, readStatus
 * demultiplexes incoming packets by channel, and readNext carries out queued PLAY and video-filter
 * commands. sendPlay, sendPause and stopAndWait share the started flag and the controller state to
 * tell a fresh start apart from a resume after pause or seek.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.exception.RtspException;
import com.zalmemex.tblock.poa.rtp.RtcpPacket;
import com.zalmemex.tblock.poa.rtp.RtpPacket;
import com.zalmemex.tblock.poa.rtp.RtspClient;
import com.zalmemex.tblock.poa.rtp.RtspHeader;
import com.zalmemex.tblock.poa.rtp.SdpDocument;
import com.zalmemex.tblock.poa.rtp.SdpMedia;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

public class RtspSession extends StreamReceiver {
	/**
	 * Comes from the controller and is shared with it. prepare, readStatus, sendPlay and sendPause
	 * all read and write the same client, so its headers and statusCode always describe the most
	 * recent response received.
	 */
	private RtspClient rtsp;
	/**
	 * Clock rate from the video rtpmap. For example, "96 H264/90000" gives 90000.
	 */
	int videoSampleRate;
	
	public RtspSession(Receiver audioReceiver, Receiver videoReceiver,
			Controller controller, boolean isRtcpMode) {
		super(audioReceiver, videoReceiver, controller);
		this.rtsp = controller.getRtsp();
		// In this mode prepare does no RTSP exchange at all, and stop leaves the connection and
		// both receivers alone.
		this.suppressNotify = isRtcpMode;
	}
	
	/**
	 * Reads the channel from the Transport header of the last SETUP response. Only the single
	 * character after "interleaved=" is parsed, so "interleaved=2-3" gives 2. On any failure, such
	 * as a missing header or a non-digit, it logs and returns defaultChannelId.
	 */
	private int parseInterleavedChannel(RtspClient rtsp, int defaultChannelId){
		int result = defaultChannelId;
		try{
			String setupStr = findHeaderValue(rtsp,"Transport");
			String keyStr = "interleaved=";
			int startIdx = setupStr.indexOf(keyStr);
			int tempChannelId = new Integer(setupStr.substring(startIdx+keyStr.length(), startIdx+keyStr.length()+1));
			result = tempChannelId;
			
		}catch(Exception e){
			Logger.error(getClass().getSimpleName(),"error in getChannelIdFromSetupResponse", e);
		}
		if(Logger.isDebugEnabled()){
			Logger.debug(getClass().getSimpleName(), "### tempChannelId=" + result);
		}
		return result;
	}
	
	/**
	 * Finds the rtptime value for one track in an RTP-Info header. It first locates "trackID="
	 * plus tsType, falls back to tsType alone, and then takes the next "rtptime=" from there. For
	 * "url=trackID=1;seq=5;rtptime=1000,url=trackID=2;seq=7;rtptime=2000" with tsType "2", the
	 * result is 2000. It returns 0 when there is no rtptime or parsing fails.
	 */
	private long parseRtpTimestamp(RtspHeader hf,String tsType){
		long ts = 0;
		Logger.debug("onStarted", "parseTsFromPlayResponse : " + tsType + " hf.strValue : " + hf.value);

		try{
			String rawSdp = hf.value;
			String trackStr = "trackID=" + tsType;
			int startPos = rawSdp.indexOf(trackStr);
			if(startPos == -1){
				startPos = rawSdp.indexOf(tsType);
			}
			// If neither search found the track, startPos stays -1, and indexOf with a negative
			// start searches from 0, so the first rtptime in the header is used.
			if(rawSdp.indexOf("rtptime=") != -1){
				trackStr = "rtptime=";
				startPos = rawSdp.indexOf(trackStr,startPos);
				startPos += trackStr.length();
				// The value ends at the first of ";,", ",", or ";" that is found, in that order,
				// otherwise at the end of the header. With tsType "1" in the example above, this
				// yields "1000".
				int endPos = rawSdp.indexOf(";,",startPos);
				if(endPos == -1)
					endPos = rawSdp.indexOf(",",startPos);
				if(endPos == -1)
					endPos = rawSdp.indexOf(";",startPos);
				if(endPos == -1)
					endPos = hf.value.length();
				String strTs = rawSdp.substring(startPos, endPos);
				Logger.debug(getClass().getSimpleName(), "strTs : " + strTs);
				ts = new Long(strTs);
			}
		}catch(Exception e){
			if(Logger.isErrorEnabled())
				Logger.error("onStarted", "parseTsFromPlayResponse error" , e);
			
		}
		return ts;
	}
	
	/**
	 * Maps a receiveData status to an error. -3 is a reset by the peer, -2 a timeout, -4 a closed
	 * socket and 0 an unparsable response. Any other value becomes the generic E0022.
	 */
	private ErrorObject errorForStatus(int status){
		if(status == -3){
			return new ErrorObject("E0011","connection reset by peer");
		}else if( status == -2){
			return new ErrorObject("E0012","socket timeout");
		}else if( status == -4){
			return new ErrorObject("E0027","socket aleardy closed");
		}else if( status == 0){
			return new ErrorObject("E0028","invalid rtsp response received");
		}else{
			return new ErrorObject("E0022","unknown rtsp error");
		}
	}
	
	/**
	 * Returns the value of the first header whose name matches exactly, case included, or null if
	 * there is none.
	 */
	private String findHeaderValue(RtspClient rtsp,String keyStr){
		Vector headers = rtsp.headers;
		String value = null;
		for(int i=0;i < headers.size();i++){
			RtspHeader hf = (RtspHeader)headers.get(i);
			if( hf.name.equals(keyStr)){
				value = hf.value;
				break;
			}
		}
		return value;
	}
	
	/**
	 * Classifies every SDP media entry and records its key. An audio key goes into contentBase, a
	 * video key into streamName and any other media into transportMode; the paused flag marks that
	 * a meta track exists. The flags are cleared first so a repeated prepare starts fresh. When
	 * two tracks share a kind, the key visited last wins, in the map's own iteration order.
	 */
	private Map parseSdpTracks(Map param,SdpDocument sdp){
		param.put("hasAudio", "N");
		param.put("hasVideo", "N");
		this.audioEnabled = false;
		this.videoEnabled = false;
		this.paused = false;
		
		Iterator it = sdp.channels.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			SdpMedia media = (SdpMedia)sdp.channels.get(key);
			// Audio counts only when parseAudioTrack recognises the codec. Otherwise hasAudio
			// stays "N" and no audio SETUP is sent.
			if( media.media.equalsIgnoreCase("audio")){
				if( parseAudioTrack(param,media) ){
					param.put("hasAudio", "Y");
					this.audioEnabled = true;
					contentBase = key;
				}
			}else if( media.media.equalsIgnoreCase("video")){
				// Video is always enabled here. An unsupported or incomplete video description
				// throws from parseVideoTrack instead.
				parseVideoTrack(param,media);
				streamName = key;
				param.put("hasVideo", "Y");
				this.videoEnabled = true;
			}else{
				if(Logger.isDebugEnabled()){
					Logger.debug(getClass().getSimpleName(),"parseSdp : non a/v track ");
				}
				// hasMeta is written only when such a track appears. It is never reset to "N".
				parseMetaTrack(param,media);
				param.put("hasMeta", "Y");
				this.paused = true;
				transportMode = key;
				
			}
		}
		return param;
	}
	
	/**
	 * Stores the RTP-Info rtptime of each enabled track as its base timestamp and sets disabled
	 * tracks to 0. The keys recorded by parseSdpTracks select the track within the header.
	 */
	private void applyBaseTimestamps(RtspHeader hf){
		if ( this.audioEnabled){
			long ts = parseRtpTimestamp(hf,contentBase);
			this.controller.setAudioBaseTS(ts);
			
		}else{
			this.controller.setAudioBaseTS(0);
			
		}
		if ( this.videoEnabled){
			long ts = parseRtpTimestamp(hf,streamName);
			this.controller.setVideoBaseTS(ts);
			
		}else{
			this.controller.setVideoBaseTS(0);
			
		}
		if ( this.paused){
			long ts = parseRtpTimestamp(hf,transportMode);
			this.controller.setMetaBaseTS(ts);
			
		}else{
			this.controller.setMetaBaseTS(0);
			
		}
		
	}
	
	/**
	 * Reads one response and throws the mapped error when receiveData returns 0 or less. The
	 * caller still has to check statusCode, because a positive status only means that something
	 * was received.
	 */
	private void checkResponse(RtspClient rtsp){
		int status = rtsp.receiveData();
		if( status <= 0){
			throw new PoaException(errorForStatus(status));
		}
	}
	
	/**
	 * Stores local time minus the server's Date header, in milliseconds, as msecDiffWithServer.
	 * For example, a server clock running 2.5 s behind gives 2500. The value is -1 if the header
	 * cannot be parsed, and nothing is stored when the header is absent.
	 */
	private void parseServerDate(RtspClient rtsp,Map param){
		Date sysTime = new Date(System.currentTimeMillis());
		String raw = findHeaderValue(rtsp,"Date");
		long timeDiff = -1;
		if( raw != null){
			try{
				TimeZone tz = TimeZone.getTimeZone("GMT-0:00");
				Calendar localCal = Calendar.getInstance(tz);
				
				SimpleDateFormat dtformat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",Locale.ENGLISH);
				Date serverDate = dtformat.parse(raw);
				
				Calendar svrCal = Calendar.getInstance(tz);
				svrCal.setTime(serverDate);
				// Both calendars use the same GMT zone, so the difference is purely the epoch
				// offset.
				timeDiff = localCal.getTimeInMillis() - svrCal.getTimeInMillis() ;
				if(Logger.isDebugEnabled())
					Logger.debug(getClass().getSimpleName(), "localCal=" + localCal.get(Calendar.YEAR)   + " " + (localCal.get(Calendar.MONTH) + 1) + "/"  + localCal.get(Calendar.DATE)  + " " + localCal.get(Calendar.HOUR_OF_DAY) + ":" +localCal.get(Calendar.MINUTE)   + ":" + localCal.get(Calendar.SECOND) + "." + localCal.get(Calendar.MILLISECOND));
				if(Logger.isDebugEnabled())
					Logger.debug(getClass().getSimpleName(), "svrCal=" + svrCal.get(Calendar.YEAR)   + " " + (svrCal.get(Calendar.MONTH) + 1) + "/"  + svrCal.get(Calendar.DATE)  + " " + svrCal.get(Calendar.HOUR_OF_DAY) + ":" +svrCal.get(Calendar.MINUTE)   + ":" + svrCal.get(Calendar.SECOND) + "." + svrCal.get(Calendar.MILLISECOND));
			}catch(ParseException e){
				if (Logger.isErrorEnabled()){
					Logger.error(getClass().getSimpleName(), "Server date time parsing exception", e);
				}
			}
		
			if(Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "msecDiffWithServer=" + timeDiff + " : param=" + param);
			param.put("msecDiffWithServer", timeDiff);
		}
	}
	
	/**
	 * The rate is the last '/' field of rtpmap. For example, "98 x-meta/90000" gives 90000, and a
	 * non-numeric last field throws NumberFormatException to the caller.
	 */
	private void parseMetaTrack(Map param ,SdpMedia media){
		String rtpmap = (String)media.attributes.get("rtpmap");
		if( rtpmap != null){
			String strs[] = rtpmap.split("/");
			if ( strs.length > 0){
				param.put("metaSampleRate", Integer.parseInt(strs[strs.length-1]));
			}
			
		}
	}
	
	/**
	 * Derives the audio decoder settings and returns false for an unknown codec. Each check uses
	 * indexOf greater than 0, so a codec name must follow the payload number, as in "97 AMR/8000".
	 * The first match in the listed order wins. Without rtpmap at all, it falls back to PCMU at
	 * 8000 Hz mono and still returns true.
	 */
	private boolean parseAudioTrack(Map param,SdpMedia media){
		if(Logger.isDebugEnabled()){
			Logger.debug(getClass().getSimpleName(),"parseAudioSdp");
		}
		String rtpmap = (String)media.attributes.get("rtpmap");
		int channelNum = 1;
		if( rtpmap != null){
			String strs[] = rtpmap.split("/");
			// AMR, iLBC and speex are fixed at 8000 Hz whatever the rtpmap says, and channelNum
			// stays 1, which gives mono output.
			if( rtpmap.indexOf("AMR") > 0){
				clockRate = 8000;
				param.put("encodedAudioType",3);
			}
			else if ( rtpmap.indexOf("iLBC") > 0){
				clockRate = 8000;
				param.put("encodedAudioType",4);
			}
			else if ( rtpmap.indexOf("speex") > 0){
				clockRate = 8000;
				param.put("encodedAudioType",5);
			}
			else if ( rtpmap.indexOf("MP4A-LATM") > 0){
				// The last two fields are read as channels and rate. For example, "96
				// MP4A-LATM/44100/2" gives 2 channels at 44100 Hz.
				channelNum = new Integer(strs[strs.length-1]);
				clockRate = new Integer(strs[strs.length-2]);
				rtpFormat = 100;

				param.put("encodedAudioType",1);
			}
			else if ( rtpmap.indexOf("mpeg4-generic") > 0){
				//fmtp=96 streamtype=5; profile-level-id=1; mode=AAC-main; sizelength=13; indexlength=3; indexdeltalength=3; config=0000120856E500
				//a=rtpmap:96 mpeg4-generic/44100/2
				//a=rtpmap:96 mpeg4-generic/32000
				if( strs.length == 3){
					channelNum = new Integer(strs[strs.length-1]);
					clockRate = new Integer(strs[strs.length-2]);
				}else{
					if (strs.length == 2){
						clockRate = new Integer(strs[strs.length-1]);
					}
					channelNum = 0;
				}
				String fmtp = (String)media.attributes.get("fmtp");
				if(fmtp.indexOf("AAC-hbr") > 0){
					rtpFormat = 111;
				}else{
					rtpFormat = 110;
				}
				String configStr = Util.parseSDP(fmtp, "config=", ";");
				Logger.debug(getClass().getSimpleName(), "mpeg4-generic config : " + configStr);
				param.put("audioConfig",configStr);
				
				param.put("encodedAudioType",1);
			}
			else if ( rtpmap.indexOf("PCMA") > 0){
				// Only the last field is read, so "8 PCMA/8000" gives 8000. A trailing channel
				// count such as "/8000/1" would be taken as the rate instead.
				clockRate = new Integer(strs[strs.length-1]);
				param.put("encodedAudioType",6);
				param.put("profile", "PCMA");
			}
			else if ( rtpmap.indexOf("PCMU") > 0){
				clockRate = new Integer(strs[strs.length-1]);
				param.put("encodedAudioType",6);
				param.put("profile", "PCMU");
			}
			else if ( rtpmap.indexOf("mpa") > 0 || rtpmap.indexOf("MPA") > 0 ){
				//a=rtpmap:12 MPA/90000
				
				if( strs.length == 3){
					channelNum = new Integer(strs[strs.length-1]);
					clockRate = new Integer(strs[strs.length-2]);
				}else{
					if (strs.length == 2){
						clockRate = new Integer(strs[strs.length-1]);
					}
					channelNum = 0;
				}
				param.put("encodedAudioType",2);
			}else{
				return false;
			}
			// The decoder type chosen above is reused as the payload format for this session.
			payloadFormat = (Integer) param.get("encodedAudioType");
			// 12: stereo output, 4: mono output
			int channelConfig=channelNum == 2?12:4;
			param.put("audioSampleRate", clockRate);
			param.put("channelConfig", channelConfig);
			// 16 bit PCM
			param.put("encodingPcmBitConfig", 2);
			if(Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: channelNum=" + channelNum + " : audioSampleRate=" + clockRate);
		}else{
			// clockRate is not touched on this path, so it keeps any earlier value. Only the map
			// carries 8000.
			payloadFormat = 6;
			param.put("encodedAudioType",6);
			param.put("profile", "PCMU");
			param.put("audioSampleRate", 8000);
			param.put("channelConfig", 4);
			param.put("encodingPcmBitConfig", 2);
			
		}
		// ptime, in milliseconds, becomes the default buffer length. When it is absent, a SosModel
		// above 100 uses 60 ms and any other model uses 20 ms.
		if(media.attributes.get("ptime") != null){
			int buffer = new Integer((String)media.attributes.get("ptime"));
			param.put("ptime", buffer);
			defaultBufferMs = buffer;
		}else{
			if( controller.getSosModel() > 100){
				defaultBufferMs = 60;
			}else{
				defaultBufferMs = 20;
			}
			param.put("ptime", defaultBufferMs);
			
		}
		// VAD on the source is enabled only when "vbr=vad" appears after the first character of
		// fmtp. Without fmtp, the previous setting is left unchanged.
		if(media.attributes.get("fmtp") != null){
			String str = (String)media.attributes.get("fmtp");
			if( str.indexOf("vbr=vad") > 0){
				this.controller.setVadEnabledSource(true);
			}else{
				this.controller.setVadEnabledSource(false);
			}
		}
		return true;
	}
	
	/**
	 * Interrupts the reader thread and blocks the caller until that thread has ended.
	 */
	final void stopAndWait(){
		if(thread != null && thread.isAlive()){
			thread.interrupt();
		}
		// This marks the next PLAY as a restart. sendPlay then keeps the seek range, adding 0.05
		// s, or sends -1 after a pause, and calls resume once before clearing the flag.
		this.started = true;
		// wait() needs the monitor of the object it is called on, hence the lock on the current
		// thread. It polls every 50 ms until the reader thread has ended, and gives up at the
		// first exception. thread must be non-null here.
		synchronized(Thread.currentThread()){
			while(thread.isAlive()){
				try{
					Thread.currentThread().wait(50);
				}catch(Exception e){
					if(Logger.isErrorEnabled()){
						Logger.error(getClass().getSimpleName(), "pause exception : " + e.getMessage() ,e );
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Writes width and height as strings. A forced size takes precedence over the SDP size and
	 * also sets forcedVideoSize. A rotation of exactly 90 swaps the two, so "640","480" becomes
	 * width 480 and height 640; any other rotation keeps the order.
	 */
	private void putVideoSize(Map param,String videoSize[],int rotation){
		if( rotation == 90){
			if( forcedVideoWidth != -1 && forcedVideoHeight != -1){
				param.put("videoHeight", forcedVideoWidth + "");
				param.put("videoWidth", forcedVideoHeight  + "");
				param.put("forcedVideoSize", true);
			}else{
				param.put("videoHeight", videoSize[0]);
				param.put("videoWidth", videoSize[1]);
			}
		}else{
			if( forcedVideoWidth != -1 && forcedVideoHeight != -1){
				param.put("videoWidth", forcedVideoWidth + "");
				param.put("videoHeight", forcedVideoHeight + "");
				param.put("forcedVideoSize", true);
			}else{
				param.put("videoWidth", videoSize[0]);
				param.put("videoHeight", videoSize[1]);
			}
		}
		if(Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "videoWidth=" + param.get("videoWidth") + ", videoHeight=" + param.get("videoHeight")); 
	}
	
	/**
	 * Requires rtpmap and fmtp and throws E0016 or E0019 otherwise. H264 takes its parameters from
	 * fmtp. MP4V and JPEG take the size from "framesize:" in fmtp, and MP4V also needs "config=".
	 * A separate framesize attribute, when present, sets the size again after that.
	 */
	private void parseVideoTrack(Map param,SdpMedia media){
		if(Logger.isDebugEnabled()){
			Logger.debug(getClass().getSimpleName(),"parseVideoSdp");
		}
		String rtpmap = (String)media.attributes.get("rtpmap");
		if( rtpmap != null){
			String strs[] = rtpmap.split("/");
			// The field after the first '/' is taken as the rate, so "96 H264/90000" gives 90000.
			// A missing field throws ArrayIndexOutOfBoundsException.
			videoSampleRate = new Integer(strs[1].trim());
			
			param.put("videoSampleRate", videoSampleRate);
			if(Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: videoSampleRate=" + videoSampleRate);
			if ( rtpmap.indexOf("MP4V") > 0){
				param.put("encodedVideoType",2);
				codecType = 2;
			}else if(rtpmap.indexOf("JPEG") > 0) {
				param.put("encodedVideoType",1);
				codecType = 1;
			} else if(rtpmap.indexOf("H264") > 0) {
				param.put("encodedVideoType",3);
				codecType = 3;
			}else{
				throw new PoaException(new ErrorObject("E0016","unsupported video codec :rtpmap=" + rtpmap));
			}
		}else{
			throw new PoaException(new ErrorObject("E0019","SDP Content Error : rtpmap is not included"));
		}

		// Rotation stays 0 unless a rotated attribute is present, and it must then be an integer.
		int rotation=0;
		String rotated =(String)media.attributes.get("rotated");
		Logger.debug(getClass().getSimpleName(), "ROTATING : rotated=" + rotated);
		if(rotated != null){
			param.put("videoRotation", rotated);
			rotation = new Integer(rotated);
		}

		String fmtp = (String)media.attributes.get("fmtp");
		if(fmtp == null){
			throw new PoaException(new ErrorObject("E0019","SDP Content Error : fmtp is not included"));
		}
		Logger.debug(getClass().getSimpleName(), "fmtp=" + fmtp); 
		Logger.debug(getClass().getSimpleName(), "rtpmap=" + rtpmap); 
		
		if(rtpmap.indexOf("H264") > 0) {
			String packetizationMode;
			String profileLevelId;
			String spropParameterSets;
			int idx1;
			int idx2;
			try {
				// The shorter key "packetization-mod=" is tried first, then "packetization-mode=".
				// Each value runs up to the next ';'.
				idx1 = fmtp.indexOf("packetization-mod=");
				idx2 = fmtp.indexOf(";", idx1 + "packetization-mod=".length());
				String val = fmtp.substring(idx1 + "packetization-mod=".length(), idx2);
				packetizationMode = val;
				if(idx1 < 0) {
					idx1 = fmtp.indexOf("packetization-mode=");
					idx2 = fmtp.indexOf(";", idx1 + "packetization-mode=".length());
					val = fmtp.substring(idx1 + "packetization-mode=".length(), idx2);
					packetizationMode = val;
					if(idx1 < 0) {
						throw new Exception();
					}
				}
				// profile-level-id must be followed by a ';'. Any exception in this block,
				// including one from substring, becomes the same E0019 error that quotes the fmtp
				// text.
				idx1 = fmtp.indexOf("profile-level-id=");
				if(idx1 < 0) {
					throw new Exception();
				}
				idx2 = fmtp.indexOf(";", idx1 + "profile-level-id=".length());
				val = fmtp.substring(idx1 + "profile-level-id=".length(), idx2);
				profileLevelId = val;
				
				idx1 = fmtp.indexOf("sprop-parameter-sets=");
				if(idx1 < 0) {
					throw new Exception();
				}
				// sprop-parameter-sets takes everything after the key up to the end of fmtp, so it
				// has to be the last parameter.
				val = fmtp.substring(idx1 + "sprop-parameter-sets=".length());
				spropParameterSets = val;
	
				param.put("packetizationMode", packetizationMode);
				param.put("profileLevelId", profileLevelId);
				param.put("spropParameterSets", spropParameterSets);
			} catch(Exception e) {
				throw new PoaException(new ErrorObject("E0019","SDP Content Error : Mandantory attribute is not included in fmtp : " + fmtp));
			}
		}else{
			String videoSize[];
			String str = Util.parseSDP(fmtp, "framesize:", ";");
			if(str == null){
				throw new PoaException(new ErrorObject("E0019","SDP Content Error : Mandantory attribute is not included : " + "framesize:"));
			}
			// "framesize:640-480;" gives width "640" and height "480" before any rotation swap.
			videoSize = str.split("-");
			putVideoSize(param,videoSize,rotation);
			if(Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: videoWidth=" + videoSize[0] + " : videoHeight=" + videoSize[1]);
			if ( rtpmap.indexOf("MP4V") > 0){
				str = Util.parseSDP(fmtp, "config=", ";");
				if(str == null){
					throw new PoaException(new ErrorObject("E0019","SDP Content Error : Mandantory attribute is not included : " + "config="));
				}
				param.put("videoConfig", str);
			}
		}
		
		// The format is "<payload> <w>-<h>". For "100 800-600", the second token "800-600"
		// replaces the size taken from fmtp.
		String framesize =(String)media.attributes.get("framesize");
		if( framesize != null){
			//framesize= 100 800-600
			String strs[] = framesize.split(" ");
			if( strs[1] != null){
				String videoSize[] = strs[1].split("-");
				putVideoSize(param,videoSize,rotation);
				if(Logger.isDebugEnabled())
					Logger.debug(getClass().getSimpleName(), "videoRotation=" + rotation+ " : videoWidth=" + videoSize[0] + " : videoHeight=" + videoSize[1]);
			}
		}

	}
	
	/**
	 * Setting queueOpen makes connect skip any further connection attempt. The open connection is
	 * then closed.
	 */
	@Override	
	public void reset(){
		queueOpen = true;
		if(rtsp!=null && rtsp.isConnected()){
			rtsp.disconnect();
		}
	}
	
	/**
	 * Drains every queued command without blocking, each time it is called. PLAY carries a Float
	 * start position, and PLAY with absolute time carries a path String. The discard and keep
	 * commands toggle closed, which gates video packets in readStatus.
	 */
	@Override
	protected void readNext(){
		MediaFrame frame=null;
		while(true){
			frame = queue.poll();
			if(frame == null){
				break;
			}
			if(Logger.isDebugEnabled()){
				Logger.debug(getClass().getSimpleName(),"executeCommand ::" + frame.dataType);
			}
			if(frame.dataType == PoaConst.QUEUE_ELEMENT_TYPE_COMMAND_RTSP_PLAY){ // play request
				float range = ((Float)frame.context).floatValue();
				this.sendPlay(false, range, null);
			}else if(frame.dataType == PoaConst.QUEUE_ELEMENT_TYPE_COMMAND_DISCARD_VIDEO_PACKET){
				closed = true;
			}else if(frame.dataType == PoaConst.QUEUE_ELEMENT_TYPE_COMMAND_KEEP_VIDEO_PACKET){
				closed = false;
			}else if(frame.dataType == PoaConst.QUEUE_ELEMENT_TYPE_COMMAND_RTSP_PLAY_WITH_ABSOLUTE_TIME){ // play request by path
				this.sendPlay(true, -1, (String)frame.context);
			}
		}
	}
	
	/**
	 * Reads one item and returns 1 to continue, 0 when a media processor reports it cannot take
	 * more, or -1 at end of stream or on error. receiveData yields 2 for an interleaved RTP
	 * packet, 3 for RTCP, 1 for an RTSP response and 0 or less for failures.
	 */
	@Override
	protected int readStatus() {
		int result = 1;
		int status = -1;
		// Once the thread is interrupted, no read is attempted. Status stays -1, so the call ends
		// with -1 without reporting an error.
		if(!thread.isInterrupted()){
			status = this.rtsp.receiveData();
		}
		if( 2 == status){ // interleaved RTP packet
			RtpPacket rtpp;
			rtpp = this.rtsp.getRtpPacket();
			// In SosModel 400, packets skip the receivers and go raw to the track listener. The
			// audio channel maps to id 1, the video channel to 2, the meta channel to 9 and any
			// other channel to 10.
			if( controller.getSosModel() == 400){
				if (controller.getOnTrackDataReceivedListener() != null){
					int trackId = 2;
					if(rtsp.interleavedChannel == bufferSize){
						trackId = 1;
					}else if(rtsp.interleavedChannel != packetIndex){
						if(rtsp.interleavedChannel == dropCount){
							trackId = 9;
						}else{
							trackId = 10;
						}
					}
					if( controller instanceof PlayerController){
						controller.getOnTrackDataReceivedListener().onTrackDataReceived(trackId, rtpp.data, rtpp.payloadOffset, rtpp.payloadLength, rtpp.timestamp,0);
					}else{
						controller.getOnTrackDataReceivedListener().onTrackDataReceived(trackId, rtpp.data, rtpp.payloadOffset, rtpp.payloadLength, rtpp.timestamp);
					}
				}
				return 1;
			}
			else if(rtpp.payloadLength == 1 && rtpp.data[rtpp.payloadOffset] == 4){ // end of stream
				((PlayerController) controller).onComplete();
				// A payload made of the single byte 4 is treated as end of stream.
				result = -1;
			}
			else
			{
				boolean	nextBlockNeeded=true;
				// Audio needs audioEnabled. Video is dropped while closed is set or when there is
				// no video receiver. Packets on any other channel are consumed without action.
				if( rtsp.interleavedChannel == bufferSize && this.audioEnabled){
					nextBlockNeeded = processAudio(rtpp);
				}else if( rtsp.interleavedChannel ==  packetIndex &&  !closed && videoReceiver != null){
					nextBlockNeeded = processVideo(rtpp);
				}else if( rtsp.interleavedChannel ==  dropCount ){
					nextBlockNeeded = passThroughData(rtpp);
				}
				if(!nextBlockNeeded){
					return 0;
				}
				
				// For content with a known total length, a marker packet is checked against the
				// controller's expected last timestamp, and the session ends once that is reached.
				if(!allowResync && rtpp.marker == 1){
					boolean isVideo = false;
					if( rtsp.interleavedChannel == packetIndex){
						isVideo = true;
					}
					
					if( ((PlayerController) controller).isLastPacket(rtpp.timestamp, isVideo)){
						result = -1;
					}
				}
			}
			
		}else if( 3 == status){ // RTCP packet
			// RTCP is handled only in the started or prepared state. In other states it is read
			// and ignored.
			if( controller != null 
					&& ( controller.getState() == PoaConst.CONTROLLER_STATE_STARTED || controller.getState() == PoaConst.CONTROLLER_STATE_PREPARED )){
				RtcpPacket rtcp = this.rtsp.getRtcpPacket();
				int packetType = rtcp.parse();

				// Return Receiver Reports
				if(packetType == 200) { // SR
					// Read the sender report
					RtcpPacket srRtcp = this.rtsp.getRtcpPacket();
					srRtcp.parse();

					// Create the RR packet
					RtcpPacket rrRtcp = new RtcpPacket(6 + 2);
					// The reply is sent on the channel the report arrived on, addressed to the
					// sender's SSRC.
					rrRtcp.setPacketType(201); // RR packet type
					rrRtcp.ssrc = srRtcp.ssrc; // RR is sent to SSRC source in SR
					rrRtcp.lengthField = 1;

					// Write the RR
					this.rtsp.sendInterleavedRtcp(rtsp.interleavedChannel, rrRtcp);
				} else if(packetType == 204) { // APP
					// Pass the packet on to the controller
					controller.receive(null, 0, 0, 0, 255, rtcp);
				}
			}

		}else if( status < 0  ){
			if(Logger.isDebugEnabled()){
				Logger.debug(getClass().getSimpleName(), "Rtsp error received. result="+status);
			}
			// Errors are reported only while started and not interrupted, so a deliberate stop or
			// pause does not raise one. The result is -1 in every case.
			if (!thread.isInterrupted() && controller != null && controller.getState() == PoaConst.CONTROLLER_STATE_STARTED){
				if( status == -3){
					reportError(new RtspException(new ErrorObject("E0011","error caused by connection reset by peer")));
				}else if( status == -2){
					reportError(new RtspException(new ErrorObject("E0012","error caused by socket timeout")));
				}else if( status == -4){
					reportError(new RtspException(new ErrorObject("E0027","socket aleardy closed")));
				}else{
					reportError(new RtspException(new ErrorObject("E0022","unknown rtsp/rtp error")));
				}
			}
			result = -1;
		}
		return result;
	}
	
	/**
	 * Connects and negotiates the whole session, throwing PoaException on every failure.
	 * Disconnection before throwing happens only on some paths, for example not after a 404, 406
	 * or 503. The returned map carries the SDP-derived settings that both receivers are prepared
	 * with.
	 */
	@Override
	public Map prepare(Map param){
		if(Logger.isDebugEnabled()){
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare :param="+param);
		}
		param = super.prepare(param);
		int status;
		
		if( !suppressNotify){
			
			if( !connect()){
				if(Logger.isDebugEnabled()){
					Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : connect fail");
				}
				throw new PoaException(new ErrorObject("E0017","RTSP Connect Fail"));
			}
			if( !rtsp.optionsWithSdp(controller.getAgentHeader())){
				if(Logger.isDebugEnabled()){
					Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : sendOPTIONS fail");
				}
				rtsp.disconnect();
				throw new PoaException(new ErrorObject("E0018","Send option fail"));
			}
			// OPTIONS must return 200 or 401. Any other code disconnects and throws E0036.
			checkResponse(rtsp);
			if( !rtsp.statusCode.equals("200") && !rtsp.statusCode.equals("401")){
				if(Logger.isDebugEnabled()){
					Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : sendOPTIONS fail#2");
				}
				rtsp.disconnect();
				ErrorObject errObj = new ErrorObject("E0036","Recv option fail : response code=" + rtsp.statusCode);
				throw new PoaException(errObj);
			}
			// The server date is taken from the OPTIONS response, before any authenticated retry
			// replaces the headers.
			parseServerDate(rtsp,param);
			// A 401 is retried once with the controller's two auth keys. The retry must return a
			// positive status and 200, otherwise it fails with E0029 and the mapped cause.
			if( rtsp.statusCode.equals("401") ){ //need authenticate
				if( controller.getAuthKey1() != null &&  controller.getAuthKey2() != null){
					rtsp.setCredentials( controller.getAuthKey1(),  controller.getAuthKey2());
					rtsp.optionsWithSdp(controller.getAgentHeader());
					status = rtsp.receiveData();
					if( status > 0 && rtsp.statusCode.equals("200")){
						
					}else{
						if(Logger.isDebugEnabled()){
							Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : sendOPTIONS fail#2");
						}
						rtsp.disconnect();
						ErrorObject errObj =  errorForStatus(status);
						throw new PoaException(new ErrorObject("E0029", "Auth Request Failed : " + errObj.errorMessage));
					}
				}else{
					throw new PoaException(new ErrorObject("E0029","RTSP 401 Received"));
				}
			}
			
			if( !rtsp.describe(controller.getAgentHeader())){
				if(Logger.isDebugEnabled()){
					Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : sendDESCRIBE fail#1");
				}
				rtsp.disconnect();
				throw new PoaException(new ErrorObject("E0018","Send description fail"));
			}
			checkResponse(rtsp);
			if(rtsp.statusCode.equals("404") ){ //not found
				if(Logger.isDebugEnabled()){
					Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : recvDESCRIBE fail#1 : 404");
				}
				throw new PoaException(new ErrorObject("E0010","404 Not Found Received"));
			}else if(rtsp.statusCode.equals("406") ){ //not acceptable
				if(Logger.isDebugEnabled()){
					Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : recvDESCRIBE fail#3 : 406");
				}
				throw new PoaException(new ErrorObject("E0032","RTSP 406 Not Acceptable Received"));
			}else if(rtsp.statusCode.equals("503") ){ 
				if(Logger.isDebugEnabled()){
					Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : recvDESCRIBE fail#4 : 503");
				}
				throw new PoaException(new ErrorObject("E0035","RTSP 503 Service Unavailable Received"));
			}else if( rtsp.statusCode.equals("401") ){ //need authenticate
				if( controller.getAuthKey1() != null &&  controller.getAuthKey2() != null){
					rtsp.setCredentials( controller.getAuthKey1(),  controller.getAuthKey2());
					rtsp.describe(controller.getAgentHeader());
					status = rtsp.receiveData();
					if( status > 0 && rtsp.statusCode.equals("200")){
						
					}else{
						if(Logger.isDebugEnabled()){
							Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : sendOPTIONS fail#2");
						}
						rtsp.disconnect();
						ErrorObject errObj =  errorForStatus(status);
						throw new PoaException(new ErrorObject("E0029", "Auth Request Failed : " + errObj.errorMessage));
					}
				}else{
					throw new PoaException(new ErrorObject("E0029","RTSP 401 Received"));
				}
			}
			// The SDP is read from whichever DESCRIBE response was received last, possibly the
			// authenticated retry.
			SdpDocument sdp = rtsp.getSdp();
			if( sdp == null){
				if(Logger.isDebugEnabled()){
					Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : recvDESCRIBE fail#5");
				}
				rtsp.disconnect();
				throw new PoaException(new ErrorObject("E0019","no sdp found"));
			}
			String range = (String) sdp.attributes.get("range");
			if( range == null){
				range = (String) sdp.attributes.get("Range");
			}
			if( Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: range=" + range);
			// A range such as "npt=0-1745.98" gives 1745 whole seconds of total playback and
			// clears allowResync. "npt=now-" has no end, so allowResync stays true. A range
			// containing "clock" is ignored.
			if( null != range && range.indexOf("clock") < 0){
				//expects npt=0-1745.98
				String strs[] = range.split("-");
				this.allowResync = true;
				if( strs.length > 1){
					frameCount = new Double(strs[1].trim()).intValue();
					if( new Integer(frameCount) > 0){
						this.allowResync = false;
					}
					param.put("totalPlayBackSec", frameCount);
					if( Logger.isDebugEnabled()){
						Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: totalPlayBackSec=" + frameCount);
					}
				}
			}
			if( Logger.isDebugEnabled()){
				Logger.debug(getClass().getSimpleName(), "################################");
			}
			// A secured SDP needs the controller's encryption key and an "iv=" part. The hex text
			// after "iv=" becomes the crypto IV.
			String secured = (String) sdp.attributes.get("secured");
			
			if( secured != null){
				if(controller.getEncryptionKey() == null){
					throw new PoaException(new ErrorObject("E0020","SDP Contains secured attribute but no randKey exist."));
				}else{
					String[] arr = secured.split("iv=");
					try{
						String ivStr  = arr[1];
						controller.setCryptoIV(Util.hexStrToByteArray(ivStr));
					}catch(Exception e){
						throw new PoaException(new ErrorObject("E0020","SDP Contains secured attribute but no iv included."));
					}
				}
			}else{
				controller.enableDataEncryption = false;
			}
			if( Logger.isDebugEnabled()){
				Logger.debug(getClass().getSimpleName(), "################################ secured=" + secured );
			}
			// The track keys and enable flags set here decide which of the SETUP requests below
			// are sent.
			param = parseSdpTracks( param,sdp);
			int tempChannelId = 0;
			
			// Audio asks for channel 0 and moves the next free channel to 2. Each SETUP then keeps
			// whatever channel the server puts in its Transport header.
			if(this.audioEnabled){
				bufferSize = 0;

				if( !rtsp.setup("/" + contentBase, bufferSize)){
					if(Logger.isDebugEnabled()){
						Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run  : sendSETUP fail #1");
					}
					rtsp.disconnect();
					throw new PoaException(new ErrorObject("E0018","Send setup fail"));
				}
				checkResponse(rtsp);
				if( !rtsp.statusCode.equals("200")){
					if(Logger.isDebugEnabled()){
						Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run  : sendSETUP fail #2");
					}
					rtsp.disconnect();
					ErrorObject errObj = new ErrorObject("E0036","Recv setup fail : response code=" + rtsp.statusCode);
					throw new PoaException(errObj);
				}
				if( this.audioReceiver != null && controller.getSosModel() != 400){
					this.audioReceiver.prepare(param);
				}
				bufferSize =  parseInterleavedChannel(rtsp, tempChannelId);
				tempChannelId = 2;
			}
			if( this.videoEnabled ){
				// Video asks for 2 when its key contains "2" after the first character, otherwise
				// for the next free channel. For keys "trackID=1", "trackID=2" and "trackID=3",
				// audio, video and meta ask for 0, 2 and 4.
				if( streamName.indexOf("2") > 0){
					packetIndex = 2;
				}else{
					packetIndex = tempChannelId;
				}
				// The next free channel is always advanced by 2. With audio and video this makes
				// it 4; with video alone it makes it 2.
				tempChannelId += 2;
				if( !rtsp.setup("/" + streamName, packetIndex)){
					if(Logger.isDebugEnabled()){
						Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run  : sendSETUP for video  fail #1");
					}
					rtsp.disconnect();
					throw new PoaException(new ErrorObject("E0018","Send video setup fail"));
				}
				checkResponse(rtsp);
				if( !rtsp.statusCode.equals("200")){
					if(Logger.isDebugEnabled()){
						Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run  : sendSETUP for video  fail #2: rtsp.recvCommand=" + rtsp.statusCode);
					}  
					rtsp.disconnect();
					ErrorObject errObj = new ErrorObject("E0036","Recv setup fail : response code=" + rtsp.statusCode);
					throw new PoaException(errObj);
				}
				if( this.videoReceiver != null && controller.getSosModel() != 400){
					this.videoReceiver.prepare(param);
				}
				packetIndex = parseInterleavedChannel(rtsp, packetIndex);
			}
			if( this.paused){
				
				// Meta asks for 4 when its key contains "3" after the first character, otherwise
				// for the next free channel.
				if(transportMode.indexOf("3") > 0){
					dropCount = 4;
				}else{
					dropCount = tempChannelId;
				}
				
				if( !rtsp.setup("/" + transportMode, dropCount)){
					if(Logger.isDebugEnabled()){
						Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run  : sendSETUP for Meta  fail #1");
					}  
					rtsp.disconnect();
					throw new PoaException(new ErrorObject("E0018","Send Meta setup fail"));
				}
				checkResponse(rtsp);
				if( !rtsp.statusCode.equals("200")){
					if(Logger.isDebugEnabled()){
						Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run  : sendSETUP for Meta  fail #2");
					} 
					rtsp.disconnect();
					ErrorObject errObj = new ErrorObject("E0036","Recv setup fail : response code=" + rtsp.statusCode);
					throw new PoaException(errObj);
				}
				dropCount = parseInterleavedChannel(rtsp, dropCount);
			}
			
			// This check comes after the SETUP requests. An SDP with only a meta track therefore
			// completes its SETUP and is still rejected here.
			if(!videoEnabled && !this.audioEnabled){
				throw new PoaException(new ErrorObject("E0019","no media track found in sdp"));
			}

			if( Logger.isDebugEnabled()){
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : connected!!!");
			}
		}
		return param;
	}
	
	@Override
	public void receive(byte[] data, int offset, int length,
			long timeStamp, int dataType, Object context) {
		// Pause and seek each run on a new thread. All other types are queued for readNext on the
		// reader thread.
		if( dataType == PoaConst.QUEUE_ELEMENT_TYPE_COMMAND_PAUSE){
			new Thread(new StopPlaybackTask(this)).start();
		}else if( dataType == PoaConst.QUEUE_ELEMENT_TYPE_COMMAND_SEEK_TO
				|| dataType == PoaConst.QUEUE_ELEMENT_TYPE_COMMAND_SEEK_TO_WITH_ABSOLUTE_TIME
				){
			new Thread(new SeekStartTask(this,dataType,context)).start();
			
		}else{
			// Queued frames are consumed by readNext on the reader thread, in FIFO order.
			queue.push(new MediaFrame(data, offset, length, dataType,timeStamp, context));
		}
		
	}

	/**
	 * Clears the restart flag and pending commands and interrupts the reader. Outside RTCP mode it
	 * also disconnects and stops the receivers of the enabled tracks. Any exception is rethrown as
	 * an E0003 RtspException.
	 */
	@Override
	public void stop(){
		this.started = false;
		try{
			
			if( Logger.isDebugEnabled()){
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: stop  start : isRtcpMode=" +suppressNotify);
			}  
			queue.clear();
			if(thread != null && thread.isAlive()){
				thread.interrupt();	
			}
			if(!suppressNotify && rtsp.isConnected())
				rtsp.disconnect();	
			if( !suppressNotify && this.audioReceiver != null && this.audioEnabled){
				this.audioReceiver.stop();
			}
			if( !suppressNotify && this.videoReceiver != null && this.videoEnabled){
				this.videoReceiver.stop();
			}
			if( this.pendingPackets != null){
				this.pendingPackets.clear();
			}
			if( Logger.isDebugEnabled()){
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: stop  end : isRtcpMode=" +suppressNotify);
			}
		}catch(Exception e){
			if( Logger.isErrorEnabled()){
				Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + " : " + "Error" ,e );
			}
			RtspException errorEx = new RtspException(new ErrorObject("E0003","error while stopping "), e);
			throw errorEx;
		}
	}

	/**
	 * Makes a single attempt and skips it entirely after reset. On success it notifies the
	 * connected listener. The loop runs once, and its index appears only in the log.
	 */
	private boolean connect(){
		boolean result = false;
		for(int i=0; i < 1;i++){	
			if(queueOpen) break;
			if(rtsp.connect(controller.getDataSourceAddress(), controller.getDataSourcePort(), controller.getDataSourceUri(), controller.getRtspSocketConnectTimeOut(), controller.getRtspSocketSoTimeOut())){
				result = true;
				break;
			}else{
				if(Logger.isDebugEnabled()){
					Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : connect fail : " + i);
				}
			}
		}
		if(result){
			if (controller.getOnConnectedListener()!=null){
				controller.getOnConnectedListener().onConnected();
			}
		}
		return result;
	}
	
	/**
	 * Sends PAUSE and waits for the matching reply. Success requires status 1 with 200. Any other
	 * outcome disconnects and reports E0005 through reportError instead of throwing.
	 */
	final void sendPause(){
		int status = -1;
		if( rtsp.pause()){
			// Status 2 and 3 are interleaved data, not the PAUSE reply. They are skipped until a
			// reply or an error arrives.
			do{
				status = rtsp.receiveData();
				if( status == 2 || status == 3){
					if(Logger.isDebugEnabled()){
						Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: pause : waiting for rtsp response =" + 0);
					}
					continue;
				}
				break;
			}while(true);
			if( 1 == status && rtsp.statusCode.equals("200")){
				
			}else{
				if(Logger.isDebugEnabled()){
					Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: pause  : sendPAUSE fail #3");
				}  
				rtsp.disconnect();
				reportError(new PoaException(new ErrorObject("E0005","Send pause fail")));
			}
		}else{
			if(Logger.isDebugEnabled()){
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: pause : sendPAUSE fail");
			}  
			rtsp.disconnect();
			reportError(new PoaException(new ErrorObject("E0005","Send pause fail")));
		}
	}
	
	/**
	 * Sends PLAY either by start position, or by path when isHSPM is set, and applies the response
	 * to the controller. Every failure disconnects and reports E0004 without throwing.
	 */
	private void sendPlay(boolean isHSPM, double range, String path){
		// On a restart, a seek resends its position plus 0.05 s, for example 12.0 becomes 12.05.
		// Any other restart sends -1. A path-based play keeps the arguments it was given.
		if(this.started && !isHSPM){
			if( controller.getState() == PoaConst.CONTROLLER_STATE_STARTING_FROM_SEEKING){
				range += .05;
			}else{
				range = -1;
			}
				
		}
		if( Logger.isDebugEnabled()){
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: play : range=" + range);
		}
		int status = -1;
		
		if(! isHSPM){
			if( !rtsp.play( range,controller.getScale())){
				if(Logger.isDebugEnabled()){
					Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run : sendPLAY fail #1");
				}  
				rtsp.disconnect();
				reportError(new PoaException(new ErrorObject("E0004","Send play fail 1")));
				return;
			}
		}else{
			if( !rtsp.play( path,controller.getScale())){
				if(Logger.isDebugEnabled()){
					Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run : sendPLAY fail #1");
				}  
				rtsp.disconnect();
				reportError(new PoaException(new ErrorObject("E0004","Send play fail 1")));
				return;
			}
		}
		
		// Media packets that arrive before the PLAY reply are discarded until a response or an
		// error comes in.
		while(true){
			status = rtsp.receiveData();
			if( status == 2 || status == 3){
				continue;
			}
			break;
		}
		Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: play  rtsp response =" + status);
		if( 1 == status){			
		}else{
			if(Logger.isDebugEnabled()){
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: play  : Send play fail #2 : " );
			}
			rtsp.disconnect();
			reportError(new PoaException(new ErrorObject("E0004","Send play fail 2")));
			return;

		}
		// At this point status is already 1, so only the response code decides the outcome.
		if( -1 == status || !rtsp.statusCode.equals("200")){
			if(Logger.isDebugEnabled()){
				Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: play  : Send play fail #3 :" );
			}  
			rtsp.disconnect();
			reportError(new PoaException(new ErrorObject("E0004","Send play fail 3")));
			return;
		}
		Vector headers = rtsp.headers;
		for(int i=0;i < headers.size();i++){
			RtspHeader hf = (RtspHeader)headers.get(i);
			if( hf.name.equals("Range")){
				String tmp = "npt=";
				// The npt start is used only when "npt=" appears after the first character and a
				// '-' follows it. For example, " npt=12.5-30" sets the playback position to 12.5
				// s.
				if ( hf.value.indexOf(tmp) > 0){
					int startIdx = hf.value.indexOf(tmp) + tmp.length();
					int endIdx = hf.value.indexOf("-",startIdx);
					float f = new Float(hf.value.substring(startIdx, endIdx)).floatValue();
					((PlayerController)controller).adjustCurrentPlaybackSec(f);
				}else if ( hf.value.indexOf("utc") > 0){
					// #range:utc 0-66898.562
					
					float lastTime = 0;
					((PlayerController)controller).adjustCurrentPlaybackSec(lastTime);
				}
			}else if( hf.name.equals("RTP-Info")){
				if(Logger.isDebugEnabled()){
					Logger.debug(getClass().getSimpleName(), "RTP-Info = " + hf.value);
				}
				applyBaseTimestamps(hf);
			
				if( controller.getState() ==  PoaConst.CONTROLLER_STATE_STARTING_FROM_PAUSED){
					
				}else if( controller.getState() ==  PoaConst.CONTROLLER_STATE_STARTING_FROM_SEEKING){
					
					((PlayerController)controller).adjustLastPlayedTimestamp(0, 0);
					// After a seek, the last played timestamp is reset and both tracks are marked
					// to shift to the new base timestamps.
					this.audioShiftPending = true;
					this.videoShiftPending = true;
				}
			
			}
			
		}
		// SosModel 0 and 100 are the models that estimate the last timestamp, which readStatus
		// later compares marker packets against.
		if( controller.getSosModel() == 0 || controller.getSosModel() == 100){
			((PlayerController)controller).calculateEstimatedLastTimeStamp();
		}
		// State 1003 is set before onSought and resume, and readStatus reports errors only in that
		// state. A player stopped while PLAY was under way (by an error such as a licence refusal)
		// stays stopped.
		synchronized(controller){
			int state = controller.getState();
			if(state != PoaConst.CONTROLLER_STATE_STOPPED && state != PoaConst.CONTROLLER_STATE_STOPPING_FROM_PAUSED_OR_ERROR && state != PoaConst.CONTROLLER_STATE_STOPPING_FROM_STARTED && state != PoaConst.CONTROLLER_STATE_ERROR){
				controller.setState(PoaConst.CONTROLLER_STATE_STARTED);
			}
		}
		// Listeners get the base timestamps just stored from RTP-Info, or 0 for disabled tracks.
		if(controller.getOnSoughtListener()!=null)
			controller.getOnSoughtListener().onSought(controller.getVideoBaseTS(),controller.getAudioBaseTS(),controller.getMetaBaseTS());
		// A restart resumes the player exactly once, because the flag is cleared right after.
		if(this.started){
			((PlayerController) controller).resume();
			this.started = false;
		}
		if( Logger.isDebugEnabled()){
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run : sendPLAY End");
		}  
		if( Logger.isDebugEnabled()){
			Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":" + Thread.currentThread()+ ":: onStarted  : isLive = " + allowResync);
		}  
	}
}
