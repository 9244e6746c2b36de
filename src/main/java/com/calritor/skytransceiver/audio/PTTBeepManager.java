/*
 * Plays short status beeps from raw resources, or vibrates instead when a call is active or the
 * ringer is not normal with a non-zero voice-call volume. A lock_by_me_song player is prepared
 * ahead of time in initBeep, while one reusable default player is reloaded with the requested beep
 * on each play. Both use the stream type chosen by getAudioStreamType and are rebuilt whenever
 * that choice changes or a start fails. Completion and error listeners then notify PlayerService
 * and re-enable capture for the lock beeps.
 */
package com.calritor.skytransceiver.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.bluetooth.PTTBTHeadsetManager;
import com.calritor.skytransceiver.bluetooth.PTTBluetoothManager;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.service.PlayerService;

public class PTTBeepManager {

	public enum BEEP_TYPE {
		lock_by_me_song,
		lock_by_someone_song,
		unlock_song,
		stopped_song,
		tot_end_song,
		message_song,
		bluetooth_on_song,
		bluetooth_off_song,
		group_locked_song,
		group_unlocked_song,
		group_start_song,
		group_end_song
	};
	
	private static PTTBeepManager instance = null;
	
	private Context context;
	private Vibrator vibrator;
	private AudioManager audioManager;
	private int streamType;
	/**
	 * Prepared in initBeep so the lock beep starts without loading; defaultPlayer only gets its
	 * data source at play time.
	 */
	private MediaPlayer lockByMePlayer;
	private MediaPlayer defaultPlayer;
	
	private Uri getBeepUri(BEEP_TYPE beepType) {
		String uri = "android.resource://" + context.getPackageName();
			
		switch(beepType) {
	 		case lock_by_me_song:
	 			uri += "/" + R.raw.lock_by_me_song;
	 			break;
	 		case lock_by_someone_song:
	 			uri += "/" + R.raw.lock_by_someone_song;
	 			break;
	 		case unlock_song:
	 			uri += "/" + R.raw.unlock_song;
	 			break;
	 		case stopped_song:
	 			uri += "/" + R.raw.stopped_song;
	 			break;
	 		case tot_end_song:
	 			uri += "/" + R.raw.tot_end_song;
	 			break;
	 		case message_song:
	 			uri += "/" + R.raw.message_song;
	 			break;
	 		case bluetooth_on_song:
	 			uri += "/" + R.raw.bluetooth_on_song;
	 			break;
	 		case bluetooth_off_song:
	 			uri += "/" + R.raw.bluetooth_off_song;
	 			break;
	 		case group_locked_song:
	 			uri += "/" + R.raw.group_locked_song;
	 			break;
	 		case group_unlocked_song:
	 			uri += "/" + R.raw.group_unlocked_song;
	 			break;
	 		case group_start_song:
	 			uri += "/" + R.raw.group_start_song;
	 			break;
	 		case group_end_song:
	 			uri += "/" + R.raw.group_end_song;
	 			break;
	 	}
		
		Uri beepUri = null;
		try {
			beepUri = Uri.parse(uri);
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "Uri parse exception. beepType=" + beepType, e);
		}
		
		return beepUri;
	}
	
	/**
	 * Routes audio to the Bluetooth speaker first, then starts; listeners are attached after
	 * start, and any exception returns false so play rebuilds the players.
	 */
	private boolean startBeep(BEEP_TYPE beepType, MediaPlayer player) {
		boolean startBeepComplete = false;
		try {
			PTTBluetoothManager.getInstance().bluetoothSpeakerOn();
			player.start();
			player.setOnCompletionListener(new BeepCompletionListener(this, beepType));
			player.setOnErrorListener(new BeepErrorListener(this, beepType));
			startBeepComplete = true;
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "start exception. beepType=" + beepType, e);
		}
		return startBeepComplete;
	}
	
	/**
	 * Both players are stopped, released and nulled so initBeep can build fresh ones.
	 */
	private void releasePlayers() {
		if (defaultPlayer != null) {
			defaultPlayer.stop();
			defaultPlayer.release();
			defaultPlayer = null;
		}
		if (lockByMePlayer != null) {
			lockByMePlayer.stop();
			lockByMePlayer.release();
			lockByMePlayer = null;
		}
	}

    /**
     * 이어폰 상태에 따라, 스트림타입을 다르게 가져간다. 이어폰 상태에서 setSpeakerOn이후 beep을 주면, 큰소리로 나오게 된다.
     */
	private int getAudioStreamType() {
        boolean bluetoothConnected = PTTBTHeadsetManager.getInstance().isHeadsetConnected(context);

		// Speaker off and no wired headset gives voice call, whether or not Bluetooth is
		// connected; speaker on, no wired headset and a Bluetooth headset gives voice call; any
		// other case, such as a wired headset, keeps music.
		int audioStreamType = AudioManager.STREAM_MUSIC;
		
		if (!audioManager.isSpeakerphoneOn()) {
			if (!audioManager.isWiredHeadsetOn()) {
				audioStreamType = bluetoothConnected ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_VOICE_CALL;
			}
		} else if (!audioManager.isWiredHeadsetOn() && bluetoothConnected) {
			audioStreamType = AudioManager.STREAM_VOICE_CALL;
		}

		return audioStreamType;
	}

	public static PTTBeepManager getInstance() {
		if (instance == null) {
			instance = new PTTBeepManager();
		}
		return instance;
	}
	
	public void create(Context context) {
		this.context = context;
		vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		initBeep();
	}
	
	public void destroy() {
    	releasePlayers();
	}
	
	public void initBeep() {
		// Exceptions are caught and logged, so a failed prepare can leave the players only partly
		// set up; play calls initBeep again when a start fails.
		try {
			// 이전 선언 플레이어 제거.
			releasePlayers();

			// 스트림타입 셋업.
			streamType = getAudioStreamType();

			Logger.debug(getClass().getSimpleName(), "initBeep setupAudioStreamType=" + streamType + ", audioManager.isSpeakerphoneOn()=" + audioManager.isSpeakerphoneOn());
			
			// default
			defaultPlayer = new MediaPlayer();
			// Only the stream type is set here; the data source is loaded per beep in play.
			defaultPlayer.setAudioStreamType(streamType);

			// lock by me
			lockByMePlayer = new MediaPlayer();
			lockByMePlayer.setAudioStreamType(streamType);
			lockByMePlayer.reset();
			lockByMePlayer.setDataSource(context, getBeepUri(BEEP_TYPE.lock_by_me_song));
			lockByMePlayer.prepare();
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "init exception.", e);
		}
	}
	
	public void play(BEEP_TYPE beepType, boolean vibrate) {
		if (PlayerService.isCalling) {	// 통화 중이면.
			if (vibrate) {
				// During a call no sound is played, only a 300 ms vibration, and only when
				// requested.
				vibrator.vibrate(300);
			}
		} else {
            int ringerMode = audioManager.getRingerMode();
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            
	        if (ringerMode == AudioManager.RINGER_MODE_NORMAL && volume != 0) {	// 벨모드(소리모드)일 때만 효과음 발생.
				boolean startBeepComplete = false;

				// Routing (headset, speaker) may have changed since the players were built, so
				// they are rebuilt for the new stream.
				if (getAudioStreamType() != streamType) {	// 스트림타입이 변경되면.
					initBeep();
				}
				
				// On devices whose model string contains the checked value, the lock beep goes
				// through the default player instead of the prepared one.
				boolean isSupportedLockBeep = Build.MODEL.contains("LG-F240") ? false : true;

				if (BEEP_TYPE.lock_by_me_song.equals(beepType) && isSupportedLockBeep) {
					// lock by me
					startBeepComplete = startBeep(beepType, lockByMePlayer);
				} else {
					// default
					try {
						Uri beepUri = getBeepUri(beepType);
						// reset returns the player to idle, which setDataSource needs; a prepare
						// failure is logged and startBeep still tries to start.
						defaultPlayer.reset();
						defaultPlayer.setDataSource(context, beepUri);
						defaultPlayer.prepare();
					} catch (Exception e) {
						Logger.error(getClass().getSimpleName(), "defaultBeepPlayer prepare exception.", e);
					}

					startBeepComplete = startBeep(beepType, defaultPlayer);
				}
				
				if (!startBeepComplete) {	// 시작에 실패하면 리트라이.
					initBeep();
				}
			} else {	// 무음모드(진동모드)일 때.
				if (vibrate) {
					vibrator.vibrate(300);
				}

				// No beep plays, so no completion listener will re-enable capture; for the two
				// lock beeps it is done here directly.
				if((BEEP_TYPE.lock_by_me_song.equals(beepType) || BEEP_TYPE.group_locked_song.equals(beepType)) && PTTContextManager.getInstance().getCurrentPTTContext() != null) {
					PTTContextManager.getInstance().getCurrentPTTContext().playerCaptureAudioEnable(true);
				}
			}
		}
	}
}
