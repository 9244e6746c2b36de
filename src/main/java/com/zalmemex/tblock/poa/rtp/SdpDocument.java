/*
 * Builds and parses SDP session descriptions. buildSdp writes session lines from the fields, whose
 * constructor defaults apply until parse replaces them, then appends an audio and/or a video media
 * section chosen by codec numbers. parse reads SDP text line by line into the session fields, the
 * session attributes table and SdpMedia objects. Each media section is registered in channels,
 * keyed by its control attribute value.
 */
package com.zalmemex.tblock.poa.rtp;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.Config;

import java.util.Hashtable;

public class SdpDocument {
	public String version;
	public String origin;
	public String sessionName;
	public String connection;	// c= (connection information - optional if included at session-level)
	public Hashtable attributes;
	public String time;
	/**
	 * Holds lines other than v, o, s, t, m and a that appear after the t= line and before any m=
	 * line, joined with CRLF and written back by buildSdp.
	 */
	public String extraLines;	// 기타라인들(e=,p=,c=,b=,z=,k= 와 같은것이 올수 있음)

	/**
	 * Maps each media section's control value, e.g. "trackID=2", to its SdpMedia.
	 */
	public Hashtable channels;

	/**
	 * IV text written into the a=secured:3des line when buildSdp is called with useTdes; it is
	 * null unless the String constructor was used.
	 */
	private String iv;
	
	public SdpDocument() {
		version = "0";
		origin = "POA 1 1 IN IP4";
		sessionName = "POA";
		connection = "c=IN IP4 127.0.0.1";
		attributes = new Hashtable();
		time = "0 0";
		extraLines = "";

		channels = new Hashtable();
	}

	public SdpDocument(String iv) {
       this();
       this.iv=iv;
  }   
	public String buildSdp(boolean useVad,
	 						boolean useCng, 
	 						boolean useTdes,
							int _iAsvpTrackNo, 
							int _iAudioType, 
							int _iVideoType, 
							String _strConfig, 
							int _iWidth, 
							int _iHeight, 
							int _iVideoBitrate, 
							int _iVideoOrient,
							int _iAudioBitrate,
							int _iAudioSampleRate,
							int _iAudioChannels
							) {
		
		StringBuffer sb = new StringBuffer();

		// Create SDP -- version, origin, name, connection and time
		sb.append("v=").append(version).append("\r\n");
		sb.append("o=").append(origin).append("\r\n");
		sb.append("s=").append(sessionName).append("\r\n");

		if(connection.length() > 0)
			sb.append(connection).append("\r\n");

		sb.append("a=range:npt=0-\r\n");
		sb.append("t=").append(time).append("\r\n");

		if(useTdes)
		  sb.append("a=secured:3des iv="+this.iv+"\r\n");
			
		// Extra lines
		if(extraLines.length() > 0)
			sb.append(extraLines).append("\r\n");

		int width = _iWidth;
		int height = _iHeight;
		int media_trackID = _iAsvpTrackNo;
		int videoBitrate = _iVideoBitrate;
		int videoOrient = _iVideoOrient;
		int audioBitrate = _iAudioBitrate;
		int audioSampleRate = _iAudioSampleRate;
		int audioChannels = _iAudioChannels;
		
		// Portrait orientations swap the dimensions, so 640x480 at 90 degrees is announced as
		// 480x640.
		if ( videoOrient == 90 || videoOrient == 270 )
		{
			int tmp = width;
			width = height;
			height = tmp;				
		}
		
		// Track number 1601 leaves out the audio section and 1600 the video section; any other
		// value writes both.
		if(media_trackID != 1601)
		{
			// Audio types 1 to 6 pick the codec; any other value writes no m= line but still adds
			// the audio control line below.
			if (_iAudioType == 1) // AAC
			{
				sb.append("m=audio 0 RTP/AVP 110").append("\r\n");
				sb.append("a=rtpmap:110 MP4A-LATM/"+audioSampleRate+"/2\r\n");
				sb.append("a=fmtp:110 profile-level-id=30; object=2; bitrate="+audioBitrate+"; cpresent=0; config=40002B203FC0").append("\r\n");
				// b=AS is in units of 1024 bits, so 64000 bps gives 62 after integer division.
				sb.append("b=AS:"+ (audioBitrate/1024)).append("\r\n");
			}
			else if (_iAudioType == 2) // MPA
			{
				//mpa
				sb.append("m=audio 0 RTP/AVP 14").append("\r\n");
				sb.append("a=rtpmap:14 mpa/"+audioSampleRate+"/"+ audioChannels + "\r\n");
			}
			else if (_iAudioType == 3)	// AMR
			{
				// amr
				sb.append("m=audio 0 RTP/AVP 113").append("\r\n");
				sb.append("a=rtpmap:113 AMR/"+audioSampleRate + "\r\n");
				sb.append("a=fmtp:113 octet-align=1").append("\r\n");
				sb.append("a=maxptime: 20").append("\r\n");			
			}
			else if (_iAudioType == 4)	// iLBC
			{
				sb.append("m=audio 0 RTP/AVP 97").append("\r\n");
				sb.append("a=rtpmap:97 iLBC/8000").append("\r\n");
				sb.append("a=fmtp:97 mode=20").append("\r\n");			
			}
			else if (_iAudioType == 5)	// Speex
			{
		        sb.append("m=audio 8008 RTP/AVP 97").append("\r\n"); 
		        sb.append("a=rtpmap:97 speex/8000").append("\r\n");
				sb.append("a=fmtp:97 mode=3");
				if(useVad) {
				  	sb.append(";vbr=vad");
					}
				else  {
					sb.append(";vbr=off");
					}
				if(useCng) {
					sb.append(";cng=on");
					}
				else {
				 	sb.append(";cng=off");
				 	}
				sb.append("\r\n");
		    }
			else if (_iAudioType == 6)	// PCMU
			{
				sb.append("m=audio 0 RTP/AVP 0").append("\r\n");
				sb.append("a=rtpmap:0 PCMU/8000").append("\r\n");
			}


			// ptime is 20 times the send count, so a count of 3 gives a=ptime:60; it applies only
			// to Speex.
			if(Config.multiSendCntForAudio > 1 && _iAudioType==5)
			{
				sb.append("a=ptime:"+20*Config.multiSendCntForAudio).append("\r\n");
			}

			sb.append("a=control:trackID=1").append("\r\n");
		}
		
		if (   media_trackID != 1600)	
		{
			if (_iVideoType == 2) // MPEG-4
			{				
				sb.append("m=video 0 RTP/AVP 97").append("\r\n");
				sb.append("a=rtpmap:97 MP4V-ES/1000\r\n");
				sb.append(  "a=fmtp:97 profile-level-id=8;framesize:"+width+"-"+height + ";config="  + _strConfig).append("\r\n");				
				sb.append("b=AS:"+ (videoBitrate/1024)).append("\r\n");
			}
			else if(_iVideoType == 1) // JPEG
			{				
				sb.append("m=video 0 RTP/AVP 26\r\n");
				sb.append("a=rtpmap:26 JPEG/90000\r\n");
				sb.append("a=fmtp:26 framesize:"+width+"-"+height + "\r\n");				
			}
			else if(_iVideoType == 3) // H.264
			{
				sb.append("m=video 0 RTP/AVP 96").append("\r\n");
				sb.append("a=rtpmap:96 H264/90000\r\n");
				sb.append(  "a=fmtp:96 packetization-mode=1;profile-level-id=428028;framesize:"+width+"-"+height + ";sprop-parameter-sets="  + _strConfig).append("\r\n");				
				sb.append("b=AS:"+ (videoBitrate/1024)).append("\r\n");
			}
			
			
			// The rotation angle is announced only when it is non-zero, while width and height
			// above are already swapped for it.
			if(videoOrient!= 0)
				sb.append("a=rotated:" + videoOrient).append("\r\n");
		
			sb.append("a=control:trackID="+2).append("\r\n");		
		}

		if (Logger.isDebugEnabled())
			Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName()+"sdp = " + sb.toString());

		return sb.toString();
	}
	
	public boolean parse(String _strContent)
	{
		boolean ret = true;
		
		try {
			String strValue;
			String[] strParsedLines;
			String[] strTokens;
			
			SdpMedia tMedia = null;	// m-line이 나타나면 새로 생성한다.
			
			int parseState = 0;
			
			if (Logger.isVerboseEnabled())
				Logger.verbose("SDP","_strContent: " + _strContent);
			
			// connection and extraLines are rebuilt on each call, but attributes and channels keep
			// entries from earlier calls.
			connection = "";
			extraLines = "";
			
			// Carriage returns are removed so that CRLF and LF line endings split alike.
			_strContent = _strContent.replaceAll("\r", "");
			strParsedLines = _strContent.split("\n");
			
			int i = 0;
			while ( (strParsedLines != null) && (i < strParsedLines.length ) ) {
				if (Logger.isVerboseEnabled())
					Logger.verbose("SDP","parsed : " + strParsedLines[i]);
				
				strValue = strParsedLines[i];
				strValue = strValue.trim();
				
				int length = strValue.length();
				
				// A blank line ends parsing with success, ignoring any text after it.
				if (length == 0) { // 빈줄이면 종료...
					return true;
				}
				
				switch(strValue.charAt(0))
				{
				case 'v':	// v=  (protocol version)
					version = strValue.substring(2).trim();
					break;
				case 'o':	// o=  (owner/creator and session identifier)
					origin = strValue.substring(2).trim();
					break;
				case 's':	// s=  (session name)
					sessionName = strValue.substring(2).trim();
					break;
				case 't':	// t=  (time the session is active)
					time = strValue.substring(2).trim();
					// parseState is 0 before t=, 1 after t= and 2 after an m= line; it decides
					// where a= and other lines go.
					parseState = 1;	// c=,m= 이 아닌 나머지
					break;
				case 'm':	// m=  (media name and transport address)
					// An m= line needs four space-separated fields; fewer throws and parse returns
					// false, and only the first format token is kept.
					strTokens = strValue.substring(2).trim().split(" ");
					tMedia = new SdpMedia(this, strTokens[0], strTokens[1], strTokens[2], strTokens[3]);
					parseState = 2;	// a= for Media(check last media)
					break;
				case 'a':	// a=  (zero or more session attribute lines)
					int idx = strValue.indexOf(':');

					if(idx > 0) {
						// The name runs from index 2 to the colon, so "a=rtpmap:96 H264/90000"
						// gives the name rtpmap and the value "96 H264/90000".
						String attrName = strValue.substring(2, idx);
						String attrValue = strValue.substring(idx+1);
						
						if (Logger.isVerboseEnabled())
							Logger.verbose("SDP","Attr name: " + attrName + ", value: " + attrValue);
						
						// 같은 미디어 라인내에서 여러개가 있을수 있는 것
						if (parseState == 2 && !attrName.equalsIgnoreCase("secured")) {
							if (attrName.equals("rtpmap")) {
								strTokens = attrValue.trim().split(" ");
								if (Logger.isVerboseEnabled())
									Logger.verbose("SDP","htPayloadType: " + strTokens[0] + ", " + strTokens[1]);
								// rtpMap maps payload number to encoding, e.g. "96" to
								// "H264/90000".
								tMedia.rtpMap.put(strTokens[0], strTokens[1]);
							}
							else if (attrName.equals("fmtp")) {
								strTokens = attrValue.trim().split(" ");
								// formatName is the first token and formatParams is the rest after
								// one separator, so "96 packetization-mode=1" gives "96" and
								// "packetization-mode=1".
								tMedia.formatName = strTokens[0];
								if (attrValue.length() >= 1+tMedia.formatName.length()) {
									tMedia.formatParams = attrValue.substring(1+tMedia.formatName.length());
								}
								
								if (Logger.isVerboseEnabled())
									Logger.verbose("SDP","strFormat: " + tMedia.formatName + ", strFormatParam: " + tMedia.formatParams);
							}
							
							// A later attribute with the same name replaces the earlier one in the
							// table.
							tMedia.attributes.put(attrName, attrValue);
							
							if (attrName.equals("control")) {
								if (tMedia != null) {
									if (Logger.isDebugEnabled())
										Logger.debug("SDP", "#### CHANNEL INFO ADDED : " + attrValue);
									
									channels.put(attrValue, tMedia);
								}
							}
						}
						else {
							// Session-level attributes go to the document table, and so does
							// secured even inside a media section.
							attributes.put(attrName, attrValue);
						}
					}
					else {
						// Flag attributes use the whole line as both key and value, in the current
						// media section when one is open.
						if (parseState == 2)
							tMedia.attributes.put(strValue, strValue);
						else
							attributes.put(strValue, strValue); // 타입만 존재하는  a=recvonly 같은것 처리용
					}
					break;
				// Lines not handled above collect into connection before t= and into extraLines
				// after it, each joined with CRLF; inside a media section they are dropped.
				default:
					// c=  (connection information - not required if included in all media)
					// b=  (zero or more bandwidth information lines)
					// z=  (time zone adjustments)
					// k=  (encryption key)
					// r=  (zero or more repeat times)
					if(parseState == 0) {
						if (connection.length() > 0)
							connection = connection + "\r\n";

						connection += strValue;
					}
					else if(parseState == 1) {
						if(extraLines.length() > 0)
							extraLines = extraLines + "\r\n";

						extraLines += strValue;
					}

					break;
				}
				
				i++;
			}
		}
		catch(Exception e)
		{
			if (Logger.isErrorEnabled())
				Logger.error("SDP", "error: " + e.getMessage(), e);
			
			ret = false;
		}
		
		return ret;
	}
}
