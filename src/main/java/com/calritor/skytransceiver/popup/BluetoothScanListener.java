/*
 * Receives each device found by the manager's scan and logs its name. The device is added to the
 * settings list only when the manager reports it as a supported BLE shutter ball, and each
 * accepted device triggers a list redraw and a status refresh.
 */
package com.calritor.skytransceiver.popup;

import android.bluetooth.BluetoothDevice;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.bluetooth.OnPTTBluetoothScanListener;
import com.calritor.skytransceiver.bluetooth.PTTBluetoothManager;

class BluetoothScanListener implements OnPTTBluetoothScanListener {

	final BluetoothSetting setting;

	BluetoothScanListener(BluetoothSetting bluetoothSetting) {
		setting = bluetoothSetting;
	}

	@Override
	public void onBluetoothScanResult(BluetoothDevice bluetoothDevice) {
		Logger.debug(com.calritor.skytransceiver.popup.BluetoothSetting.class
				.getSimpleName(), (new StringBuilder())
				.append("onBluetoothScanResult bluetoothDevice=")
				.append(bluetoothDevice.getName()).toString());
		if (PTTBluetoothManager.getInstance().isSupportedBluetoothBLEShutterBall(
				setting.context, bluetoothDevice)) {
			// addDevice drops duplicate results, but the redraw and refresh below still run for
			// every accepted hit.
			setting.adapter.addDevice(bluetoothDevice);
			setting.adapter.notifyDataSetChanged();
			setting.bluetoothStatusRefresh();
		}
	}
}
