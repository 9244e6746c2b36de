/*
 * Timer task that sends audio and video decoding statistics, then audio and video encoding
 * statistics, in a fixed order on each run.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.android.util.Logger;

import java.util.TimerTask;

class StatisticsTask extends TimerTask
{
	final Statistics statistics;

	StatisticsTask(Statistics statistics)
	{
		super();
		this.statistics = statistics; 
	}
	
	@Override
	public void run()
	{
		try
		{
			statistics.sendAudioDecodingStatistics();
			statistics.sendVideoDecodingStatistics();
			statistics.sendAudioEncodingStatistics();
			statistics.sendVideoEncodingStatistics();
		}
		catch (Exception e)
		{
			// Catching here keeps one failure from killing the Timer thread; the sends after the
			// failing one are skipped for that run.
			if(Logger.isErrorEnabled())
				Logger.error("Statistics", "Statistics : " + e.getMessage(), e);
		}
	}
}
