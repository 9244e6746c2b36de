package com.calritor.skytransceiver.service;

import android.Manifest;
import android.os.Looper;
import android.os.Message;

import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.br.MediaButtonReceiver;
import com.calritor.skytransceiver.location.PTTLocationManager;
import com.calritor.skytransceiver.popup.BluetoothSetting;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the service, receiver and location tests. The app keeps its managers and screens in
 * static fields, which outlive Robolectric's per-test application; they are cleared here so that
 * each test starts from a fresh application, as a new process would.
 */
public final class ServiceTestSupport {

	private ServiceTestSupport() {
	}

	public static void resetApp() throws Exception {
		String[] singletons = { "com.calritor.skytransceiver.core.PTTContextManager",
				"com.calritor.skytransceiver.core.PTTWakeLockManager",
				"com.calritor.skytransceiver.core.PTTKeyEvent",
				"com.calritor.skytransceiver.audio.PTTAudioManager",
				"com.calritor.skytransceiver.audio.PTTBeepManager",
				"com.calritor.skytransceiver.bluetooth.PTTBluetoothManager",
				"com.calritor.skytransceiver.bluetooth.PTTBTHeadsetManager",
				"com.calritor.skytransceiver.db.ChatDBHelper",
				"com.calritor.skytransceiver.db.PTTDBHelper" };
		for (String name : singletons) {
			Field field = Class.forName(name).getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		PTTLocationManager.instance = null;
		MediaButtonReceiver.instance = null;
		PlayerService.instance = null;
		WalkieTalkie.instance = null;
		BluetoothSetting.instance = null;
		PlayerService.strLauncherOTP = "";
		PlayerService.isCalling = false;
		PlayerService.isGpsOn = false;
		PlayerService.isEarPhonePressHold = false;

		// The runtime permissions the user grants on a device.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** The message at the head of the main looper's queue (the next one due), or null. */
	public static Message nextMainMessage() {
		return ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
	}
}
