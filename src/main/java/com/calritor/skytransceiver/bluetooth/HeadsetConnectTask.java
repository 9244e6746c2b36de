/*
 * Connects a headset device through the manager's link on its own thread. HeadsetServiceListener
 * starts it once the headset profile reports the selected device as connected. It does nothing
 * when the link is missing or already connecting, and only logs the result.
 */
package com.calritor.skytransceiver.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.zalmemex.tblock.android.util.Logger;

class HeadsetConnectTask implements Runnable {

   private final BluetoothDevice device;

   final HeadsetServiceListener headsetListener;

   HeadsetConnectTask(HeadsetServiceListener listener, BluetoothDevice d) {
       headsetListener = listener;
       device = d;
   }

    @Override
    public void run() {
        boolean isConnecting;

        if (headsetListener.bluetoothManager.bluetooth == null || headsetListener.bluetoothManager.bluetooth.isConnecting()) {
            isConnecting = false;
        } else {
            isConnecting = headsetListener.bluetoothManager.bluetooth.connect(device);
        }

        Logger.debug(getClass().getSimpleName(), "HeadsetServiceListener() isConnecting=" + isConnecting);
    }
}
