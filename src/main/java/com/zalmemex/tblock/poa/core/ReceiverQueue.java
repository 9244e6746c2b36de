/*
 * FIFO of MediaFrame objects over a ConcurrentLinkedQueue, with a blocking take for consumer
 * threads. poll, push, clear, take and peekLast synchronize on the instance, so take can wait on
 * its monitor until push notifies it. offerFrame, removeFrame, snapshot, size and peek go to the
 * queue directly and never wake a waiting take.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.android.util.Logger;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ReceiverQueue {
	private String tag = "";
	private ConcurrentLinkedQueue queue;

	public ReceiverQueue() {
		this.queue = new ConcurrentLinkedQueue();
		if (this.queue == null)
			throw new RuntimeException();
	}

	public ReceiverQueue(String tag) {
		if (Logger.isDebugEnabled()){
			Logger.debug(this.getClass().getSimpleName(), "new ReceiverQueue :" + tag);
		}
		this.queue = new ConcurrentLinkedQueue();
		if (this.queue == null)
			throw new RuntimeException();
		this.tag = tag;
	}

	public synchronized MediaFrame poll() {
		return (MediaFrame) this.queue.poll();
	}

	public synchronized boolean push(MediaFrame packet) {
		this.queue.add(packet);
		// notify wakes one waiting take for each pushed frame.
		notify();
		return true;
	}

	public synchronized void clear() {
		this.queue.clear();
		// A frame offered by another thread after the first clear is caught by this poll, which
		// removes it, and then the queue is cleared again.
		if (this.queue.poll() != null) {
			this.queue.clear();
			if (Logger.isDebugEnabled()) {
				Logger.debug(this.getClass().getSimpleName(), "clear fail?? : " + this.tag);
			}
		}
	}

	public void offerFrame(MediaFrame packet) {
		this.queue.offer(packet);
	}

	public void removeFrame(MediaFrame packet) {
		this.queue.remove(packet);
	}

	public Object[] snapshot() {
		return this.queue.toArray();
	}

	public synchronized MediaFrame take() {
		try {
			// Loops so that a wakeup finding the queue empty waits again. An interrupt returns
			// null instead of a frame.
			while (this.queue.isEmpty())
				wait();
		} catch (InterruptedException e) {
			if (Logger.isDebugEnabled()) {
				Logger.debug(this.getClass().getSimpleName(), Thread.currentThread().getName() +
						" : " + this.getClass().getSimpleName()
						+ " : this.queue waiting error");
			}
			return null;
		}
		return (MediaFrame) this.queue.poll();
	}

	public int size() {
		return this.queue.size();
	}

	// Drains the queue to find its last element, then puts everything back in order
	public synchronized MediaFrame peekLast() {
		MediaFrame lastPacket = null, packet = null;
		LinkedList list = new LinkedList();
		do {
			try {
				packet = (MediaFrame) this.queue.poll();
			}
			catch (Exception e) {
				return lastPacket;
			}
			// At the end, the drained frames go back in the order taken, so the queue order is
			// kept; an empty queue gives null.
			if (null == packet) {
				while (null != (packet = (MediaFrame) list.poll()))
					this.queue.add(packet);
				return lastPacket;
			}
			try {
				list.add(packet);
				lastPacket = packet;
			}
			catch (Exception e) {
				return packet;
			}
		} while (true);
	}

	public MediaFrame peek() {
		MediaFrame pk = null;
		try {
			Object obj;
			obj = this.queue.peek();
			if (obj != null) {
				pk = (MediaFrame) obj;
			}
		} catch (Exception e) {
			return null;
		}
		return pk;
	}
}
