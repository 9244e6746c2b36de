/*
 * Plain holder for an error code and message, both as strings.
 */
package com.calritor.skytransceiver.packet;

public class ErrorInfo {

	public String code;
	public String message;
}
