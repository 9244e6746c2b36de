/*
 * Backs the Bluetooth device list on the settings screen. It wraps a caller-supplied list of
 * BluetoothDevice objects, lets scan callbacks append to it without duplicates, finds rows by
 * hardware address, and renders each row with the manager's alias name. Adding a device does not
 * redraw the list, so callers must call notifyDataSetChanged afterwards.
 */
package com.calritor.skytransceiver.popup;

import com.calritor.skytransceiver.R;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.calritor.skytransceiver.bluetooth.PTTBluetoothManager;

import java.util.List;

class BluetoothDeviceAdapter extends BaseAdapter {

	Context context;
	/**
	 * The same list object the caller passed in, so additions made here are visible to anyone else
	 * holding it.
	 */
	List devices;
	private LayoutInflater inflater;
	final BluetoothSetting setting;

	public BluetoothDeviceAdapter(BluetoothSetting bluetoothSetting,
			Context context, List list) {
		setting = bluetoothSetting;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		devices = list;
	}

	/**
	 * Matches by getAddress rather than object identity and returns the first match or -1; a null
	 * argument always yields -1 after scanning the whole list.
	 */
	public int indexOfDevice(BluetoothDevice bluetoothDevice) {
		for (int i = 0; i < devices.size(); i++) {
			BluetoothDevice bluetoothdevice1 = (BluetoothDevice) devices.get(i);
			if (bluetoothDevice != null
					&& bluetoothDevice.getAddress().equals(
							bluetoothdevice1.getAddress())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * contains relies on BluetoothDevice.equals, which compares addresses, so a repeated scan hit
	 * for the same hardware is dropped.
	 */
	public void addDevice(BluetoothDevice bluetoothDevice) {
		if (!devices.contains(bluetoothDevice)) {
			devices.add(bluetoothDevice);
		}
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int i) {
		return devices.get(i);
	}

	@Override
	public long getItemId(int l) {
		return 0L;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		// Inflates only when no recycled row is supplied; if the item is null, a recycled row
		// keeps its previous text.
		if (view == null) {
			view = inflater.inflate(R.layout.item_bt_device, viewgroup, false);
		}
		BluetoothDevice bluetoothDevice = (BluetoothDevice) getItem(i);
		if (bluetoothDevice != null) {
			((CheckedTextView) view.findViewById(android.R.id.text1))
					.setText(PTTBluetoothManager.getInstance()
							.getDeviceAliasName(bluetoothDevice));
		}
		return view;
	}
}
