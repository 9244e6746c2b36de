/*
 * Decides whether a hardware key code acts as the push-to-talk button. One shared instance holds
 * the button mode and an optional user key code, both stored in the private preference file
 * "WalkieTalkie_DATA". It also holds a fixed set of key codes that getPTTKey matches in every
 * case. create must run first, because it stores the Context the preference methods use and builds
 * the set that getPTTKey reads. The setters save their change immediately.
 */
package com.calritor.skytransceiver.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.service.PlayerService;

import java.util.HashMap;
import java.util.Map;

public class PTTKeyEvent {

	public enum PTT_BUTTON_MODE {
		volume,
		user;
	}

	private static PTTKeyEvent instance = null;

	private Context context;
	private Map keyCodes = null;

	private PTT_BUTTON_MODE buttonMode = PTT_BUTTON_MODE.volume; // PTT버튼 설정 모드
	private int userKeyCode = -1; // 사용자 버튼 키코드

	public final static int KEYCODE_DASAN_PTT = 231;

	public final static int KEYCODE_MOTOLORA_LOCK = 136;

	/**
	 * Rebuilds the fixed key set from scratch, so a second create leaves no stale entries; only
	 * the map's keys are ever looked up.
	 */
	private void initKeyCodes() {

		if (keyCodes != null) {
			keyCodes.clear();
			keyCodes = null;
		}
		keyCodes = new HashMap();
		keyCodes.put(79, 79);

		keyCodes.put(KEYCODE_DASAN_PTT, KEYCODE_DASAN_PTT); // 다산 계열 KeyCode
		keyCodes.put(KEYCODE_MOTOLORA_LOCK,
				KEYCODE_MOTOLORA_LOCK); // 모토로라 계열 KeyCode

	}

	/**
	 * Creates the single instance lazily on the first call; create must still be called on it
	 * before use.
	 */
	public static PTTKeyEvent getInstance() {

		if ( instance == null) {
			instance = new PTTKeyEvent();
		}
		return instance;

	}

	/**
	 * Resets mode and user key in memory only; saved preferences and the fixed key set are
	 * untouched.
	 */
	public void clear() {
			buttonMode = PTT_BUTTON_MODE.volume;
			userKeyCode = -1;
	}

	public void create(Context context) {

		this.context = context;
		loadSettingsPTTButton();
		initKeyCodes();

	}

	/**
	 * PTT 버튼 모드 가져오기
	 */
	public PTT_BUTTON_MODE getPTTButtonMode() {
		return buttonMode;
	}

	/**
	 * Returns keyCode when it counts as push-to-talk, else -1. Example: user-defined buttons on,
	 * mode user, userKeyCode 50: key 50 gives 50, key 231 gives 231 through the fixed set, and
	 * volume up gives -1. With user-defined buttons off, only 79, 231 and 136 match.
	 */
	public int getPTTKey(int keyCode) {

		int pttkey = -1;
		if (PlayerService.isUseDefinedPTTbtn) {
			if (PTT_BUTTON_MODE.volume == buttonMode) {
				// 볼륨 키가 PTT 버튼인 경우
				if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
					pttkey = keyCode;
				} else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
					pttkey = keyCode;
				}
			} else if (PTT_BUTTON_MODE.user == buttonMode) {
				// 사용자의 PTT버튼이 존재 하는 경우.

				if (userKeyCode == keyCode) {
					pttkey = keyCode;
				}
			}

			if (keyCodes.containsKey(keyCode)) {
				pttkey = keyCode;
			}

		} else {
			
			if (keyCodes.containsKey(keyCode)) {
				pttkey = keyCode;
			}
			
		}
		return pttkey;

	}
	
	/**
	 * 사용자가 설정한 PTT버튼의 키코드
	 */
	public int getUserPTTButtonKey() {
		return userKeyCode;
	}

	/**
	 * SharedPreferences에 저장된 PTT설정 버튼을 읽어온다.
	 */
	public void loadSettingsPTTButton() {

		SharedPreferences prefs = context.getSharedPreferences(
				"WalkieTalkie_DATA", Context.MODE_PRIVATE);
		// Defaults are set before reading, so a failed read leaves volume mode. The key code is
		// read first, so if valueOf rejects an unknown mode string, the loaded key code stays
		// while the mode falls back to volume.
		buttonMode = PTT_BUTTON_MODE.volume;
		userKeyCode = -1;
		try {
			userKeyCode = prefs.getInt("BUTTON_USER_KEYCODE", -1);
			String mode = prefs.getString("PTT_BUTTON_MODE",
					PTT_BUTTON_MODE.volume.toString());
			buttonMode = PTT_BUTTON_MODE.valueOf(mode);
		} catch (Exception e) {
		}

		Logger.debug(this.getClass().getSimpleName(),
				"pttButtonMode = " + buttonMode);
		Logger.debug(this.getClass().getSimpleName(), "userPTTButtonKey = "
				+ userKeyCode);
	}

	/**
	 * 사용자가 설정한 PTT버튼 제거
	 */
	public void removeUserPTTButtonKey() {
		// Changes memory only; the value is persisted by the next save, for example from
		// setPTTButtonMode.
		userKeyCode = -1;
	}

	/**
	 * PTT 설정 버튼 정보를 SharedPreferences 에 저장한다.
	 */
	public void saveSettingsPTTButton() {

		Logger.debug(this.getClass().getSimpleName(), "pttButtonMode = "
				+ buttonMode);
		Logger.debug(this.getClass().getSimpleName(), "userPTTButtonKey = "
				+ userKeyCode);

		SharedPreferences prefs = context.getSharedPreferences(
				"WalkieTalkie_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("BUTTON_USER_KEYCODE", userKeyCode);
		editor.putString("PTT_BUTTON_MODE", buttonMode.toString());
		editor.commit();
	}

	/**
	 * PTT 버튼 모드 설정
	 */
	public void setPTTButtonMode(PTT_BUTTON_MODE pttButtonMode) {
		this.buttonMode = pttButtonMode;
		saveSettingsPTTButton();
	}

	/**
	 * 사용자가 설정한 PTT버튼을 저장한다.
	 */
	public void setUserPTTButtonKey(int key) {
		this.userKeyCode = key;
		saveSettingsPTTButton();
	}

}
