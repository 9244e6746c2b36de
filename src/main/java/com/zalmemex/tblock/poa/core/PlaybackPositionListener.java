/*
 * Relays an AudioPlayer's AudioTrack periodic position notifications as empty events tagged 769,
 * with null data and zero length and time. They go to the peer receiver and, when set, the
 * fallback receiver; marker events are ignored.
 */
package com.zalmemex.tblock.poa.core;

import android.media.AudioTrack;

import com.zalmemex.tblock.android.util.Logger;

class PlaybackPositionListener implements AudioTrack.OnPlaybackPositionUpdateListener
{
	final AudioPlayer player;

	PlaybackPositionListener(AudioPlayer audioPlayer)
	{
		this.player = audioPlayer;
	}

	@Override
	public void onMarkerReached(AudioTrack track)
	{
	}

	@Override
	public void onPeriodicNotification(AudioTrack track)
	{
		try
		{
			player.peerReceiver.receive(null, 0, 0, 0, 769, null);
			
			if(player.fallbackReceiver != null){
				player.fallbackReceiver.receive(null, 0, 0, 0, 769, null);				
			}
		}
		catch (Exception e)
		{
			// Any failure, including a null peerReceiver, is logged and skips the fallback for
			// that notification.
			if(Logger.isErrorEnabled())
				Logger.error("AudioPlayer", getClass().getSimpleName() + " :: " + "error in onPeriodicNotification : " + e.getMessage(), e);
		}
	}
}
