/*
 * Turns Bluetooth connection messages into updates on the owning BluetoothSetting screen, running
 * on the looper of the thread that creates the handler. Each message carries a code in what, and
 * connection events carry a BluetoothDevice in obj. Connect and disconnect events hide the
 * progress indicator, show a toast naming the device and refresh the status; a connecting event
 * shows progress instead. The connected address is shared state: a connect records it, and a later
 * disconnect compares against it to choose its wording and then clears it.
 */
package com.calritor.skytransceiver.popup;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;

class BluetoothSettingHandler extends Handler
{
    final BluetoothSetting setting;

    BluetoothSettingHandler(BluetoothSetting bluetoothSetting)
    {
        setting = bluetoothSetting;
    }

    public void handleMessage(Message msg)
    {
        Logger.debug(BluetoothSetting.class.getSimpleName(), (new StringBuilder()).append("mainUIHandler msg.what=").append(msg.what).append(", msg.obj=").append(msg.obj).toString());
        switch (msg.what)
        {
        case 1:
        {
            BluetoothDevice device = (BluetoothDevice) msg.obj;
            // Defaults to empty when obj is null so connectedAddress stays non-null, because the
            // disconnect branch calls equals on it.
            String deviceAddress = "";
            if (device != null)
            {
                deviceAddress = device.getAddress();
            }
            // Recorded before the toast so a later disconnect message can tell a dropped link from
            // a failed attempt.
            setting.connectedAddress = deviceAddress;
            setting.hideProgress();
            StringBuffer message = new StringBuffer();
            message.append(setting.getString(R.string.devices_connected));
            if (device != null && device.getName() != null)
            {
                message.append(" [");
                message.append(device.getName());
                message.append("]");
            }
            setting.showToast(message.toString());
            setting.bluetoothStatusRefresh();
            break;
        }

        case 2:
        {
            BluetoothDevice device = (BluetoothDevice) msg.obj;
            setting.hideProgress();
            StringBuffer message = new StringBuffer();
            if (device != null)
            {
                Logger.debug(BluetoothSetting.class.getSimpleName(), (new StringBuilder()).append("HANDLER_MESSAGE_BT_DISCONNECTED connectedAddress=").append(setting.connectedAddress).append(", bluetoothDevice.getAddress()=").append(device.getAddress()).toString());
                // A disconnect for the recorded address reads as disconnected; any other address
                // means this device never connected, so it reads as a failure. Example: recorded
                // address A and device address B give the connection-failed text.
                if (setting.connectedAddress.equals(device.getAddress()))
                {
                    message.append(setting.getString(R.string.devices_disconnected));
                } else
                {
                    message.append(setting.getString(R.string.devices_connection_failed));
                }
            } else
            {
                message.append(setting.getString(R.string.devices_connection_failed));
            }
            if (device != null && device.getName() != null)
            {
                message.append(" [");
                message.append(device.getName());
                message.append("]");
            }
            setting.showToast(message.toString());
            setting.bluetoothStatusRefresh();
            // Cleared only after the refresh, so a following disconnect with no connect message in
            // between reports a failure.
            setting.connectedAddress = "";
            break;
        }

        case 0:
        {
            BluetoothDevice device = (BluetoothDevice) msg.obj;
            StringBuffer message = new StringBuffer();
            message.append(setting.getString(R.string.devices_connecting));
            if (device != null && device.getName() != null)
            {
                message.append(" [");
                message.append(device.getName());
                message.append("]");
            }
            // Progress is shown with BluetoothSetting.instance rather than setting; nothing hides
            // it here, because the later connect or disconnect message calls hideProgress.
            setting.showProgress(BluetoothSetting.instance, message.toString());
            break;
        }

        case 10:
            // adapter state changed
            int newState = ((Integer) msg.obj).intValue();
            // obj must be an Integer here or the unboxing throws. States 10 and 12 rebuild the
            // device list; 11, 13 and any other value change nothing.
            switch (newState)
            {
            case 10:
            case 12:
                setting.refreshDeviceList();
                break;

            case 11:
            case 13:
                break;
            }
            break;
        }
    }
}
