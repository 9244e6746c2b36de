/*
 * Activity that lists the paired Bluetooth devices, marks the connected one as checked and drives
 * BLE scans through the PTTBluetoothScanner singleton. onCreate wires the views, the item click
 * listener and the scan listener. On each onResume it first shows a waiting dialog if a connection
 * is under way, then refreshDeviceList reloads the paired devices from PTTBluetoothManager, builds
 * a new adapter, re-marks the connected device and starts a BLE scan. A public static instance
 * field gives outside code the live screen, and onDestroy stops the scan, detaches the listener,
 * dismisses any dialog and clears that field.
 */
package com.calritor.skytransceiver.popup;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.activity.RootActivity;
import com.calritor.skytransceiver.bluetooth.OnPTTBluetoothScanListener;
import com.calritor.skytransceiver.bluetooth.PTTBluetoothManager;
import com.calritor.skytransceiver.bluetooth.PTTBluetoothScanner;

import java.util.ArrayList;
import java.util.List;

public class BluetoothSetting extends RootActivity implements View.OnClickListener
{
    private ListView deviceListView = null;
    private Button closeButton = null;
    private Button scanButton = null;

    BluetoothDeviceAdapter adapter = null;

    BluetoothDevice connectedDevice = null;
    /**
     * Address of the connected device, captured at the end of each onResume; it is an empty string
     * when nothing is connected.
     */
    String connectedAddress = "";

    private List deviceList = new ArrayList();

    public static BluetoothSetting instance = null;

    Context context = null;

    public static final int HANDLER_MESSAGE_BT_CONNECTING = 0;
    public static final int HANDLER_MESSAGE_BT_CONNECTED = 1;
    public static final int HANDLER_MESSAGE_BT_DISCONNECTED = 2;
    public static final int HANDLER_MESSAGE_BT_STATE_CHANGED = 10;

    public Handler mainUIHandler = new BluetoothSettingHandler(this);
    
    ProgressDialog progressDialog = null;
    
    /**
     * Scan listener bound to this activity; onCreate registers it and onDestroy removes it.
     */
    private OnPTTBluetoothScanListener scanListener = new BluetoothScanListener(this);


    /**
     * UpdateList
     */
    final void refreshDeviceList()
    {
        if(deviceList!=null) deviceList.clear();

        // The returned list becomes the data of a brand-new adapter, so each refresh replaces the
        // adapter instead of updating the old one.
        deviceList = PTTBluetoothManager.getInstance().getPairedBluetoothDevices(this);

        adapter = new BluetoothDeviceAdapter(this, this, deviceList);
        deviceListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        bluetoothStatusRefresh();

        // Every refresh also starts a BLE scan, so both the scan button and each onResume begin
        // scanning; onDestroy is where the scan stops.
        PTTBluetoothScanner.getInstance().startBluetoothBLEScan();
    }


    /**
     * Toast with specified message
     * @param message
     */
    final void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 현재 연결된 장치를 리스트에서 선택 상태로 표시한다.
     */
    public void bluetoothStatusRefresh()
    {
        // Clears all checks first, so a device that is no longer connected loses its mark.
        deviceListView.getCheckedItemPositions().clear();

        if(adapter!=null)
        {
            // Stored on the field because onResume reads its address after the refresh.
            connectedDevice = PTTBluetoothManager.getInstance().getConnectedBluetoothDevice();

            if(connectedDevice!=null)
            {
                // If the connected device is not among the paired devices, it is appended to the
                // adapter and looked up again so it can still be checked; if that second lookup
                // fails, no item is checked.
                int index = adapter.indexOfDevice(connectedDevice);
                if (index >= 0) {
                    deviceListView.setItemChecked(index, true);
                } else {
                    adapter.addDevice(connectedDevice);

                    index = adapter.indexOfDevice(connectedDevice);
                    if (index >= 0) {
                        deviceListView.setItemChecked(index, true);
                    }
                }
            }
        }
        // Redraws even when nothing is connected, so the cleared checks are shown.
        if(adapter!=null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void finish()
    {
        Logger.info(getClass().getSimpleName(), "finish");

        super.finish();
    }

    /**
     * 결과 수신 로그
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only logs the result; no request code is acted on here.
        Logger.debug(getClass().getSimpleName(), "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);
    }

    @Override
    public void onClick(View v)
    {
        Logger.debug(getClass().getSimpleName(), "onClick id=" + v.getId());

        switch(v.getId())
        {
            case R.id.btnClose:
                this.finish();
                break;
            // The scan button reloads the paired devices and starts a new BLE scan.
            case R.id.btnScan:
                refreshDeviceList();
                break;
            case R.id.btnBtOff:
                // The popup stays open after asking the manager to turn Bluetooth off.
                PTTBluetoothManager.getInstance().requestBluetoothOff(true);
                break;
        }
    }

    /**
     * Activity 가 처음 생성될 때 불려진다.
     *
     * 1.  멤버 변수 초기화 와 layout 설정
     * 2.  현재 연결된 장치의 정보를 탐지한다.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Logger.info(getClass().getSimpleName(), "onCreate");

        // Public and static so code outside this class can reach the live screen; onResume also
        // uses it as the dialog context, and onDestroy sets it back to null.
        instance = this;
        context = this;

        setContentView(R.layout.popup_bt_setting);

        deviceListView = (ListView)findViewById(R.id.listDevice);
        closeButton    = (Button )findViewById(R.id.btnClose);
        scanButton     = (Button )findViewById(R.id.btnScan);

        closeButton .setOnClickListener(this);
        scanButton  .setOnClickListener(this);
        findViewById(R.id.btnBtOff).setOnClickListener(this);

        scanButton.setVisibility(Button.VISIBLE);

        deviceListView.setOnItemClickListener(new BluetoothItemClickListener(this));

        // The listener is registered before any scan starts; onDestroy unregisters it by passing
        // null.
        PTTBluetoothScanner.getInstance().setOnPTTBluetoothScanListener(scanListener);

        // The adapter is still null at this point, so this call only clears checks; the full list
        // is built in onResume.
        bluetoothStatusRefresh();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Logger.info(getClass().getSimpleName(), "onDestroy");

        // Stops the scan that refreshDeviceList started and detaches the listener, so scan results
        // no longer reach a destroyed activity.
        PTTBluetoothScanner.getInstance().stopBluetoothBLEScan();
        PTTBluetoothScanner.getInstance().setOnPTTBluetoothScanListener(null);

        // Dismisses any waiting dialog so none stays tied to the destroyed activity.
        hideProgress();

        // Clearing the static reference keeps outside code from calling into a destroyed screen.
        instance = null;
        context = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Logger.info(getClass().getSimpleName(), "onResume");

        // If a connection is still under way when the screen returns, the waiting dialog is shown
        // again; cancelling it goes to BluetoothCancelListener.
        if(PTTBluetoothManager.getInstance().isConnecting()) {
            StringBuffer message = new StringBuffer();
            message.append(getString(R.string.bluetooth_input_data_connect_working));
            showProgress(BluetoothSetting.instance, message.toString());
        }

        // Runs on every resume, so the list and the checked device reflect changes made while the
        // screen was hidden.
        refreshDeviceList();

        // Must come after the refresh, because bluetoothStatusRefresh sets connectedDevice.
        connectedAddress = connectedDevice!=null ? connectedDevice.getAddress() : "";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        Logger.info(getClass().getSimpleName(), "onStart");
    }

    public void showProgress(Context context, String message)
    {
        try
        {
            // Any earlier dialog is dismissed first, so progressDialog holds at most one dialog.
            hideProgress();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            // Back cancels the dialog and a touch outside does not; cancellation is handled by
            // BluetoothCancelListener with this activity.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new BluetoothCancelListener(this));
            progressDialog.show();
        }
        catch(Exception e)
        {
            // A failure while building or showing the dialog is logged and not thrown, so the
            // caller carries on.
            Logger.error(getClass().getSimpleName(), "showProgress contex : " + context, e);
        }
    }

    /**
     * ProgressDialog 를 해제
     */
    public void hideProgress()
    {
        // Setting the field to null makes later calls do nothing until a new dialog is shown.
        if(progressDialog!=null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
