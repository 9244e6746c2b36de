/*
 * Turns system broadcasts about Bluetooth, headsets, media buttons, ringer mode and audio routing
 * into numbered messages for PlayerService's handler, each sent only while PlayerService.instance
 * is set. An if-else chain on the action picks at most one branch. A separate check for the SCO
 * audio state then runs for every broadcast: it uses the AudioManager action on API 14 and later
 * and the BluetoothHeadset audio action below that. Boot completion starts the service unless a
 * saved force-exit flag is set, and airplane mode is only logged.
 */
package com.calritor.skytransceiver.br;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.FileLogger;

public class SystemEventListner extends BroadcastReceiver {
	public static final String SHARED_PREF_NAME = "WalkieTalkie_DATA";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		Logger.info(this.getClass().getSimpleName(),
				"SystemEventListner onReceive=" + action);

		Bundle bundle = intent.getExtras();
	
		FileLogger.write("broadcast", "begin",
				action);
		
		// Bluetooth
		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

			// A missing extra reads as BluetoothAdapter.ERROR. The state is passed on unchanged,
			// with 10 as the first argument.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
					BluetoothAdapter.ERROR);
			Logger.debug(this.getClass().getSimpleName(),
					"BluetoothAdapter.ACTION_STATE_CHANGED state=" + state);

			try {
				if (PlayerService.instance != null) {
					PlayerService.instance
							.sendBluetoothSettingPopupMessage(10, state);
				}
			} catch (Exception e) {
				Logger.error(this.getClass().getSimpleName(),
						"BluetoothAdapter.ACTION_STATE_CHANGED Exception", e);
			}
		} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			// The connected device travels as msg.obj with arg1 set to 1. The disconnect branch
			// below mirrors this with message 109 and arg1 set to 0.
			BluetoothDevice bluetoothDevice = (BluetoothDevice) bundle
					.getParcelable(BluetoothDevice.EXTRA_DEVICE);
			Logger.debug(this.getClass().getSimpleName(),
					"BluetoothDevice.ACTION_ACL_CONNECTED PlayerService.instance="
							+ PlayerService.instance);
			if (PlayerService.instance != null) {
				Message msg = Message.obtain();
				msg.what = 108;
				msg.arg1 = 1;
				msg.obj = bluetoothDevice;

				PlayerService.instance.serviceHandler.sendMessage(msg);
			}

		} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			BluetoothDevice bluetoothDevice = (BluetoothDevice) bundle
					.getParcelable(BluetoothDevice.EXTRA_DEVICE);
			Logger.debug(this.getClass().getSimpleName(),
					"BluetoothDevice.ACTION_ACL_DISCONNECTED PlayerService.instance="
							+ PlayerService.instance);
			if (PlayerService.instance != null) {
				Message msg = Message.obtain();
				msg.what = 109;
				msg.arg1 = 0;
				msg.obj = bluetoothDevice;

				PlayerService.instance.serviceHandler.sendMessage(msg);
			}
		} else if (action
				.equals(android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {

			// Defaults to 0, which is BluetoothProfile.STATE_DISCONNECTED, when the extra is
			// absent. The state reaches the service as arg1 of message 114.
			int bluetoothState = intent.getIntExtra(
					android.bluetooth.BluetoothProfile.EXTRA_STATE, 0);
			try {
				if (PlayerService.instance != null) {
					Message msg = Message.obtain();
					msg.what = 114;
					msg.arg1 = bluetoothState;

					PlayerService.instance.serviceHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				Logger.error(
						this.getClass().getSimpleName(),
						"BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED Exception",
						e);
			}
		} else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {

			KeyEvent event = (KeyEvent) intent
					.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			Logger.info(this.getClass().getSimpleName(),
					"event.getAction - " + event.getAction()
							+ " event.getKeyCode - " + event.getKeyCode()
							+ " bundle = " + bundle);

			// Play (126), pause (127) and the headset hook (79) all post message 106 with the
			// extras bundle, and only on key release. Presses and other keys are ignored.
			if (KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()
					|| KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					Message msg = Message.obtain();
					msg.what = 106;
					msg.setData(bundle);

					try {
						if (PlayerService.instance != null) {
							PlayerService.instance.serviceHandler
									.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (79 == event.getKeyCode()
					&& event.getAction() == KeyEvent.ACTION_UP) {
				Message msg = Message.obtain();
				msg.what = 106;
				msg.setData(bundle);

				try {
					if (PlayerService.instance != null) {
						PlayerService.instance.serviceHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (action.equals("android.media.RINGER_MODE_CHANGED")) {
			// Ringer Mode Change
			int ringerMode = intent.getIntExtra(
					AudioManager.EXTRA_RINGER_MODE,
					AudioManager.RINGER_MODE_NORMAL);
			// The ringer mode read here is only logged. The service receives the whole extras
			// bundle in message 107.
			Logger.debug(this.getClass().getSimpleName(),
					"AudioManager.RINGER_MODE_CHANGED_ACTION ringerMode="
							+ ringerMode);
			{
				Message msg = Message.obtain();
				msg.what = 107;
				msg.setData(bundle);

				try {
					if (PlayerService.instance != null) {
						PlayerService.instance.serviceHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (action
				.equals(android.bluetooth.BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)) {
			/**
			 * Treats the vendor-specific headset event as a Platronics button
			 * press only when its arguments are "BUTTON", 3 and 5.
			 */
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				Object[] arguments = (Object[]) bundle
						.get(android.bluetooth.BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
				// The flag starts true only when there are at least three arguments, so a shorter
				// array never matches. Each of the first three arguments can clear the flag, and
				// any later ones are logged without effect. For example, ["BUTTON", 3, 5] matches,
				// ["BUTTON", 3, 4] fails at index 2, and ["BUTTON", "3", 5] fails because a String
				// is not an Integer.
				boolean isPlatronics = arguments.length >= 3;
				for (int i = 0; i < arguments.length; i++) {
					Logger.info("ACTION_VENDOR_SPECIFIC_HEADSET_EVENT",
							"EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS : "
									+ arguments[i]);
					switch (i) {
					case 0:
						if (!arguments[i].equals("BUTTON")) {
							isPlatronics = false;
						}
						break;
					case 1:
						if (arguments[i] instanceof Integer) {
							if ((Integer) arguments[i] != 3) {
								isPlatronics = false;
							}
						} else {
							isPlatronics = false;
						}
						break;
					case 2:
						if (arguments[i] instanceof Integer) {
							if ((Integer) arguments[i] != 5) {
								isPlatronics = false;
							}
						} else {
							isPlatronics = false;
						}
						break;
					}
				}

				Logger.info("ACTION_VENDOR_SPECIFIC_HEADSET_EVENT",
						"isPlatronics : " + isPlatronics);
				// A match posts message 104 with no arguments or data.
				if (isPlatronics) {
					try {
						if (PlayerService.instance != null) {
							Message msg = Message.obtain();
							msg.what = 104;
							PlayerService.instance.serviceHandler
									.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
			if (Logger.isInfoEnabled()) {
				Logger.info(this.getClass().getSimpleName(),
						"android.intent.action.BOOT_COMPLETED");
			}

			// The flag is stored on PlayerService before the decision, so the service sees the
			// same saved value.
			PlayerService.isForceExit = WalkieTalkie.loadForceExit(context);

			if (!PlayerService.isForceExit) {
				ComponentName componentName = new ComponentName(
						context.getPackageName(),
						com.calritor.skytransceiver.service.PlayerService.class
								.getName());
				Intent svcIntent = new Intent().setComponent(componentName);
				// Marks this start with a BOOT_COMPLETE extra set to true. startService returns
				// null if the component cannot be found, and that result is only logged.
				svcIntent.putExtra("BOOT_COMPLETE", true);
				ComponentName svcName = context.startService(svcIntent);
				Logger.info(this.getClass().getSimpleName(), "svcName = "
						+ svcName);
			}
		}
		else if (action.equals("android.intent.action.AIRPLANE_MODE")) {
			// The "state" extra defaults to false, and nothing is sent to the service for this
			// action.
			boolean isAirplane = intent.getBooleanExtra("state", false);
			FileLogger.write("broadcast",
					"ACTION_AIRPLANE_MODE_CHANGED isAirplane=" + isAirplane);
		}

		// This check is outside the chain above, so it runs for every broadcast. Both branches
		// post message 102 with the full extras bundle.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
				int audio_state = bundle
						.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);
				if (Logger.isInfoEnabled()) {
					Logger.info(this.getClass().getSimpleName(),
							"sco_audio_state = " + audio_state);
				}

				Message msg = Message.obtain();
				msg.what = 102;
				msg.setData(bundle);

				try {
					if (PlayerService.instance != null) {
						PlayerService.instance.serviceHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			{
				if (action
						.equals(android.bluetooth.BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
					// The value read under the SCO key is only logged, and the service receives
					// the full bundle.
					int audio_state = bundle
							.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);
					{
						Logger.info(this.getClass().getSimpleName(),
								"BluetoothHeadset audio_state = " + audio_state);
					}

					Message msg = Message.obtain();
					msg.what = 102;
					msg.setData(bundle);

					try {
						if (PlayerService.instance != null) {
							PlayerService.instance.serviceHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		FileLogger.write("broadcast", "end", action);
	}

}
