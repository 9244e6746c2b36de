/*
 * Routes headset and media-button presses to the player service as message 106. On API 21 and
 * later, registerMediaButtonEvent builds one MediaSession and marks it playing and active, so
 * presses reach its callback. Below API 21 it registers this class's component with AudioManager,
 * so presses arrive through onReceive. Both paths end in onPTTMediaButtonEvent, which keeps only
 * key-up events of the hook, play and pause keys and forwards the intent extras.
 * unregisterMediaButtonEvent undoes whichever registration the API level chose, using the session
 * or AudioManager kept in the instance's fields.
 */
package com.calritor.skytransceiver.br;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.FileLogger;

public class MediaButtonReceiver  extends BroadcastReceiver
{
	/**
	 * Set on the first getInstance call. Register and unregister must run on the same object,
	 * because the session and AudioManager are held in its fields.
	 */
	public static MediaButtonReceiver	instance	= null;

	private MediaSession				mediaSession		= null;
	private AudioManager				audioManager		= null;
	/**
	 * Holds the MediaSessionCallback created on the first registration on API 21 and later. It is
	 * typed as Object and cast back when attached to the session.
	 */
	private Object						sessionCallback			= null;	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static MediaButtonReceiver getInstance()
	{
		if( instance == null )
		{
			instance = new MediaButtonReceiver();
		}
		return instance;
	}
	
	public void onPTTMediaButtonEvent(Bundle bundle, KeyEvent event)
	{
		Logger.debug(this.getClass().getSimpleName(), "onPTTMediaButtonEvent event.getAction - " + event.getAction() + " event.getKeyCode - " + event.getKeyCode() + " bundle = " + bundle);
		FileLogger.write("MediaButtonEvent", "begin", "action=" + event.getAction() + ", keyCode=" + event.getKeyCode());
		FileLogger.write("MediaButtonEvent", "begin", "PlayerService.instance=" + PlayerService.instance);

		// Key codes 79, 126 and 127 are KEYCODE_HEADSETHOOK, KEYCODE_MEDIA_PLAY and
		// KEYCODE_MEDIA_PAUSE, and action 1 is ACTION_UP, so one press gives one message, on
		// release. For example, releasing play (126, 1) posts 106, while pressing it (126, 0)
		// posts nothing.
		if( (79 == event.getKeyCode() || 126 == event.getKeyCode() || 127 == event.getKeyCode() ) && 1 == event.getAction() )
		{
			Message msg = Message.obtain();
			msg.what			= 106;
			// The whole extras bundle goes with the message, including the key event stored under
			// EXTRA_KEY_EVENT.
			msg.setData(bundle);

			try {
				// When the service is not running, a press is only logged.
				if(PlayerService.instance != null) {
					PlayerService.instance.serviceHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				Logger.error(this.getClass().getSimpleName(), "onPTTMediaButtonEvent Exception", e);
			}
		}
		FileLogger.write("MediaButtonEvent", "end");
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action				= intent.getAction();

		Logger.info(this.getClass().getSimpleName(), "MediaButtonReceiver onReceive=" + action);
		Bundle bundle 					= intent.getExtras();
		FileLogger.write("MediaButtonEvent", "onReceive", "action="+action);
		// Other actions are logged and otherwise ignored.
		if(Intent.ACTION_MEDIA_BUTTON.equals(action))
		{
			KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			onPTTMediaButtonEvent(bundle, event);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void registerMediaButtonEvent(Context context)
	{
		Logger.debug(this.getClass().getSimpleName(), "registerMediaButtonEvent context=" + context + ", VERSION=" + android.os.Build.VERSION.SDK_INT);

		//21
		if (android.os.Build.VERSION_CODES.LOLLIPOP <= android.os.Build.VERSION.SDK_INT)
		{
			Logger.debug(this.getClass().getSimpleName(), "registerMediaButtonEvent mediaSession=" + mediaSession);
			@SuppressWarnings("unused")
			MediaSessionManager mSessionManager = (MediaSessionManager)context.getSystemService(Context.MEDIA_SESSION_SERVICE);
			// The callback and session are created only when absent. Repeated registration reuses
			// the existing session and only refreshes its playback state.
			if(sessionCallback == null)
			{
				sessionCallback = new MediaSessionCallback();	
			}
			
			if(mediaSession == null)
			{
				mediaSession = new MediaSession(context, this.getClass().getSimpleName());
				mediaSession.setCallback((MediaSessionCallback) sessionCallback);
				// FLAG_HANDLES_MEDIA_BUTTONS asks for media button events to be delivered to this
				// session.
				mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
			}
			
			// Reports the session as playing at speed 1.0 with position -1 (unknown), and lists
			// play, pause, skip and play-from-id as supported actions.
			PlaybackState mState = new PlaybackState.Builder()
						.setActions(
								  PlaybackState.ACTION_PLAY
								| PlaybackState.ACTION_PLAY_PAUSE
								| PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
								| PlaybackState.ACTION_SKIP_TO_NEXT
								| PlaybackState.ACTION_SKIP_TO_PREVIOUS
								| PlaybackState.ACTION_PAUSE
								)
						.setState(PlaybackState.STATE_PLAYING, -1, 1.0f, SystemClock.elapsedRealtime()).build();
			
			mediaSession.setPlaybackState(mState);
			mediaSession.setActive(true);
		}
		else
		{
			// The AudioManager is fetched once and kept so unregisterMediaButtonEvent can use it.
			if(audioManager == null)
			{
				audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			}
			if(audioManager != null)
			{
				// The component names this class, so later presses reach onReceive as
				// ACTION_MEDIA_BUTTON.
				audioManager.registerMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));	
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void unregisterMediaButtonEvent(Context context)
	{
		Logger.debug(this.getClass().getSimpleName(), "unregisterMediaButtonEvent context=" + context + ", VERSION=" + android.os.Build.VERSION.SDK_INT);
		//21
		if (android.os.Build.VERSION_CODES.LOLLIPOP <= android.os.Build.VERSION.SDK_INT)
		{
			if(mediaSession != null)
			{
				// Releasing and clearing the session lets the next registerMediaButtonEvent build
				// a new one.
				mediaSession.release();
				mediaSession = null;
			}
			if(sessionCallback != null)
			{
				sessionCallback = null;
			}
		}
		else
		{
			// If registration never ran on this instance, audioManager is null and nothing is
			// unregistered.
			if(audioManager != null)
			{
				audioManager.unregisterMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));	
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public class MediaSessionCallback extends MediaSession.Callback
	{
		@Override
		public void onCommand(String command, Bundle extras, ResultReceiver cb)
		{
			Logger.debug(this.getClass().getSimpleName(), "mediaEventCallback onCommand");
			super.onCommand(command, extras, cb);
		}
		
		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonIntent)
		{
			Logger.debug(this.getClass().getSimpleName(), "mediaEventCallback onMediaButtonEvent mediaButtonIntent=" + mediaButtonIntent);
	    	Bundle bundle			= mediaButtonIntent.getExtras();
			KeyEvent event 			= (KeyEvent) mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT); 

			// Sends the key through the same filter as the broadcast path. It then returns the
			// default result, so the framework can still map the key to onPlay or onPause.
			MediaButtonReceiver.this.onPTTMediaButtonEvent(bundle, event);
			return super.onMediaButtonEvent(mediaButtonIntent);
		}
		
		@Override
		public void onPause()
		{
			Logger.debug(this.getClass().getSimpleName(), "mediaEventCallback onPause");
			super.onPause();
		}
		
		@Override
		public void onPlay()
		{
			Logger.debug(this.getClass().getSimpleName(), "mediaEventCallback onPlay");
			super.onPlay();
		}
		
		@Override
		public void onStop()
		{
			Logger.debug(this.getClass().getSimpleName(), "mediaEventCallback onStop");
			super.onStop();
		}
	}
}
