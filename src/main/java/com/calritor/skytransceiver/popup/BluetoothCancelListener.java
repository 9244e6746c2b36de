/*
 * When the Bluetooth progress dialog is cancelled, this hides the settings screen's progress
 * indicator and asks the shared Bluetooth manager to turn Bluetooth off, ignoring whether that
 * request was accepted.
 */
package com.calritor.skytransceiver.popup;

import android.content.DialogInterface;

import com.calritor.skytransceiver.bluetooth.PTTBluetoothManager;

class BluetoothCancelListener implements android.content.DialogInterface.OnCancelListener {

	final BluetoothSetting setting;

	BluetoothCancelListener(BluetoothSetting bluetoothSetting) {
		setting = bluetoothSetting;
	}

	@Override
	public void onCancel(DialogInterface dialoginterface) {
		setting.hideProgress();
		PTTBluetoothManager.getInstance().requestBluetoothOff(true);
	}
}
