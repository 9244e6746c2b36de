/*
 * Turns the manager's queued Bluetooth events into listener callbacks and keeps the manager's
 * connection bookkeeping in step: connectingAddress, retryCount and a pending message 31 that
 * fires as a connection timeout. Each message carries the BluetoothDevice in obj, and the BLE
 * state-change events also carry a phase in arg1. A device counts as still being connected while
 * its address equals connectingAddress, so a disconnect or timeout for it goes to requestRetry
 * first. The listener hears onDisconnected only once that retry is refused. A successful connect
 * clears the address, drops the timeout and resets the retry count.
 */
package com.calritor.skytransceiver.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;

class BluetoothEventHandler extends Handler {

    final PTTBluetoothManager bluetoothManager;

    BluetoothEventHandler(PTTBluetoothManager manager) {
        bluetoothManager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "bluetoothEventHandler msg.what="+msg.what+", msg.obj="+msg.obj);

        // obj is cast without a type check, so every message sent to this handler must carry a
        // BluetoothDevice or null.
        BluetoothDevice bluetoothDevice = (BluetoothDevice)msg.obj;

        switch (msg.what) {
            case PTTBluetoothManager.BT_MSG_EVENT_CONNECTING:
                Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_CONNECTING bluetoothDevice="+bluetoothDevice);
                if (bluetoothManager.listener != null) {
                    bluetoothManager.listener.onConnecting(bluetoothDevice);
                }
                break;

            case PTTBluetoothManager.BT_MSG_EVENT_CONNECTED:
                Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_CONNECTED bluetoothDevice="+bluetoothDevice);
                // Clearing connectingAddress to an empty string rather than null lets the later
                // equals checks run without a null guard. It also keeps them from matching this
                // device, so its next disconnect is reported directly instead of retried.
                bluetoothManager.connectingAddress = "";
                bluetoothManager.eventHandler.removeMessages(31);
                bluetoothManager.retryCount = 0;

                // The saved address lets a later disconnect of a supported shutter ball be
                // recognised and retried.
                bluetoothManager.saveConnectedBluetoothDeviceAddress(bluetoothDevice.getAddress());
                if (bluetoothManager.listener != null) {
                    bluetoothManager.listener.onConnected(bluetoothDevice);
                }
                break;

            case PTTBluetoothManager.BT_MSG_EVENT_DISCONNECTED:
                Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_DISCONNECTED " +
                        "bluetoothDevice="+bluetoothDevice);
                if (bluetoothDevice != null) {
                    Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_DISCONNECTED 11 " +
                            "connectingBluetoothAddress="+bluetoothManager.connectingAddress+", " +
                            "getAddress="+bluetoothDevice.getAddress());
                }

                // Any armed connection timeout is dropped first, so it cannot fire a second retry
                // after this event has been handled.
                bluetoothManager.eventHandler.removeMessages(31);

                // For a supported shutter ball, connectingAddress is set back to its address if it
                // was the last saved connected device, so the check below treats the drop as a
                // connection attempt. For example, with saved address X a drop of device X goes to
                // requestRetry, while a drop of any other device goes straight to onDisconnected.
                if (bluetoothManager.isSupportedBluetoothBLEShutterBall(bluetoothManager.context, bluetoothDevice)) {
                    String connectedDeviceAddress = bluetoothManager.loadConnectedBluetoothDeviceAddress();
                    Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_DISCONNECTED ShutterBall " +
                            "connectedDeviceAddress="+connectedDeviceAddress);

                    if (connectedDeviceAddress != null && connectedDeviceAddress.equals(bluetoothDevice.getAddress())) {
                        bluetoothManager.connectingAddress = connectedDeviceAddress;
                    }
                }

                if (bluetoothDevice != null) {
                    Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_DISCONNECTED 22 " +
                            "connectingBluetoothAddress="+bluetoothManager.connectingAddress+", " +
                            "getAddress="+bluetoothDevice.getAddress());
                }
                // If requestRetry returns false, no retry was arranged and the attempt is
                // abandoned: the address is cleared, the link is torn down and only then is the
                // listener told.
                if (bluetoothDevice != null && bluetoothManager.connectingAddress.equals(bluetoothDevice.getAddress())) {
                    if (!bluetoothManager.requestRetry(bluetoothDevice)) {
                        bluetoothManager.connectingAddress = "";
                        bluetoothManager.disconnectBluetooth();
                        if (bluetoothManager.listener != null) {
                            bluetoothManager.listener.onDisconnected(bluetoothDevice);
                        }
                    }
                } else {
                    // A disconnect of a device that was not being connected, including a null
                    // device, is passed straight to the listener.
                    if (bluetoothManager.listener != null) {
                        bluetoothManager.listener.onDisconnected(bluetoothDevice);
                    }
                }
                break;

            case PTTBluetoothManager.BT_MSG_EVENT_BTN_PRESS:
                Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_BTN_PRESS");

                if (bluetoothManager.listener != null) {
                    bluetoothManager.listener.onButtonPress(bluetoothDevice);
                }
                break;

            case PTTBluetoothManager.BT_MSG_EVENT_BTN_RELEASE:
                Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_BTN_RELEASE");

                if (bluetoothManager.listener != null) {
                    bluetoothManager.listener.onButtonRelease(bluetoothDevice);
                }
                break;

            case PTTBluetoothManager.BT_MSG_CONNECTION_TIMEOUT:
                Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_CONNECTION_TIMEOUT connectingBluetoothAddress="+bluetoothManager.connectingAddress);

                // A timeout acts only if its device is still the one being connected, so a timeout
                // left over after connectingAddress changed or was cleared does nothing.
                if (bluetoothDevice != null && bluetoothManager.connectingAddress.equals(bluetoothDevice.getAddress())) {
                    if (!bluetoothManager.requestRetry(bluetoothDevice)) {
                        bluetoothManager.connectingAddress = "";
                        bluetoothManager.disconnectBluetooth();
                        if (bluetoothManager.listener != null) {
                            bluetoothManager.listener.onDisconnected(bluetoothDevice);
                        }
                    }
                }
                break;

            case PTTBluetoothManager.BT_MSG_EVENT_BLE_STATECHANGE_CONNECTED:
                Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_BLE_STATECHANGE_CONNECTED bluetoothDevice="+bluetoothDevice);
                // arg1 1 starts a fresh attempt: the old timeout and retry count are dropped, a
                // new 10000 ms timeout is armed, and the device becomes the one being connected.
                // arg1 2 cancels the timeout but keeps the device marked as connecting, and other
                // values do nothing.
                if (1 == msg.arg1) {
                    bluetoothManager.connectingAddress = "";
                    bluetoothManager.eventHandler.removeMessages(31);
                    bluetoothManager.retryCount = 0;
                    bluetoothManager.sendEventDelayed(31, 10000, bluetoothDevice);
                    bluetoothManager.connectingAddress = bluetoothDevice.getAddress();
                } else {
                    if (2 == msg.arg1) {
                        bluetoothManager.eventHandler.removeMessages(31);
                        bluetoothManager.connectingAddress = bluetoothDevice.getAddress();
                    }
                }
                break;

            case PTTBluetoothManager.BT_MSG_EVENT_BLE_STATECHANGE_DISCONNECTED:
                Logger.debug(PTTBluetoothManager.class.getSimpleName(), "BT_MSG_EVENT_BLE_STATECHANGE_DISCONNECTED bluetoothDevice="+bluetoothDevice);
                // This condition holds only when arg1 is 2, so only that phase reaches
                // onDisconnected.
                if (1 != msg.arg1 && 2 == msg.arg1) {
                    if (bluetoothManager.listener != null) {
                        bluetoothManager.listener.onDisconnected(bluetoothDevice);
                    }
                }
                break;
        }
    }
}
