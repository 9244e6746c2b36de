/*
 * Serializable holder for three strings, otp_url, token and crt, each starting empty.
 */
package com.calritor.skytransceiver.packet;

import java.io.Serializable;

public class AuthPacket implements Serializable {

	public String otp_url = "";
	public String token = "";
	public String crt = "";
}
