package com.zalmemex.tblock.android.util;

/**
 * A ring of slotCount reusable byte arrays of slotBytes each. nextBuffer hands out the next free
 * slot to fill (null when all slots are in use); advanceWriteIndex and discardOldest give the
 * oldest slot in use back.
 */
public class RoundByteBuffer {

	private final byte[][] slots;
	private int oldest = 0;
	private int used = 0;

	public RoundByteBuffer(int slotBytes, int slotCount) {
		slots = new byte[slotCount][slotBytes];
	}

	public synchronized byte[] nextBuffer() {
		if (used >= slots.length) return null;
		byte[] slot = slots[(oldest + used) % slots.length];
		used++;
		return slot;
	}

	public synchronized void advanceWriteIndex() {
		if (used == 0) return;
		oldest = (oldest + 1) % slots.length;
		used--;
	}

	public void discardOldest() {
		advanceWriteIndex();
	}
}
