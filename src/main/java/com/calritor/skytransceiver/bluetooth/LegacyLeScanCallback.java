/*
 * Scan callback for the BLE API available from JELLY_BEAN_MR2. Each reported device is posted as
 * message 100 to the scanner's handler, so the scan listener is called on the handler's thread.
 * The rssi value and the scan record are not passed on.
 */
package com.calritor.skytransceiver.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Message;

@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
class LegacyLeScanCallback implements BluetoothAdapter.LeScanCallback {

   final PTTBluetoothScanner bluetoothScanner;

    LegacyLeScanCallback(PTTBluetoothScanner scanner) {
        bluetoothScanner = scanner;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Message msg = Message.obtain();
        msg.what = 100;
        msg.obj = device;

        bluetoothScanner.handler.sendMessage(msg);
    }
}
