/*
 * Scan callback for the BLE API available from Lollipop. Single and batched results are each
 * turned into a message 100 that carries the result's device and is posted to the scanner's
 * handler. Scan failures are only logged, so they lead to no listener call here.
 */
package com.calritor.skytransceiver.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;

import java.util.List;

@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
class LollipopScanCallback extends ScanCallback {

    final PTTBluetoothScanner bluetoothScanner;

    LollipopScanCallback(PTTBluetoothScanner scanner) {
        bluetoothScanner = scanner;
    }

    @Override
    public void onBatchScanResults(List results) {
        Logger.debug(PTTBluetoothScanner.class.getSimpleName(), "onBatchScanResults results=" + results);

        // The raw List parameter is cast to List<ScanResult>, and each batch entry is sent
        // separately, so the listener sees batched and single results the same way.
        for(ScanResult result : (List<ScanResult>)results) {
            sendScanResult(result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        Logger.debug(PTTBluetoothScanner.class.getSimpleName(), "onScanFailed errorCode=" + errorCode);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        Logger.debug(PTTBluetoothScanner.class.getSimpleName(), "onScanResult callbackType=" + callbackType + ", result=" + result);
        sendScanResult(result);
    }

    /**
     * Only the device is forwarded; callbackType, signal strength and the scan record are dropped.
     */
    private void sendScanResult(ScanResult result) {
        Message msg = Message.obtain();
        msg.what = 100;
        msg.obj = result.getDevice();

        bluetoothScanner.handler.sendMessage(msg);
    }
}
