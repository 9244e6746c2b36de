/*
 * Splits an encoded audio frame into payload-sized chunks and paces them out to a BufferProcessor.
 * start queues every chunk and sends the first at once; after that, tick sends one more chunk
 * every framesPerSend ticks. Queued chunks share the frame's bytes and carry their byte offset as
 * context. A new frame flushes anything left over from the previous one.
 */
package com.zalmemex.tblock.poa.core;

import android.os.Build;

import com.zalmemex.tblock.poa.core.controller.Controller;

public class AudioSender
{
	/** framesPerSend : 몇 개의 beacon 마다 하나씩의 오디오 프레임을 보낼 것인가 */
	int framesPerSend;
	int frameCounter;
	
	BufferProcessor sink;
	
	boolean cancelled = false;
	
	ReceiverQueue queue;
	
	int frameSize;
	final static int TOTAL_PAYLOAD = 1386;
	
	int headerLen;
	Controller controller;
	
	public AudioSender(Controller controller, BufferProcessor sink, int headerLen, int frameSize)
	{
		super();
		this.controller = controller;
		this.sink = sink;
		this.headerLen = headerLen;
		this.frameSize = frameSize;
	}
	
	/**
	 * Adds 500 for one device model only, and only when the announce type is not 1601, the
	 * encoding type is 3 and the announcer mode is 1401. Every other case keeps the frame's own
	 * stamp.
	 */
	private long adjustTimestamp(MediaFrame audioFrame){
		if(controller.announceAVType == 1601){
			return audioFrame.timeStamp;
		}else if(controller.audioEncodingType != 3){
			return audioFrame.timeStamp;
		}else if(Config.announcerMode == 1401){	// SHW-M110S gets a fixed timestamp offset
			if(Build.MODEL.equals("SHW-M110S"))
				return audioFrame.timeStamp + 500L;	
		}

		return audioFrame.timeStamp;
	}

	public void flush()
	{
		if (queue == null)
			return;

		while (queue.size() > 0)
			this.sendHead(false);
	}

	public void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}

	public void tick()
	{
		// There is no pacing when the announce type is 1600 or audio high priority does not apply.
		// Queued chunks then wait for flush or the next frame.
		if (controller.announceAVType == 1600 || !controller.isAudioHighPriorityApplicapable())
			return;
		
		frameCounter++;
		if (frameCounter >= framesPerSend)
		{
			this.sendHead(false);
			frameCounter = 0;
		}
	}

	public void start(MediaFrame audioFrame)
	{
		byte[] data = audioFrame.data;
		int sendCount = 0;
		// sendCount counts up in steps of 1386 bytes. A 2000-byte frame stops at 2, giving
		// framesPerSend = frameSize/2 + 1.
		while (data.length >= TOTAL_PAYLOAD * sendCount)
		{
			sendCount++;
		}
		framesPerSend = (frameSize / sendCount) + 1;
		
		this.enqueueChunks(audioFrame);
		
		this.sendHead(true);

		frameCounter = 0;
	}

	public void sendHead(boolean first)
	{
		if (queue == null)
			return;
		
		MediaFrame mediaFrame = queue.poll();
		
		if (mediaFrame != null)
		{
			mediaFrame.timeStamp = adjustTimestamp(mediaFrame);
			sink.handleBuffer(mediaFrame, (Integer) mediaFrame.context, first);
		}
	}

	public void enqueueChunks(MediaFrame mediaFrame)
	{
		if (queue == null)
			queue = new ReceiverQueue();
		else if (queue.size() > 0)
			this.flush();
		
		int remains = mediaFrame.length - mediaFrame.offset;
		long presentationTime = mediaFrame.timeStamp;
		
		long s = System.currentTimeMillis();
		
		int offset = 0;
		// Setting cancelled stops chunking mid-frame, leaving only the chunks already queued.
		while (remains > 0 && !cancelled)
		{
			int currentChunkSize;
			// Example: length 3000, offset 0 and headerLen 26 give chunks of 1360 at offsets 0,
			// 1360 and 2720.
			if (remains >= TOTAL_PAYLOAD - headerLen)
				currentChunkSize = TOTAL_PAYLOAD - headerLen;
			else
				currentChunkSize = remains;
			
			// every chunk carries the whole frame; the context holds the chunk's offset
			MediaFrame chunk = new MediaFrame(mediaFrame.data, mediaFrame.offset, mediaFrame.length, 776, presentationTime, offset);		
			
			queue.push(chunk);
			remains -= currentChunkSize;			
			offset = offset+currentChunkSize;
		}
	}
}
