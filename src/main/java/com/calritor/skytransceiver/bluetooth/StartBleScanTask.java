/*
 * Starts a BLE scan with whichever API the device's Android version offers and arms message 200,
 * so the scanner's handler stops the scan after scanningTimeout. The scan callback is created
 * once, kept in the scanner's scanCallback field as the class that matches the version, and reused
 * by later runs. Nothing starts when there is no adapter or it is not on, and versions below
 * JELLY_BEAN_MR2 only log an error.
 */
package com.calritor.skytransceiver.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.os.Build;

import com.zalmemex.tblock.android.util.Logger;

class StartBleScanTask implements Runnable {

    final PTTBluetoothScanner bluetoothScanner;

    StartBleScanTask(PTTBluetoothScanner scanner) {
        bluetoothScanner = scanner;
    }

    @Override
    public void run() {
        // A pending timeout is dropped first, so a timeout from an earlier run cannot stop the new
        // scan early.
        bluetoothScanner.handler.removeMessages(200);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Logger.debug(getClass().getSimpleName(), "startBluetoothBLEScan bluetoothAdapter=" + bluetoothAdapter);

        if (bluetoothAdapter == null) {
            return;
        }

        Logger.debug(getClass().getSimpleName(), "startBluetoothBLEScan getState=" + bluetoothAdapter.getState());
        if (BluetoothAdapter.STATE_ON == bluetoothAdapter.getState()) {
            if (android.os.Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                // Locking on the scanner stops two runs from each creating a callback, so every
                // start uses the same callback object.
                synchronized (bluetoothScanner) {
                    if(bluetoothScanner.scanCallback == null)
                        bluetoothScanner.scanCallback = new LollipopScanCallback(bluetoothScanner);
                }

                // Posted as an empty message delayed by scanningTimeout; when it arrives, the
                // scanner handler's case 200 calls stopBluetoothBLEScan.
                bluetoothScanner.handler.sendEmptyMessageDelayed(200,
                        bluetoothScanner.scanningTimeout);
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.startScan((ScanCallback) bluetoothScanner.scanCallback);
                }
            } else {
                if (android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {
                    synchronized (bluetoothScanner) {
                        if(bluetoothScanner.scanCallback == null)
                            bluetoothScanner.scanCallback = new LegacyLeScanCallback(bluetoothScanner);
                    }

                    bluetoothScanner.handler.sendEmptyMessageDelayed(200,
                            bluetoothScanner.scanningTimeout);
                    bluetoothAdapter.startLeScan((BluetoothAdapter.LeScanCallback) bluetoothScanner.scanCallback);
                } else {
                    Logger.error(getClass().getSimpleName(), "not supported BLE SDK version=" +
                            Build.VERSION.SDK_INT);
                }
            }
        }
    }
}
