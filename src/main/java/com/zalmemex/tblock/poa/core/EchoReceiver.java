/*
 * Loops received frames back through a queue. receive pushes each frame as a MediaFrame, and
 * readStatus later pops one and forwards it to audioReceiver only when it is audio data. Audio is
 * forced on in prepare, and start marks the controller as started after the inherited start.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;

import java.util.Map;

public class EchoReceiver extends StreamReceiver
{
	public EchoReceiver(Receiver peerReceiver, Receiver fallbackReceiver, Controller controller)
	{		
		super(peerReceiver, fallbackReceiver, controller);
	}
	
	@Override
	public void reset()
	{
	}

	@Override
	protected void readNext() {}	

	@Override
	protected int readStatus()
	{
		// Takes at most one frame per call. Non-audio frames, and any frame when there is no
		// audioReceiver, are discarded, and the result is always 1.
		MediaFrame mf = queue.poll();
		
		if (mf != null)
		{
			if (mf.dataType == PoaConst.QUEUE_ELEMENT_TYPE_AUDIO_DATA 
				&& this.audioReceiver != null
				)
			{
				this.audioReceiver.receive(mf.data, mf.offset, mf.length, mf.timeStamp, mf.dataType, mf.context);
			}
		}
		
		return 1;
	}

	@Override
	public Map prepare(Map parameters)
	{		
		Logger.debug(getClass().getSimpleName(), "EchoReceiver prepare");

		// Forced true so that stop notifies audioReceiver unless suppressNotify is set.
		audioEnabled = true;

		Map audioParam = super.prepare(parameters);
		
		// Under sos model 400 audioReceiver is not prepared, but the parameters from super.prepare
		// are still returned.
		if (audioReceiver != null && controller.getSosModel() != 400)
		{
			audioReceiver.prepare(audioParam);
		}
		
		return audioParam;	
	}

	@Override
	public void receive(byte[] rtpPayload, int offset, int bufferLen, long timeStamp, int type, Object context)
	{
		Logger.debug(getClass().getSimpleName(), "EchoRecevier receive dataType : "+type);
		
		queue.push(new MediaFrame(rtpPayload, offset, bufferLen, type, timeStamp, context));
	}

	@Override
	public void release()
	{
		// Only audioReceiver is released; the queue and the thread are left to stop.
		Logger.debug(getClass().getSimpleName(), "EchoReceiver release");
		
		if (audioReceiver != null)
		{
			audioReceiver.release();
		}
	}

	@Override
	public void start()
	{
		super.start();
		
		controller.setState(PoaConst.CONTROLLER_STATE_STARTED);
	}

	@Override
	public void stop()
	{
		Logger.debug(getClass().getSimpleName(), "EchoReceiver stop");
		
		// The queue is cleared before the thread is joined, so pending frames are dropped rather
		// than delivered.
		queue.clear();
		
		if (thread != null && thread.isAlive())
		{
			thread.interrupt();
			
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				if(Logger.isWarnEnabled())
					e.printStackTrace();
			}
			thread = null;
		}
		
		if (!suppressNotify && audioReceiver != null && audioEnabled)
			audioReceiver.stop();
		
		if (!suppressNotify && videoReceiver != null && videoEnabled)
			videoReceiver.stop();
		
		if (pendingPackets != null)
			pendingPackets.clear();
	}
}
