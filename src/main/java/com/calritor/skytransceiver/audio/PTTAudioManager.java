/*
 * Process-wide singleton over Android's AudioManager: voice-call stream volume, speakerphone
 * routing, audio focus through PTTAudioFocusHelper, and muting of PTT playback through
 * PTTContextManager. create(Context) must run before any other instance method, because it sets
 * the context and AudioManager they use. Volume and the speaker choice persist in the
 * WalkieTalkie_DATA preferences, and the speaker flag is mirrored into PlayerService.isSpeakerOn.
 * The calling flag, set from outside, forces muting and turns the speaker off.
 */
package com.calritor.skytransceiver.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.br.MediaButtonReceiver;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.FileLogger;

public class PTTAudioManager {
	
	private static PTTAudioManager instance = null;
	private Context context;
	private AudioManager audioManager;
	private PTTAudioFocusHelper focusHelper;
	private boolean calling = false;
	private boolean active = false;
	private boolean paused = false;
	
	/*
	 * 블루투스 SCO 연결 상태인지 확인 한 후 해당 streamType을 리턴한다.
	*/
	private int getScoStreamType() {
	    int streamType = AudioManager.STREAM_VOICE_CALL;

		if (audioManager.isBluetoothScoOn()) {
			// STREAM_BLUETOOTH_SCO는 공개되지 않은 상수이므로 리플렉션으로 읽는다.
			try {
				// getInt(null) reads the static field; any failure leaves the voice-call stream in
				// place.
				streamType = AudioManager.class.getField("STREAM_BLUETOOTH_SCO").getInt(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    
	    return streamType;
	}
	
	public static PTTAudioManager getInstance() {
		if (instance == null) {
			instance = new PTTAudioManager();
		}
		return instance;
	}
	
	public void abandonAudioFocus() {
		Logger.debug(getClass().getSimpleName(), "abandonAudioFocus");
		// Before create, focusHelper is null and this only logs false.
		boolean result = focusHelper != null ? focusHelper.abandonFocus() : false;
		Logger.debug(getClass().getSimpleName(), "abandonAudioFocus result=" + result);
	}
	
	public void adjustStreamVolume(int direction) {
		int streamType = getScoStreamType();
		Logger.debug(getClass().getSimpleName(), "adjustStreamVolume streamType=" + streamType);
		// FLAG_SHOW_UI shows the system volume panel for the chosen stream.
		audioManager.adjustStreamVolume(streamType, direction, AudioManager.FLAG_SHOW_UI);
	}
	
	public void create(Context context) {
		this.context = context;
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		focusHelper = new PTTAudioFocusHelper(context);
	}
	
	public void destroy() {
		if(audioManager != null) {
			// The component must match the one registered for media buttons: this package plus
			// MediaButtonReceiver.
			audioManager.unregisterMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));
		}
	}
	
	public AudioManager getAudioManager() {
		return audioManager;
	}
	
	public int getStreamMaxVolume() {
		// Volume reads and writes always use the voice-call stream, even when SCO is on, unlike
		// adjustStreamVolume.
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	}
	
	public int getStreamVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	}
	
	public boolean isBluetoothScoOn() {
		return audioManager.isBluetoothScoOn();
	}
	
	public boolean isCalling() {
		return calling;
	}
	
	public boolean isRingerModeNormal() {
		return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}
	
	public int loadAudioVolume() {
		SharedPreferences preferences = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
		// With no saved value, the current voice-call volume is returned.
		return preferences.getInt("audioVolume", getStreamVolume());
	}
	
	public boolean loadSpeakerState() {
		// Defaults to speaker on when nothing was saved.
		PlayerService.isSpeakerOn = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE).getBoolean("isSpeakerOn", true);
		
		return PlayerService.isSpeakerOn;
	}
	
	public void requestAudioFocus() {
		Logger.debug(getClass().getSimpleName(), "requestAudioFocus");
		boolean result = focusHelper != null ? focusHelper.requestFocus() : false;
		Logger.debug(getClass().getSimpleName(), "requestAudioFocus result=" + result);
	}
	
	public void saveCurrentAudioVolume() {
		SharedPreferences prefs = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("audioVolume", getStreamVolume());
        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit();
	}
	
	public void saveSpeakerState(boolean isSpeakerOn) {
		PlayerService.isSpeakerOn = isSpeakerOn;
		SharedPreferences prefs = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isSpeakerOn", isSpeakerOn);
        editor.commit();
	}
	
	public void setAudioVolume(int audioVolume) {
		Logger.debug(getClass().getSimpleName(), "setAudioVolume audioVolume=" + audioVolume);
		// Order matters: set the stream, persist it, then recompute muting, so dropping to 0 mutes
		// all players and raising the volume unmutes them.
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioVolume, 0);
		saveCurrentAudioVolume();
		setRingerModeChanged();
	}
	
	public void setCalling(boolean calling) {
		this.calling = calling;
	}
	
	public void setChannelModeChange(boolean mute) {
		// Channel mute is applied only in normal ringer mode; in silent or vibrate mode the call
		// is ignored.
		if(isRingerModeNormal()) {
		    FileLogger.write("Main Channel Mute", "mute : " + mute);
		    PTTContextManager.getInstance().setPlayerControllerMuteChannel(mute);
		}
	}
	
	/**
	 * Mutes all players unless ringer mode is normal, no call is active and the voice-call volume
	 * is above zero: normal mode, no call and volume 3 unmutes; volume 0, a call, or vibrate mode
	 * mutes.
	 */
	public void setRingerModeChanged() {
		Logger.debug(getClass().getSimpleName(), "setRingerModeChanged");
		if(isRingerModeNormal()) {
			if(calling) {
				PTTContextManager.getInstance().setPlayerControllerMuteAll(true);
			} else {
				if (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == 0) {
					PTTContextManager.getInstance().setPlayerControllerMuteAll(true);
				} else {
					PTTContextManager.getInstance().setPlayerControllerMuteAll(false);
				}
			}
		} else {
			PTTContextManager.getInstance().setPlayerControllerMuteAll(true);
		}
	}
	
	public void setSpeakerphoneOn(boolean isSpeakerOn) {
		// The speakerphone follows the request only with no wired headset and no call; otherwise
		// it is forced off.
		if(!audioManager.isWiredHeadsetOn()) {
			if(calling) {
				audioManager.setSpeakerphoneOn(false);
			} else {
				audioManager.setSpeakerphoneOn(isSpeakerOn);
			}
		} else {
			audioManager.setSpeakerphoneOn(false);
		}
	}
    
    public void setStreamSoloOn(boolean flag) {
    	// setStreamSolo calls must be paired, true then false, or the other streams stay muted.
    	audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, flag);
    }
	
}
