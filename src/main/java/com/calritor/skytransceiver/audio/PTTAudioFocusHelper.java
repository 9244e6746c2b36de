/*
 * Wraps AudioManager focus requests for the music stream and serves as the focus-change listener
 * passed with them.
 */
package com.calritor.skytransceiver.audio;

import android.content.Context;
import android.media.AudioManager;

import com.zalmemex.tblock.android.util.Logger;

public class PTTAudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	AudioManager audioManager;
	
	public PTTAudioFocusHelper(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		Logger.debug(getClass().getSimpleName(), "onAudioFocusChange focusChange=" + focusChange);
		// Every focus change is only logged; gain or loss neither pauses nor resumes anything.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				break;
			default:
				break;
		}
	}
	
	public boolean requestFocus() {
		// Asks for short-lived (transient) focus; returns true only when the system grants it.
		int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		Logger.debug(getClass().getSimpleName(), "requestFocus result=" + result);
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
	}
	
	public boolean abandonFocus() {
		// The same listener instance as in requestFocus must be passed, since that is how the
		// system matches the request being given up.
		int result = audioManager.abandonAudioFocus(this);
		Logger.debug(getClass().getSimpleName(), "abandonFocus result=" + result);
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
	}
	
}
