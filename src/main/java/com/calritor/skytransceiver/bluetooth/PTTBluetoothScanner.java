/*
 * A single shared instance starts and stops classic Bluetooth discovery and stops BLE scans. For
 * discovery, it registers a broadcast receiver for found devices and posts a timeout message 300
 * to its handler after scanningTimeout. Registration is tracked in a flag, so registering and
 * unregistering repeatedly is harmless. For BLE, the scan start runs on a separate thread, and
 * stopping uses the stored callback through the API that matches the SDK level.
 */
package com.calritor.skytransceiver.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.zalmemex.tblock.android.util.Logger;

public class PTTBluetoothScanner {

	private final int scanTimeoutMs = 5 * 1000;
	OnPTTBluetoothScanListener scanListener;
	/**
	 * Tracks registration because unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered.
	 */
	private boolean isRegisterReceiver = false;

	private static PTTBluetoothScanner instance = null;

	/**
	 * Delay in milliseconds before message 300. A new value takes effect on the next
	 * startBluetoothDiscovery.
	 */
	int scanningTimeout = 5000;

	/**
	 * Typed as Object because it must be a ScanCallback on SDK 21 and above but a LeScanCallback
	 * on SDK 18 to 20. stopBluetoothBLEScan casts it to the type for its branch, so any other type
	 * throws ClassCastException.
	 */
	Object scanCallback = null;

	private PTTBluetoothScanner() {
	}

	/**
	 * Created lazily on the first call, and the same instance is returned afterwards.
	 */
	public static PTTBluetoothScanner getInstance() {
		if (instance == null) {
			instance = new PTTBluetoothScanner();
		}
		return instance;
	}

	Handler handler = new BluetoothScannerHandler(this);

	private BroadcastReceiver discoveryReceiver = new DeviceFoundReceiver(this);

	/***
	 * Registers the receiver for {@link BluetoothDevice#ACTION_FOUND}.
	 * 
	 * @param context
	 */
	public void registerBluetoothDiscoveryReceiver(Context context) {
        Logger.debug(getClass().getSimpleName(),"registerBluetoothDiscoveryReceiver isRegisterReceiver=" + isRegisterReceiver);
		if (isRegisterReceiver == false) {
			context.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

			isRegisterReceiver = true;
		}
	}

	public void setOnPTTBluetoothScanListener(OnPTTBluetoothScanListener scanListener) {
		this.scanListener = scanListener;
	}

	public void setScanningTimeout(int scanningTimeout) {
		this.scanningTimeout = scanningTimeout;
	}

	@TargetApi(18)
	public void startBluetoothBLEScan() {
		// Each call starts a new thread with its own task, so repeated calls run separate start
		// tasks.
		new Thread(new StartBleScanTask(this)).start();
	}

	/**
	 * 블루투스 검색 시작. 검색중지는 {@link #stopBluetoothDiscovery(Context)}에서 한다.
	 * 
	 * @param context
	 */
	public void startBluetoothDiscovery(Context context) {
        // post the timeout message (300) after scanningTimeout
        handler.removeMessages(300);
		registerBluetoothDiscoveryReceiver(context);
		// The pending 300 is removed first, so calling start again restarts the timer instead of
		// queuing a second timeout.
		handler.sendEmptyMessageDelayed(300, scanningTimeout);
		BluetoothAdapter.getDefaultAdapter().startDiscovery();
	}

	@TargetApi(18)
	public void stopBluetoothBLEScan() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Logger.debug(getClass().getSimpleName(),"stopBluetoothBLEScan bluetoothAdapter=" + bluetoothAdapter);
        if (bluetoothAdapter != null) {
            Logger.debug(getClass().getSimpleName(),"stopBluetoothBLEScan getState=" + bluetoothAdapter.getState());
            if (BluetoothAdapter.STATE_ON == bluetoothAdapter.getState()) { // stopLeScan 오류나는 경우 방어
                // SDK 21 and above stop through BluetoothLeScanner. getBluetoothLeScanner can
                // return null, which is checked.
                if (21 <= Build.VERSION.SDK_INT) {
                    BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                    if (bluetoothLeScanner != null) {
                        bluetoothLeScanner.stopScan((ScanCallback) scanCallback);
                    }
                } else if (18 <= Build.VERSION.SDK_INT) {
                    bluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback)scanCallback);
                } else {
                    Logger.error(getClass().getSimpleName(),"not supported BLE. SDK version=" + Build.VERSION.SDK_INT);
                }
            }
        }
    }

    /**
	 * 블루투스 검색 중지
	 * 
	 * @param context
	 *            {@link Context}.
	 */
	public void stopBluetoothDiscovery(Context context) {
		unregisterBluetoothDiscoveryReceiver(context);
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
	}

	public void unregisterBluetoothDiscoveryReceiver(Context context) {
        Logger.debug(getClass().getSimpleName(),"unregisterBluetoothDiscoveryReceiver isRegisterReceiver=" + isRegisterReceiver);
		if (isRegisterReceiver == true) {
			// The flag is cleared only after a successful unregister, so a failed call leaves it
			// true.
			context.unregisterReceiver(discoveryReceiver);

			isRegisterReceiver = false;
		}
	}
}
