/*
 * Base type for stages in a media chain: subclasses implement prepare, start, receive, stop and
 * release and may forward data to peerReceiver. Each instance takes its statistics object from
 * Statistics.getInstance().
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.poa.core.controller.Controller;

import java.util.Map;

public abstract class Receiver {
	public ReceiverQueue queue = null;
	public Statistics statistics = null;
	protected Receiver peerReceiver;
	public Controller controller;
	
	/**
	 * Leaves controller null, so the notify methods fail until it is set. clearQueue likewise
	 * needs queue to be set.
	 */
	public Receiver(){
		statistics = Statistics.getInstance();		
	}
	
	public Receiver(Controller controller){
		this.controller = controller;
		statistics = Statistics.getInstance();
	}
	
	public void clearQueue(){
		queue.clear();
	}	

	public void notifyReceiverStarted(String receiverName){
		controller.notifyReceiverStarted(receiverName);
	}
	
	public void notifyReceiverStopped(String receiverName){
		controller.notifyReceiverStopped(receiverName);
	}

	public abstract void receive(byte[] message, int offset, int length, long timestamp, int flags, Object extra);

	public abstract void release();

	public abstract Map prepare(Map connectorParameters);

	public abstract void start();

	public abstract void stop();
}
