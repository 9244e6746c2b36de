/*
 * Makes one Bluetooth connection attempt off the calling thread. After an optional sleep it stops
 * if the manager's link is missing or already connected. Otherwise it arms the connection timeout
 * (message 31), records the device as connectingAddress and asks the link, or the headset path, to
 * connect. BluetoothEventHandler later compares that timeout and address to decide whether a
 * disconnect or timeout is retried.
 */
package com.calritor.skytransceiver.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.util.FileLogger;

class ConnectDeviceTask implements Runnable {

    private final int delayMillis;
    private final boolean notifyConnecting;
    private final BluetoothDevice device;

    final PTTBluetoothManager bluetoothManager;

    ConnectDeviceTask(PTTBluetoothManager manager, int d, boolean notify, BluetoothDevice target) {
        bluetoothManager = manager;
        delayMillis = d;
        notifyConnecting = notify;
        device = target;
    }

    @Override
    public void run() {
        boolean isConnecting = false;

        // The sleep delays the attempt; if the thread is interrupted, the stack trace is printed
        // and the attempt goes ahead early.
        if (delayMillis > 0) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (bluetoothManager.bluetooth == null || bluetoothManager.bluetooth.isConnected()) {
            Logger.debug(getClass().getSimpleName(), "connectBluetooth() connected is true");
            return;
        }

        if (notifyConnecting) {
            bluetoothManager.sendEvent(3, device);
        }

        // The timeout is armed before connecting, so a connect call that never reports back still
        // ends in a timeout event. Its length comes from the link's connectionTimeout.
        bluetoothManager.sendEventDelayed(31, bluetoothManager.bluetooth.connectionTimeout, device);

        // The address is set before connecting so that a disconnect event arriving during the
        // attempt is matched to this device.
        bluetoothManager.connectingAddress = device.getAddress();

        // From API level 11, headset devices go through checkingBluetoothHeadset, which also
        // receives the delay. Other devices, and every device on older levels, call connect
        // directly unless a connect is already running, in which case the result is false.
        if (11 <= Build.VERSION.SDK_INT) {
            if (PTTBluetoothManager.isBluetoothHeadsetDevice(device)) {
                isConnecting = bluetoothManager.checkingBluetoothHeadset(device, delayMillis);
            } else {
                if (bluetoothManager.bluetooth == null || bluetoothManager.bluetooth.isConnecting()) {
                    isConnecting = false;
                } else {
                    isConnecting = bluetoothManager.bluetooth.connect(device);
                }
            }
        } else {
            if (bluetoothManager.bluetooth == null || bluetoothManager.bluetooth.isConnecting()) {
                isConnecting = false;
            } else {
                isConnecting = bluetoothManager.bluetooth.connect(device);
            }
        }

        FileLogger.write("BTRequestConnect", device != null ? device.getName() : "none", "result=" + isConnecting);

        Logger.debug(getClass().getSimpleName(), "connectBluetooth() isConnecting=" + isConnecting);
    }
}
