/*
 * Runs the renderer's playback loop until the playback thread is cleared or interrupted. Each pass
 * pulls one frame from every registered mixer and mixes them when two or more are pending. A lone
 * frame passes through unchanged, and the loop sleeps 10 ms when none are pending. Output goes to
 * the renderer's AudioTrack 160 samples at a time.
 */
package com.zalmemex.tblock.poa.core;

import java.util.Set;

class AudioMixingLoop implements Runnable
{
	final AudioRenderer renderer;

	AudioMixingLoop(AudioRenderer renderer)
	{
		this.renderer = renderer;
	}
	
	@Override
	public void run()
	{		
		while(renderer.playbackThread != null && !renderer.playbackThread.isInterrupted())
		{
			if(renderer.mixers.size() > 0)
			{			
				for (AudioMixer m : (Set<AudioMixer>) renderer.mixers.keySet())
				{
					short[] buffer = m.takeFrame();
					if (buffer != null)
						renderer.pendingFrames.add(buffer);
				}
			}

			if (renderer.pendingFrames.size() > 1)
			{	//mixing frames
				for (int j = 0; j < 160; j++)				
				{
					float sum = 0;
					float product = 1;
					for (int i = 0; i < renderer.pendingFrames.size(); i++)
					{
						short[] buffer = (short[]) renderer.pendingFrames.get(i);
						
						// Samples are scaled to the range -1 to 1 and combined as sum minus
						// product. Two samples of 16384 give 0.5 + 0.5 - 0.25 = 0.75, which after
						// clamping and scaling by 32767 is written as 24575.
						sum += (float) buffer[j] / 32768;
						product *= (float) buffer[j] / 32768;
					}				
					
					float mixed = sum - product;
					if (mixed < -1)
						mixed = -1;
					else if (mixed > 1)
						mixed = 1;
					
					renderer.frameBuffer[j] = (short) (mixed * 32767);
				}
				
				renderer.pendingFrames.clear();
				
				if (renderer.audioTrack != null)
					renderer.audioTrack.write(renderer.frameBuffer, 0, 160);
			}
			else
			{	//pass through
				if (renderer.pendingFrames.size() == 1)
				{
					short[] buffer = (short[]) renderer.pendingFrames.remove(0);
					
					if (renderer.audioTrack != null)
						renderer.audioTrack.write(buffer, 0, 160);
				}
				else
				{
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
						// Catching the interrupt clears the thread's interrupted flag, so the loop
						// condition would not see it; the break is what ends the loop.
						e.printStackTrace();
						break;
					}
				}
			}
		}
	}

}
