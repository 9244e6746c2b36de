/*
 * Base type for workers that a Controller drives. Subclasses take payload bytes with an RTP
 * timestamp through writeData and answer RESULT_OK, RESULT_NOT_READY or RESULT_ERROR. They also
 * supply onPrepare, onStart, onRelease and setStopped, and because stopped is volatile, a write to
 * it on one thread is seen by others.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.poa.core.controller.Controller;

import java.util.concurrent.locks.ReentrantLock;

public abstract class ControllerWorker extends Receiver {
	public int mode;
	public static final int RESULT_OK = 0;
	public static final int RESULT_NOT_READY = -1;
	public static final int RESULT_ERROR = -2;

	protected volatile boolean stopped = false;
	protected boolean ready = false;

	public long timestamp = 0;
	public volatile long elapsedTime = 0;
	
	public ReentrantLock lock = null;

	public ControllerWorker() {
	}

	public ControllerWorker(Controller controller) {
		super(controller);
	}

	public abstract int writeData(byte[] data, int offset, int len, long rtpTimestamp);
	public abstract void setStopped(boolean stopped);
	public abstract void onPrepare();
	public abstract void onStart();
	public abstract void onRelease();

}
