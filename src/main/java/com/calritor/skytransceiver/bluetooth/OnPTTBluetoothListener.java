/*
 * Callbacks for a push-to-talk Bluetooth link: connection progress plus button press and release,
 * each naming the device involved.
 */
package com.calritor.skytransceiver.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface OnPTTBluetoothListener {

	void onConnecting(BluetoothDevice device);

	void onConnected(BluetoothDevice device);

	void onDisconnected(BluetoothDevice device);

	void onButtonPress(BluetoothDevice device);

	void onButtonRelease(BluetoothDevice device);

}
