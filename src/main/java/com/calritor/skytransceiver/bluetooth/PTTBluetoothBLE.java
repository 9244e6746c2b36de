/*
 * Manages a BLE GATT connection to a push-to-talk device. connect tears down any previous GATT,
 * cancels discovery and opens a new connection, using a callback object bound to this instance. A
 * failure closes the GATT and posts event 2. The gatt and mDevice fields are the shared state:
 * isConnected needs both, close clears both, and disconnect only asks the remote side to drop.
 * writeCodaCompatibleAppMode and the characteristic lookups act on a GATT passed in by the caller.
 */
package com.calritor.skytransceiver.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.util.FileLogger;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PTTBluetoothBLE extends PTTBluetooth {

	final public static String BLE_CODA_WHEEL = "CODAWheel";
	final public static String BLE_CODA_CLICK = "CODAClick";
	final public static String BLE_CODA_S = "CODA S";
	final public static String[] BLE_DEVICE_ARRAY = new String[] { BLE_CODA_WHEEL, BLE_CODA_CLICK, BLE_CODA_S };

	UUID modeServiceUuid = UUID.fromString("2320AE58-8394-4652-95F7-0A872AC0958F");
	UUID modeCharacteristicUuid = UUID.fromString("481DE929-8D4C-4D9E-A574-772A73E63977");
	UUID lockServiceUuid = UUID.fromString("89A8591D-BB19-485B-9F59-58492BC33E24");
	UUID lockCharacteristicUuid = UUID.fromString("894C8042-E841-461C-A5C9-5A73D25DB08E");
	/**
	 * Standard Bluetooth Client Characteristic Configuration descriptor UUID.
	 */
	UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	BluetoothGatt gatt = null;


	public PTTBluetoothBLE() {
		this.isBLE = true;
		this.connectionTimeout = (6 * 1000);
		connectionRetryMaxCount = 3;
	}

	@Override
	public boolean isConnecting() {
		return false;
	}

	/**
	 * True only while both a GATT handle and a device are held; connect sets only gatt, so after
	 * connect alone this stays false until mDevice is assigned.
	 */
	@Override
	public boolean isConnected() {
		return (gatt != null) && (mDevice != null);
	}


	/**
	 * Returns false on every path; a failure, including connectGatt returning null, closes the
	 * GATT and posts event 2. Being synchronized keeps two connects from interleaving the teardown
	 * and reopening of gatt.
	 */
	@Override
	synchronized public boolean connect(BluetoothDevice device) {
		boolean result = false;
		Logger.debug(getClass().getSimpleName(), "connect device=" + device);
		try {
			Logger.debug(getClass().getSimpleName(), "connect 111");
			// Disconnect then close, so the old GATT is released and mDevice cleared before gatt
			// is replaced; otherwise the old GATT object would be overwritten without being
			// closed.
			disconnect();
			close();

			// An ongoing discovery scan is stopped first because scanning slows down connecting.
			if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			}

			// autoConnect false asks for a direct connection attempt now, rather than waiting in
			// the background for the device to appear.
			gatt = device.connectGatt(context, false, gattCallback);
			Logger.debug(getClass().getSimpleName(), "connect 222");
			if (gatt == null) {
				throw new Exception("connectGatt. gatt is null.");
			}
			Logger.debug(getClass().getSimpleName(), "connect 333");
			result = false;
			Logger.debug(getClass().getSimpleName(), new StringBuilder("connect 444 result=").append(result).toString());
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "connect Exception device=" + device, e);

			close();
			sendEvent(2, device);
		} finally {
			// Every attempt is written to the file log, whether it ended normally or by exception.
			FileLogger.write("BTConnect", device != null ? device.getName() : "none", new StringBuilder("result=").append(result).toString(), "mGatt=" + gatt);
		}
		return false;
	}

	/**
	 * Clears mDevice before touching gatt and swallows exceptions, so it can run after a failed
	 * connect; a second call finds gatt null and does nothing.
	 */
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


	@Override
	public BluetoothDevice getConnectedDevice() {
		return mDevice;
	}


	@Override
	public boolean disconnect() {
		Logger.debug(getClass().getSimpleName(), "disconnect() mGatt=" + gatt);
		boolean ret = false;
		if (gatt != null) {
			gatt.disconnect();
			ret = true;
		}
		return ret;
	}


	/**
	 * Built with the instance and given this, so GATT callbacks go to an object tied to this
	 * connection.
	 */
	private final BluetoothGattCallback gattCallback = new PTTBluetoothBLEGattCallback(this);

	// Switches the CODA device into app-compatible mode by writing the mode characteristic.
	final boolean writeCodaCompatibleAppMode(BluetoothGatt gatt) {
		// Returns false when gatt is null or the mode characteristic is missing; otherwise returns
		// the result of writeCharacteristic, which says whether the write was started, not whether
		// the device accepted it.
		boolean isWrite = false;
		Logger.debug(getClass().getSimpleName(), "codaCompatibleAppMode gatt=" + gatt);
		if (gatt != null) {
			BluetoothGattCharacteristic gattCharacteristic = getModeCharacteristicSettings(gatt);

			if (gattCharacteristic != null) {
				// Nine bytes with only the first set; the other eight stay zero because Java
				// arrays start zeroed.
				byte[] value = new byte[9];
				value[0] = (byte) 0x09;
				gattCharacteristic.setValue(value);

				isWrite = gatt.writeCharacteristic(gattCharacteristic);
				Logger.debug(getClass().getSimpleName(), "codaCompatibleAppMode isWrite=" + isWrite);
			} else {
				Logger.error(getClass().getSimpleName(), "codaCompatibleAppMode gattCharacteristic is not found UUID=" + modeCharacteristicUuid);
			}
		}
		FileLogger.write("BTConnect", "CompatibleAppMode", "isWrite=" + isWrite);

		return isWrite;
	}

	/**
	 * Looks up the mode service, then its characteristic; returns null if either is absent or if
	 * the lookup throws, as it does on a null gatt.
	 */
	public BluetoothGattCharacteristic getModeCharacteristicSettings(BluetoothGatt gatt) {
		BluetoothGattCharacteristic gattCharacteristic = null;
		try {
			BluetoothGattService gattService = gatt.getService(modeServiceUuid);
			if (gattService != null) {
				gattCharacteristic = gattService.getCharacteristic(modeCharacteristicUuid);
			} else {
				Logger.error(getClass().getSimpleName(), "getModeCharacteristicSettings gattService is not found UUID=" + modeServiceUuid);
			}
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "getModeCharacteristicSettings Exception", e);
		}

		return gattCharacteristic;
	}

	/**
	 * Same lookup as for the mode characteristic, against the lock service and lock
	 * characteristic.
	 */
	public BluetoothGattCharacteristic getLockCharacteristicSettings(BluetoothGatt gatt) {
		BluetoothGattCharacteristic gattCharacteristic = null;
		try {
			BluetoothGattService gattLockService = gatt.getService(lockServiceUuid);
			if (gattLockService != null) {
				gattCharacteristic = gattLockService.getCharacteristic(lockCharacteristicUuid);
			} else {
				Logger.error(getClass().getSimpleName(), "getLockCharacteristicSettings gattLockService is not found UUID=" + lockServiceUuid);
			}
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "getLockCharacteristicSettings Exception", e);
		}

		return gattCharacteristic;
	}


	@Override
	public void bluetoothSpeakerOn() {
	}


	@Override
	public void bluetoothSpeakerOff() {
	}
}
