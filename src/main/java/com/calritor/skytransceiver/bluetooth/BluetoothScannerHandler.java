/*
 * Runs scanner events on the handler's thread. Message 100 carries a found device to the scan
 * listener, while 200 and 300 are timeouts that end a BLE scan or a classic discovery. The
 * receiver and scan callbacks in this package post 100, and StartBleScanTask posts the delayed
 * 200.
 */
package com.calritor.skytransceiver.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;

class BluetoothScannerHandler extends Handler {

    final PTTBluetoothScanner bluetoothScanner;

    BluetoothScannerHandler(PTTBluetoothScanner scanner) {
        bluetoothScanner = scanner;
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.debug(PTTBluetoothScanner.class.getSimpleName(), "mBluetoothScannerHandler msg.what="+msg.what+", msg.obj="+msg.obj);

        // Only message 100 carries a device; StartBleScanTask sends 200 as an empty message, so
        // obj is null there.
        BluetoothDevice bluetoothDevice = (BluetoothDevice)msg.obj;

        switch (msg.what) {
            case 300:
                Logger.debug(PTTBluetoothScanner.class.getSimpleName(), "mBluetoothScannerHandler MSG_DISCOVERING_TIMEOUT isDiscovering=" + BluetoothAdapter.getDefaultAdapter().isDiscovering());

                // Discovery is cancelled only while it is still running, so a timeout that arrives
                // after discovery ended by itself does nothing.
                if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                }
                break;

            case 100:
                Logger.debug(PTTBluetoothScanner.class.getSimpleName(), "mBluetoothScannerHandler MSG_BLUETOOTH_SCAN_RESULT bluetoothDevice=" + bluetoothDevice);

                // A null device is dropped before the listener sees it.
                if (bluetoothDevice == null) {
                    return;
                }

                if (bluetoothScanner.scanListener != null) {
                    bluetoothScanner.scanListener.onBluetoothScanResult(bluetoothDevice);
                }
                break;

            case 200:
                Logger.debug(PTTBluetoothScanner.class.getSimpleName(), "mBluetoothScannerHandler MSG_BLE_SCANIING_TIMEOUT");
                bluetoothScanner.stopBluetoothBLEScan();
                break;
        }
    }
}
