/*
 * Receives the headset profile proxy and, if the device chosen with selectDevice is among the
 * proxy's connected devices and in the connected state, starts HeadsetConnectTask on a new thread.
 * That task connects the device through the manager's link. selectDevice has to be called before
 * the proxy arrives, because onServiceConnected reads the chosen device at that point. The proxy
 * is closed at the end of every onServiceConnected call, whatever the profile, so each check needs
 * a fresh proxy.
 */
package com.calritor.skytransceiver.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.zalmemex.tblock.android.util.Logger;

import java.util.List;

class HeadsetServiceListener implements BluetoothProfile.ServiceListener {
    final PTTBluetoothManager bluetoothManager;

    /**
     * Set by selectDevice; while it is null, onServiceConnected only logs and closes the proxy.
     */
    private BluetoothDevice selectedDevice;
    private int selectedProfileState;

    HeadsetServiceListener(PTTBluetoothManager manager) {
        bluetoothManager = manager;
        selectedProfileState = BluetoothProfile.STATE_DISCONNECTED;
    }

    public void selectDevice(BluetoothDevice device, int profileState) {
        selectedDevice = device;
        selectedProfileState = profileState;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        Logger.debug(HeadsetServiceListener.this.getClass().getSimpleName(),
                "HeadsetServiceListener onServiceConnected profile=" + profile +
                        ", selectDevice=" + selectedDevice);

        if (profile == BluetoothProfile.HEADSET) {
            if (selectedDevice != null) {
                Logger.debug(HeadsetServiceListener.this.getClass().getSimpleName(),
                        "HeadsetServiceListener onServiceConnected getConnectionState=" + proxy.getConnectionState(selectedDevice));

                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                // Devices are matched to the selection by address; all other connected devices are
                // only logged.
                for (final BluetoothDevice profileDevice : devices) {
                    Logger.debug(HeadsetServiceListener.this.getClass().getSimpleName(),
                            "HeadsetServiceListener onServiceConnected profile=" + profile +
                                    ", device=" + profileDevice.getName() +
                                    ", state=" + proxy.getConnectionState(profileDevice));

                    if (selectedDevice != null && selectedDevice.getAddress().equals(profileDevice.getAddress())) {
                        if (BluetoothProfile.STATE_CONNECTED == proxy.getConnectionState(profileDevice)) {
                            // A separate thread keeps the connect call off the thread that
                            // delivers this callback.
                            new Thread(new HeadsetConnectTask(HeadsetServiceListener.this, profileDevice)).start();
                        }
                    }
                }
            }
        }

        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
    }

    @Override
    public void onServiceDisconnected(int profile) {
        Logger.debug(HeadsetServiceListener.this.getClass().getSimpleName(),
                "HeadsetServiceListener onServiceDisconnected profile=" + profile);
    }
}
