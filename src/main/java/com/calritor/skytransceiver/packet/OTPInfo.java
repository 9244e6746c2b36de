/*
 * Plain holder for an OTP URL and two OTP strings.
 */
package com.calritor.skytransceiver.packet;

public class OTPInfo {

	public String otpUrl;
	public String otp;
	public String otp2;
}
