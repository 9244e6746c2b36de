/*
 * Holds one RTSP header name and value, tied to the client that created it.
 */
package com.zalmemex.tblock.poa.rtp;

public class RtspHeader {
	public String name = "";
	public String value = "";
	final RtspClient client;
	
	public RtspHeader(RtspClient client, String name, String value) {
		this.client = client;
		this.name = name;
		this.value = value;
	}
}
