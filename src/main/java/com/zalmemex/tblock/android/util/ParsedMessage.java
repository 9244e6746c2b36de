package com.zalmemex.tblock.android.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps RoundByteBuffers by name (Controller keeps the decoded-video ring as "DECODED_VIDEO").
 */
public class ParsedMessage {

	private final Map<String, RoundByteBuffer> buffers = new HashMap<String, RoundByteBuffer>();

	public synchronized RoundByteBuffer getBuffer(String name) {
		return buffers.get(name);
	}

	/**
	 * The last argument is accepted as callers pass it; every ring is synchronized anyway.
	 */
	public synchronized RoundByteBuffer createBuffer(String name, int slotBytes, int slotCount, boolean shared) {
		RoundByteBuffer buffer = new RoundByteBuffer(slotBytes, slotCount);
		buffers.put(name, buffer);
		return buffer;
	}

	public synchronized void removeBuffer(String name) {
		buffers.remove(name);
	}
}
