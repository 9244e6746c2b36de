/*
 * Voice-activated channel locking over 16-bit little-endian PCM frames. process skips the first
 * ten frames, measures each frame's average level in dB, and learns a background level from quiet
 * frames while unlocked. It counts consecutive frames above or below that level plus a margin.
 * Twelve loud frames in a row ask the listener for a channel lock, sixty quiet ones ask for an
 * unlock, and while the channel is locked by this user the oldest buffered frame is relayed.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.PlayerController;

public class Vox
{
	final int lockOnFrames = 12;
	final int queueLimit = 30;
	final int unlockFrames = 60;
	final int marginDb = 15;
	final int warmupFrames = 10;
	PlayerController controller = null;
	/**
	 * Holds at most 31 recent frames, so audio from before the lock is relayed, delayed by the
	 * depth of the queue.
	 */
	ReceiverQueue voxQueue = null;
	boolean locked = false;
	int silentFrames = 0;
	int loudFrames = 0;
	int dbSum = 0;
	int lockedLevel = 0;
	/**
	 * Background level in dB used by the loud check: the first measured frame sets it, then it
	 * becomes the running average of quiet frames.
	 */
	int voxLocked = 0;
	int sampleCount = 0;
	int warmupCounter = 0;
	boolean firstFrame = true;
	VoxListener listener = null;
	
	public Vox(PlayerController controller)
	{
		this.controller = controller;
		resetState();
	}
	
	private void resetState()
	{
		locked = false;
		firstFrame = true;
		loudFrames = 0;
		silentFrames = 0;
		voxLocked = 0;
		lockedLevel = 0;
		dbSum = 0;
		warmupCounter = 0;
		voxQueue = new ReceiverQueue("voxQueue");
	}
	
	/**
	 * Keeps the existing queue but empties it, and also zeroes sampleCount, so the next frames
	 * warm up again and the background level is learned from scratch.
	 */
	public void reset()
	{
		locked = false;
		firstFrame = true;
		loudFrames = 0;
		silentFrames = 0;
		voxLocked = 0;
		lockedLevel = 0;
		dbSum = 0;
		sampleCount = 0;
		warmupCounter = 0;
		voxQueue.clear();
	}
	
	public void setListener(VoxListener listener)
	{
		this.listener = listener;
	}

	public void process(byte[] data, int len, long ts,long rtpTs)
	{
		int samples = len >>1;
		
		if(warmupCounter < warmupFrames)
		{
			/* skip the first frames */
			warmupCounter+=1;
			return;
		}
		else
		{
			double peak = 0;
			int db = 0;

			/* Calculate average peak over all samples */
			for (int s = 0; s < len; s += 2)
			{
				// Builds a signed sample from the low byte and then the high byte; the low byte is
				// masked so its sign bit does not spread.
				short n = (short)((data[s] & 0xff) | (data[s + 1] << 8));
				double val = Math.abs(n) / (float) Short.MAX_VALUE;
				peak += val;
			}
			
			/* Determine decibel value of average peak */
			db = (int)(20 * Math.log10(Math.max(peak, 1.0 / Short.MAX_VALUE) / samples));
			int settingsVal = controller.getVoxSensitivityValue();
			int threshold = marginDb;
			
			/* Auto-adjust VOX 'lock' level until first lock */
			if(firstFrame)
			{
				firstFrame = false;
				voxLocked = db;
			}

			// While unlocked, frames below the level plus the threshold are averaged into the
			// level. At -40 with a 15 dB threshold, any frame under -25 is absorbed. The threshold
			// is 15, or settingsVal/4 + 15, so settingsVal 40 gives 25. While locked, threshold
			// stays at its initial 15.
			if(!locked)
			{
				if(settingsVal == 0)
				{
					threshold = marginDb;
					if((voxLocked + threshold) > db)
					{
						dbSum += db;
						sampleCount += 1;
						lockedLevel = dbSum / sampleCount;
						voxLocked = lockedLevel;
					}
				}
				else
				{
					threshold = (settingsVal/4) + marginDb;
					if ((voxLocked + threshold) > db)
					{
						dbSum += db;
						sampleCount += 1;
						lockedLevel = dbSum / sampleCount;
						voxLocked = lockedLevel;
					}
				}
			}
			
			Logger.debug(getClass().getSimpleName(), "cnt : " + sampleCount + " vox_locked : " + voxLocked + " vox_settings_val : " + threshold + " db : " + db);

			// Trims before pushing, so the queue never grows past 31 frames.
			if(voxQueue.size() > queueLimit) voxQueue.poll();
			voxQueue.push(new MediaFrame(data, 0, len, 775, ts, Long.valueOf(rtpTs)));
			
			if(db > (threshold + voxLocked))
			{
				/* Wait for X frames of continuous 'loud' audio to lock channel */
				loudFrames+=1;
				silentFrames = 0;
			}
			else
			{
				silentFrames+=1;
				loudFrames = 0;
			}

			// Counters reset on the opposite condition, so each equality check fires once per run
			// of frames.
			if(!locked && (loudFrames == lockOnFrames))
			{
				// request channel lock
				locked = true;
				Logger.debug(getClass().getSimpleName(), "Vox process requestChannelLock");
				if(listener != null) listener.requestChannelLock(controller.getUserId(), controller.getUserName(), controller.getLastLocation(), "");
			}
			
			if(locked && (silentFrames == unlockFrames))
			{
				// request channel unlock
				locked = false;
				Logger.debug(getClass().getSimpleName(), "Vox process requestChannelUnLock");
				if(listener != null) listener.requestChannelUnlock(controller.getUserId(), controller.getUserName());
			}

			// Relays the oldest queued frame with its own timestamp, but with the rtpTs of the
			// current call.
			if(locked && controller.getChannelLockStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME)
			{
				// vox receive check!!, relay!!
				MediaFrame packet = voxQueue.poll();
				if(listener != null) listener.relayAudio(packet.data, 0, packet.length, packet.timeStamp, 775, Long.valueOf(rtpTs));
			}
		}// else
	}
}
