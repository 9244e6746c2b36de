/*
 * Base for push-to-talk Bluetooth connections: subclasses implement connect, disconnect and the
 * state queries. They report events through the sendEvent helpers, which pack what, arg1, arg2 and
 * the device into a Message for the handler given to setBluetoothEventHandler. The timeout and
 * retry limits here are defaults that the BLE subclasses raise.
 */
package com.calritor.skytransceiver.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;

public abstract class PTTBluetooth {

	Handler eventHandler = null;
	public abstract boolean isConnecting();
	public abstract boolean isConnected();
	public abstract boolean connect(BluetoothDevice device);
	public abstract boolean disconnect();
	public abstract BluetoothDevice getConnectedDevice();
	public abstract void bluetoothSpeakerOn();
	public abstract void bluetoothSpeakerOff();
	protected boolean isBLE = false;
	protected Context context = null;
	/**
	 * Milliseconds; the BLE subclasses raise it to 6000 and the retry limit to 3.
	 */
	protected int connectionTimeout = 2 * 1000;
	protected int connectionRetryMaxCount = 2;
	protected BluetoothDevice mDevice = null;


	/**
	 * Events are dropped while no handler is set, so setBluetoothEventHandler must be called
	 * before connecting; the device travels in msg.obj.
	 */
	protected void sendEvent(int what, int arg1, int arg2, BluetoothDevice device) {
		Logger.debug(getClass().getSimpleName(), "sendEvent what=" + what + ", arg1=" + arg1 + ", arg2=" + arg2 + ", device=" + device);

		if (eventHandler != null) {
			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = device;
			eventHandler.sendMessage(msg);
		}
	}


	protected void sendEvent(int what, int arg1, BluetoothDevice device) {
		sendEvent(what, arg1, 0, device);
	}

	protected void sendEvent(int what, BluetoothDevice device) {
		sendEvent(what, 0, 0, device);
	}

	/**
	 * Unlike sendEvent, arg1 and arg2 stay 0 and delivery waits delay milliseconds.
	 */
	protected void sendEventDelay(int what, BluetoothDevice device, int delay) {
		Logger.debug(getClass().getSimpleName(), "sendEvent what=" + what + ", device=" + device);

		if (eventHandler != null) {
			Message msg = Message.obtain();
			msg.what = what;
			msg.obj = device;
			eventHandler.sendMessageDelayed(msg, delay);
		}
	}


	public void setApplicationContext(Context context) {
		this.context = context;
	}

	public void setBluetoothEventHandler(Handler handler) {
		this.eventHandler = handler;
	}
}
