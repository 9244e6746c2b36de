/*
 * Holds one SDP media section: the four m= line fields, plus the rtpmap entries, fmtp format name
 * and parameters, and attribute table that SdpDocument.parse fills in while that section is open.
 * It also keeps a reference back to its parent document.
 */
package com.zalmemex.tblock.poa.rtp;

import com.zalmemex.tblock.android.util.Logger;

import java.util.Hashtable;

public class SdpMedia {
	public String media;
	public String port;
	public String protocol;
	public String format;	// RTP payload format
	public String formatName;
	public String formatParams;
	public Hashtable rtpMap;
	public Hashtable attributes;

	final SdpDocument sdp;	// Parent SDP instance.

	public SdpMedia(SdpDocument _sdp, String _strMedia, String _strPort, String _strProto, String _strFmt) {
		sdp = _sdp;
		media = "";
		port = "";
		protocol = "";
		format = "";
		formatName = "";
		formatParams = "";
		rtpMap = new Hashtable();
		attributes = new Hashtable();
		media = _strMedia;
		port = _strPort;
		protocol = _strProto;
		format = _strFmt;
		
		if (Logger.isVerboseEnabled())
			Logger.verbose("SDP","strMedia: " + media + ", strPort: " + port + ", strProto: " + protocol + ", strFmt: " + format);
	}
}
