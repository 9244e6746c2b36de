/*
 * Receives each Bluetooth device found during a scan, one call per result.
 */
package com.calritor.skytransceiver.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface OnPTTBluetoothScanListener {

	void onBluetoothScanResult(BluetoothDevice device);

}
