/*
 * Handles a tap on a device row. Tapping the device that is currently connected asks the manager
 * to disconnect, and tapping any other device asks it to connect to that one. A request the
 * manager rejects shows a toast, and the status area is refreshed in every case.
 */
package com.calritor.skytransceiver.popup;

import com.calritor.skytransceiver.R;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;

import com.calritor.skytransceiver.bluetooth.PTTBluetoothManager;

class BluetoothItemClickListener implements AdapterView.OnItemClickListener {

	final BluetoothSetting setting;

	BluetoothItemClickListener(BluetoothSetting bluetoothSetting) {
		setting = bluetoothSetting;
	}

	@Override
	public void onItemClick(AdapterView adapterview, View view, int pos,
			long id) {
		BluetoothDevice bluetoothDevice = (BluetoothDevice) setting.adapter
				.getItem(pos);
		// Compares by address, so a different BluetoothDevice instance for the same hardware still
		// counts as the connected one.
		if (setting.connectedDevice != null
				&& setting.connectedDevice.getAddress().equals(
						bluetoothDevice.getAddress())) {
			if (!PTTBluetoothManager.getInstance().requestBluetoothOff(true)) {
				setting.showToast(setting.getString(R.string.bt_disconnect_request_failed));
			}
		} else if (!PTTBluetoothManager.getInstance().requestBluetoothOn(
				bluetoothDevice)) {
			setting.showToast(setting.getString(R.string.bt_connect_request_failed));
		}
		setting.bluetoothStatusRefresh();
	}
}
