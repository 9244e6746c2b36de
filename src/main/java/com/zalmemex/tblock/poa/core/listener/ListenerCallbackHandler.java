/*
 * Queues listener events as media frames and replays them on a worker thread of its own. Each
 * frame's data type and context become a call on the matching controller listener. prepare must
 * run before receive or start, since both use the queue it creates; stop interrupts the worker,
 * and release drops the queue. The worker takes one frame at a time, dispatches it, then sleeps 20
 * ms, so callbacks are serialised and paced. Failures other than interrupts are reported to the
 * controller as error E0039.
 */
package com.zalmemex.tblock.poa.core.listener;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.core.Receiver;
import com.zalmemex.tblock.poa.core.ReceiverQueue;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.PoaException;

import java.util.HashMap;
import java.util.Map;

public class ListenerCallbackHandler extends Receiver implements Runnable { 
	
	/**
	 * These codes travel as the frame's dataType. dispatch has cases for buffering, camera, join,
	 * leave and custom-message codes; frames with the locked or track-rendered codes match no case
	 * and cause no call.
	 */
	public static final int CALLBACK_TYPE_BUFFERING_UPDATED = 1000;
	public static final int CALLBACK_TYPE_CAMERA_CHANGED = 1001;
	public static final int CALLBACK_TYPE_CHANNEL_JOINED = 1002;
	public static final int CALLBACK_TYPE_CHANNEL_LEAVED = 1003;
	public static final int CALLBACK_TYPE_CHANNEL_LOCKED = 1004;
	public static final int CALLBACK_TYPE_TRACK_DATA_RENDERED = 1005;

	public static final int CALLBACK_TYPE_CUSTOM_MESSAGE = 1100;
	
	protected Thread thread = null;
	
	public ListenerCallbackHandler(Controller controller) {
		super(controller);
	}
	
	/**
	 * Casts packet.context by type: an Integer percent, a String camera id, or a HashMap of named
	 * fields. A context of any other type throws ClassCastException, which propagates to run and
	 * ends the worker loop.
	 */
	private void dispatch(final int callbackType, MediaFrame packet) {
		switch(callbackType) {
		case CALLBACK_TYPE_BUFFERING_UPDATED:
	        if (controller.getOnBufferingUpdatedListener() != null) controller.getOnBufferingUpdatedListener().onBufferingUpdate((Integer)packet.context);
	        break;
		case CALLBACK_TYPE_CAMERA_CHANGED:
	        if (controller.getOnCameraChangedListener() != null) controller.getOnCameraChangedListener().onCameraChanged((String)packet.context);
	        break;
		case CALLBACK_TYPE_CHANNEL_JOINED:
			if(controller.getOnChannelJoinedListener() != null) {
				HashMap h = (HashMap)packet.context; 
				// Missing keys default to empty strings and zero, so the listener never gets null
				// for these fields; for example, a map holding only UserID "a" yields ("a", "", 0,
				// 0).
				String userId = h.get("UserID") != null ? (String) h.get("UserID") : "";
				String userName = h.get("UserName") != null ? (String) h.get("UserName") : "";
				Integer userCount = h.get("UserCount") != null  ? (Integer) h.get("UserCount") : 0;
				Integer selfJoinSessionId = h.get("JoinSessionID") != null  ? (Integer) h.get("JoinSessionID") : 0;
				controller.getOnChannelJoinedListener().onChannelJoined(userId, userName, userCount, selfJoinSessionId);
			}
			break;
		case CALLBACK_TYPE_CHANNEL_LEAVED:
			if(controller.getOnChannelLeavedListener() != null) {
				HashMap h = (HashMap)packet.context; 
				String userId = h.get("UserID") != null ? (String) h.get("UserID") : "";
				String userName = h.get("UserName") != null ? (String) h.get("UserName") : "";
				Integer userCount = h.get("UserCount") != null  ? (Integer) h.get("UserCount") : 0;
				Integer selfJoinSessionId = h.get("JoinSessionID") != null  ? (Integer) h.get("JoinSessionID") : 0;
				controller.getOnChannelLeavedListener().onChannelLeaved(userId, userName, userCount, selfJoinSessionId);
			}
			break;
		case CALLBACK_TYPE_CUSTOM_MESSAGE:
			if(controller.getOnCustomMessageReceivedListener() != null) {
				HashMap h = (HashMap)packet.context;
				// A missing CommandCode becomes 0, and a missing CustomMessage is passed as null
				// with length 0.
				byte commandCode = h.get("CommandCode") != null ? ((Byte)h.get("CommandCode")).byteValue() : (byte) 0;
				byte[] customMessage = h.get("CustomMessage") != null  ? (byte[]) h.get("CustomMessage") : null;
				controller.getOnCustomMessageReceivedListener().onCustomMessageReceived(commandCode, customMessage, customMessage != null ? customMessage.length : 0);
			}
		}
	}

	@Override
	public Map prepare(Map messages) {
		this.queue = new ReceiverQueue();
		return null;
	}
	
	@Override
	public void receive(byte[] buffer, int dataType, int offset, long timestamp, int length, Object message) {
		// dataType carries the callback type that dispatch switches on.
		this.queue.push(new MediaFrame(buffer, dataType, offset, length, timestamp, message));
	}
	
	@Override
	public void release() {
		// After this, receive and the worker's next take throw NullPointerException, so the worker
		// should be stopped first.
		this.queue = null;
	}

	@Override
	public void run() {
		if (Logger.isDebugEnabled()) {
	        Logger.debug(getClass().getSimpleName(), "run begin");
	    }
		MediaFrame packet = null;
		try {
			// The loop runs until the thread is interrupted; a null frame from take is treated as
			// a shutdown signal, and the thread interrupts itself.
			while (!Thread.currentThread().isInterrupted()) {
				packet = queue.take();
				if (packet != null) {
		        	dispatch(packet.dataType, packet);
					// The 20 ms pause after each dispatch caps delivery at about 50 callbacks per
					// second. An interrupt during the pause throws InterruptedException, which is
					// logged and ends the loop without a report to the controller.
					Thread.sleep(20);
	            } else {
	            	Thread.currentThread().interrupt();
	            }
			}
		} catch(Exception e) {
			if (Logger.isErrorEnabled()) {
		        Logger.error(getClass().getSimpleName(), "interrupted??? :" + e.getMessage(), e);
		    }
			
			// Interrupts count as normal shutdown, as do exceptions whose message contains
			// InterruptedException; only other failures are reported.
			if(!(e instanceof InterruptedException) && !(e.getMessage()!=null && e.getMessage().indexOf("InterruptedException")>=0)) {
		        try {
			    	// The report is skipped when the thread is already interrupted, so a stop that
			    	// races with a failure produces no error report.
			    	if (controller != null && !Thread.currentThread().isInterrupted()) {
						controller.onError(new PoaException(new ErrorObject("E0039", "Listener Callback thread died : "), e));
			    	}
		    	} catch(Exception e1) {
		    		if (Logger.isErrorEnabled())
		                Logger.error(getClass().getSimpleName(), Thread.currentThread().getName() + " : " + getClass().getSimpleName() + ":: " + e1.getMessage(), e1);
		    	}
			}
		} catch(java.lang.Error e) {
			// Errors are logged and reported as E0039 instead of being rethrown, so the thread
			// still reaches the end-of-run log.
			if (Logger.isErrorEnabled())
		        Logger.error(getClass().getSimpleName(), "listener callback runtime error", e);
			if (controller != null && !Thread.currentThread().isInterrupted()) {
				controller.onError(new PoaException(new ErrorObject("E0039", "Listener Callback thread died : "), e));
	    	}
		}
		if (Logger.isDebugEnabled()) {
	        Logger.debug(getClass().getSimpleName(), "run end");
	    }
	}
	
	@Override
	public void start() {
		// Each call spawns a new worker named after the class; only the latest one is kept in
		// thread for stop to reach.
		thread = new Thread(this, getClass().getSimpleName() + "_Thread");
        thread.start();
	}
	
	@Override
	public void stop() {
		// stop only interrupts, and the worker exits once it sees the interrupt; clearing thread
		// lets start spawn a new worker.
		if(thread != null && thread.isAlive()) {
			thread.interrupt();
			thread = null;
		}
	}
	
}
