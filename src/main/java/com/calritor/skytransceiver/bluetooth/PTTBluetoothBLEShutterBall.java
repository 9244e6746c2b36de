/*
 * Manages a BLE GATT connection to a push-to-talk remote named Remote PTT, with retry bookkeeping
 * added to the same connect logic the CODA connection uses. Unlike the CODA connection, disconnect
 * also removes retry and notify messages queued on the internal ShutterBallHandler and resets
 * retryCount and reconnecting. scheduleRetry and handleConnectionFailure post messages to that
 * handler rather than acting at once. While retryCount is above zero, getConnectedDevice reports
 * no device.
 */
package com.calritor.skytransceiver.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.util.FileLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PTTBluetoothBLEShutterBall extends PTTBluetooth {

	final public static String BLE_REMOTE_PTT = "Remote PTT";
	final public static String[] BLE_DEVICE_ARRAY = new String[] { BLE_REMOTE_PTT };

	// service profiles keyed by service UUID
	private Map devices = new ConcurrentHashMap();
	/**
	 * Returns the profile stored under the given key, or null when absent; the constructor stores
	 * its single profile under its service UUID string.
	 */
	ServiceProfile findDevice(String name) {
		return devices.containsKey(name) ? (ServiceProfile) devices.get(name) : null;
	}

	BluetoothGatt gatt = null;
	/**
	 * Cleared by disconnect together with retryCount.
	 */
	boolean reconnecting = false;

	public PTTBluetoothBLEShutterBall() {
		this.isBLE = true;
		this.connectionTimeout = (6 * 1000);
		connectionRetryMaxCount = 3;
		// Registers one profile, built with a reference back to this connection and keyed by
		// serviceUuid.
		devices.clear();
		ServiceProfile profile = new ServiceProfile(this);
		profile.name = BLE_REMOTE_PTT;
		profile.serviceUuid = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
		profile.characteristicUuid = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
		profile.descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";
		devices.put(profile.serviceUuid, profile);
	}

	@Override
	public boolean isConnecting() {
		return false;
	}

	@Override
	public boolean isConnected() {
		return (gatt != null) && (mDevice != null);
	}


	/**
	 * Returns false on every path; any exception, including a null GATT, disconnects, closes and
	 * posts event 2. The first disconnect also drops pending retry messages and resets retryCount,
	 * so each new attempt starts from zero retries.
	 */
	@Override
	synchronized public boolean connect(BluetoothDevice device) {
		Logger.debug(getClass().getSimpleName(), "connect device=" + device);
		boolean result = false;
		try {
			disconnect();
			close();

			if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			}

			Logger.debug(getClass().getSimpleName(), "device.connectGatt");
			gatt = device.connectGatt(context, false, gattCallback);
			Logger.debug(getClass().getSimpleName(), "device.connectGatt mGatt=" + gatt);

			if (gatt == null) {
				throw new Exception("connectGatt. gatt is null.");
			}

			result = false;
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "connect Exception device=" + device, e);

			disconnect();
			close();
			sendEvent(2, device);
		} finally {
			FileLogger.write("BTConnect", device != null ? device.getName() : "none", new StringBuilder("result=").append(result).toString(), "mGatt=" + gatt);
		}
		return false;
	}

	public void close() {
		Logger.debug(getClass().getSimpleName(), "close start mDevice=" + mDevice + ", mGatt=" + gatt);
		try {
			mDevice = null;
			if (gatt != null) {
				gatt.close();
				gatt = null;
			}
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "close Exception", e);
		}
		Logger.debug(getClass().getSimpleName(), "close end");
	}


	/**
	 * Hides the device while a retry is pending: with retryCount 1 it returns null even when
	 * mDevice is set, and with 0 it returns mDevice.
	 */
	@Override
	public BluetoothDevice getConnectedDevice() {
		Logger.debug(getClass().getSimpleName(), "getConnectedDevice mDevice=" + mDevice + ", currentRetryCount=" + retryCount);
		return retryCount > 0 ? null : mDevice;
	}


	/**
	 * Unlike the CODA variant, this clears mDevice at once, so isConnected turns false even though
	 * gatt is held until close. Queued messages are removed so a pending retry cannot fire after a
	 * disconnect.
	 */
	@Override
	public boolean disconnect() {
		Logger.debug(getClass().getSimpleName(), "disconnect() mGatt=" + gatt);
		boolean ret = false;
		handler.removeMessages(MSG_SHUTTER_BALL_NOTIFY);
		handler.removeMessages(MSG_SHUTTER_BALL_SCHEDULE_RETRY);
		retryCount = 0;
		reconnecting = false;
		if (gatt != null) {
			gatt.disconnect();
			mDevice = null;
			ret = true;
		}
		return ret;
	}

	/**
	 * A private message queue for retry work, separate from the eventHandler that receives public
	 * events.
	 */
	Handler handler = new ShutterBallHandler(this);
	int retryCount = 0;
	/**
	 * These codes go only to the internal handler, so they cannot mix with event codes sent
	 * through eventHandler.
	 */
	private final static int MSG_SHUTTER_BALL_NOTIFY = 1000;
	private final static int MSG_SHUTTER_BALL_SCHEDULE_RETRY = 2000;

	/**
	 * Posts to the internal handler, not to eventHandler; even a delay of 0 runs on a later pass
	 * of that handler's looper.
	 */
	private void sendDelayedMessage(int what, Object obj, int delayMillis) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessageDelayed(msg, delayMillis);
	}

	private void scheduleRetry(BluetoothDevice device) {
		scheduleRetry(device, 0);
	}

	/**
	 * Posts MSG_SHUTTER_BALL_NOTIFY carrying the device after delayMillis; the one-argument form
	 * uses no delay.
	 */
	final void scheduleRetry(BluetoothDevice device, int delayMillis) {
		sendDelayedMessage(MSG_SHUTTER_BALL_NOTIFY, device, delayMillis);
	}

	/**
	 * Posts MSG_SHUTTER_BALL_SCHEDULE_RETRY so ShutterBallHandler disconnects, closes and reports
	 * event 2 after the GATT callback has returned.
	 */
	final void handleConnectionFailure(BluetoothDevice device) {
		sendDelayedMessage(MSG_SHUTTER_BALL_SCHEDULE_RETRY, device, 0);
	}

	private final BluetoothGattCallback gattCallback = new PTTBluetoothBLEShutterBallGattCallback(this);

	@Override
	public void bluetoothSpeakerOn() {
	}


	@Override
	public void bluetoothSpeakerOff() {
	}
}
