/*
 * Forwards each classic discovery result to the scanner. On ACTION_FOUND it takes the device from
 * the intent and posts it as message 100 on the scanner's handler, which passes it to the scan
 * listener; other actions are ignored.
 */
package com.calritor.skytransceiver.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;

class DeviceFoundReceiver extends BroadcastReceiver {

    final PTTBluetoothScanner bluetoothScanner;

    DeviceFoundReceiver(PTTBluetoothScanner scanner) {
        bluetoothScanner = scanner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            Logger.debug(PTTBluetoothScanner.class.getSimpleName(), "mBroadcastReceiver device="+device.getName());

            // Posting to the handler moves the listener call off the broadcast callback and onto
            // the handler's thread; Message.obtain takes a message from the shared pool.
            Message msg = Message.obtain();
            msg.what = 100;
            msg.obj = device;

            bluetoothScanner.handler.sendMessage(msg);
        }
    }
}
