/*
 * Decides whether a Bluetooth headset is connected, and switches Bluetooth SCO audio routing on or
 * off through the AudioManager the caller passes in. startBluetoothSCO checks isHeadsetConnected
 * and the shared PlayerService.isSpeakerOn flag, so SCO starts only when a Bluetooth headset is
 * present and neither a wired headset nor speaker output is active. stopBluetoothSCO undoes it
 * only if SCO is on. getInstance lazily creates the one instance it hands out, and that instance
 * keeps no state of its own.
 */
package com.calritor.skytransceiver.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.service.PlayerService;

import java.util.Set;

public class PTTBTHeadsetManager {
	static PTTBTHeadsetManager instance = null;

	private PTTBTHeadsetManager() {}

	public static PTTBTHeadsetManager getInstance() {
		if (instance == null) {
			instance = new PTTBTHeadsetManager();
		}
		return instance;
	}

	/**
	 * On API 11 and later only the HEADSET profile state decides the result, so a device connected
	 * only over A2DP gives false; the A2DP state is only logged. Below API 11, any bonded device
	 * whose class is within 1028..1076 gives true even if it is not connected now. For example,
	 * class 1028 gives true and 1080 gives false. With no adapter the result is false.
	 */
	public boolean isHeadsetConnected(Context context) {
		BluetoothAdapter debugBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (debugBtAdapter != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				int headset = debugBtAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
				int a2dp = debugBtAdapter.getProfileConnectionState(BluetoothProfile.A2DP);

				Logger.debug(getClass().getSimpleName(), "isHeadsetConnected HEADSET : " + headset);
				Logger.debug(getClass().getSimpleName(), "isHeadsetConnected A2DP : " + a2dp);

				if (headset == BluetoothProfile.STATE_CONNECTED) {
					return true;
				}
			} else {
				Set<BluetoothDevice> s = debugBtAdapter.getBondedDevices();
				if (s.size() > 0) {
					for (BluetoothDevice tempDevice : s) {
						// bonded device within the audio/video device class range
						if (tempDevice.getBluetoothClass() != null && tempDevice.getBluetoothClass().getDeviceClass() >= 1028
								&& tempDevice.getBluetoothClass().getDeviceClass() <= 1076) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public void startBluetoothSCO(AudioManager audioManager, Context context) {
		boolean ret = isHeadsetConnected(context);
		Logger.debug(getClass().getSimpleName(), "startBluetoothSCO" + " isHeadsetConnected=" + ret + ", audioManager.isWiredHeadsetOn()="
				+ audioManager.isWiredHeadsetOn() + ", audioManager.isBluetoothScoOn()=" + audioManager.isBluetoothScoOn() + ", PlayerService.isSpeakerOn="
				+ PlayerService.isSpeakerOn);
		if (!audioManager.isWiredHeadsetOn() && ret) {
			// Skipped when SCO is already on, so repeated calls do not restart it, and skipped
			// when speaker output is chosen.
			if (!audioManager.isBluetoothScoOn() && !PlayerService.isSpeakerOn) {
				audioManager.setBluetoothScoOn(true);
				audioManager.startBluetoothSco();
			}
		}
	}

	public void stopBluetoothSCO(AudioManager audioManager) {
		Logger.debug(getClass().getSimpleName(), "stopBluetoothSCO" + " audioManager.isBluetoothScoOn()=" + audioManager.isBluetoothScoOn());
		if (audioManager.isBluetoothScoOn()) {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}
	}
}
