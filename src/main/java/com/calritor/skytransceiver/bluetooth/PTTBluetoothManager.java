/*
 * Keeps one manager that picks, connects, retries and tears down a push-to-talk Bluetooth button,
 * plus helpers that match devices by name and read the stored address. A device name is matched
 * against built-in and configured model lists to pick a BLE, ShutterBall-BLE or SPP
 * implementation. That implementation then receives the shared event handler and the application
 * context. Connection attempts run on a new thread, and retries are counted against the
 * implementation's limit. The last chosen device address is kept in private shared preferences so
 * autoConnectBluetoothDevice can reconnect to it when an ACL link comes up. setApplicationContext
 * (or an ACL callback) must supply a context before the preference and paired-device paths can
 * work.
 */
package com.calritor.skytransceiver.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.packet.IxnoNor;
import com.calritor.skytransceiver.util.FileLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PTTBluetoothManager {
    /**
     * Standard Bluetooth Serial Port Profile service UUID, exposed for serial-port connections.
     */
    public final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final static String SHARED_PREF_NAME = "SHARED_PREF_BLUETOOTH";
    private final static String SHARED_PREF_SELECT_BLUETOOTH_DEVICE_ADDRESS = "bluetooth_device_address";

    public static final int BT_MSG_EVENT_CONNECTED = 1;
    public static final int BT_MSG_EVENT_DISCONNECTED = 2;
    public static final int BT_MSG_EVENT_CONNECTING = 3;

    /**
     * These BLE kind codes reuse the numbers 1 and 2 used by the connection events above, so their
     * meaning depends on where the value is read.
     */
    public static final int BT_MSG_EVENT_BLE_CODA = 1;
    public static final int BT_MSG_EVENT_BLE_SHUTTERBALL = 2;

    public static final int BT_MSG_CONNECT = 20;
    public static final int BT_MSG_EVENT_BLE_STATECHANGE_CONNECTED = 21;
    public static final int BT_MSG_EVENT_BLE_STATECHANGE_DISCONNECTED = 22;

    public static final int BT_MSG_EVENT_BTN_PRESS = 10;
    public static final int BT_MSG_EVENT_BTN_RELEASE = 11;

    public static final int BT_MSG_CONNECTION_RETRY = 30;
    public static final int BT_MSG_CONNECTION_TIMEOUT = 31;

    /**
     * Created lazily by getInstance; the constructor is private, so that method is the only way to
     * get a manager.
     */
    static PTTBluetoothManager instance = null;

    Context context = null;
    PTTBluetooth bluetooth = null;

    OnPTTBluetoothListener listener = null;

    /**
     * An empty string means no connection is in progress: isConnecting tests only its emptiness,
     * and requestRetry accepts only a device whose address equals it.
     */
    String connectingAddress = "";

    /**
     * Number of retries made for the current attempt; it is compared with the implementation's
     * connectionRetryMaxCount and is reset to zero by disconnectBluetooth.
     */
    int retryCount = 0;

    /**
     * Raw lists of extra model-name fragments read from configuration by setBluetoothPTTModel;
     * they are searched after the built-in name arrays.
     */
    private ArrayList sppModels = new ArrayList();
    private ArrayList bleModels = new ArrayList();

    /**
     * One handler shared by the manager and every PTTBluetooth created here, so retry, timeout and
     * state messages from all sources go through one queue.
     */
    Handler eventHandler = new BluetoothEventHandler(this);

    private HeadsetServiceListener headsetServiceListener;

    /**
     * The headset listener is only built on API level 11 or higher; on older platforms the field
     * stays null and every use of it is guarded.
     */
    private PTTBluetoothManager() {
        if (11 <= android.os.Build.VERSION.SDK_INT) {
            headsetServiceListener = new HeadsetServiceListener(this);
        }
    }

    void sendEvent(int what, BluetoothDevice currentDevice) {
        sendEventDelayed(what, 0, currentDevice);
    }

    /**
     * Message.obtain takes a message from the platform pool; the device rides in obj. A delay of 0
     * still queues the message, so it is handled after messages already waiting.
     */
    void sendEventDelayed(int what, int delayMilliSeconds, BluetoothDevice device) {
        Logger.debug(getClass().getSimpleName(), "sendBluetoothListenerEvent what=" + what + ", delayMillis=" + delayMilliSeconds + ", device=" + device);
        android.os.Message message = android.os.Message.obtain();
        message.what = what;
        message.obj = device;
        eventHandler.sendMessageDelayed(message, delayMilliSeconds);
    }

    /**
     * commit writes synchronously. Any exception, including a null context, is logged and
     * swallowed, so a failed save leaves the previous address in place.
     */
    final void saveConnectedBluetoothDeviceAddress(String address) {
        try {
            SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(SHARED_PREF_SELECT_BLUETOOTH_DEVICE_ADDRESS, address);
            edit.commit();
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "saveConnectedBluetoothDeviceAddress Exception", e);
        }
    }

    /**
     * Order matters: the headset selection is cleared, pending timeout messages are dropped so a
     * stale timeout cannot fire, and the retry count is reset, all before the implementation is
     * torn down. The result is false when there was nothing to disconnect.
     */
    final boolean disconnectBluetooth() {
        boolean result = false;

        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "bluetoothDisconnect");

        if (null != headsetServiceListener) {
            headsetServiceListener.selectDevice(null, 0);
        }

        eventHandler.removeMessages(BT_MSG_CONNECTION_TIMEOUT);

        retryCount = 0;

        if (null != bluetooth) {
            result = bluetooth.disconnect();
            bluetooth = null;
        }

        return result;
    }

    /**
     * Always tears down the current implementation first, so an attempt never overlaps an older
     * one. If no name list matches, createBluetooth gives null and the result is false. A true
     * result only means a connect task was started, not that the link is up.
     */
    private boolean requestBluetoothOn(BluetoothDevice device, int second) {
        Logger.debug(getClass().getSimpleName(), "requestBluetoothOn() device=" + device + ", sleepTime=" + second + ", connectingBluetoothAddress=" + connectingAddress);

        boolean result = false;

        disconnectBluetooth();

        bluetooth = createBluetooth(device);
        if (bluetooth != null) {
            Logger.debug(getClass().getSimpleName(), "connectBluetooth() bluetooth.isConnected()=" + bluetooth.isConnected());
            if (!bluetooth.isConnected()) {
                result = connectBluetooth(device, second, true);
            }
        }

        Logger.debug(getClass().getSimpleName(), "requestBluetoothOn() result=" + result);

        return result;
    }

    /**
     * Starts ConnectDeviceTask on a new thread with the given delay and notify flag and returns at
     * once. It returns false when there is no implementation or it already reports a connection.
     */
    private boolean connectBluetooth(BluetoothDevice bluetoothDevice, int milliSecond, boolean notify) {
        boolean result = false;
        if (bluetooth != null) {
            if (bluetooth.isConnected() == false) {
                Thread thread = new Thread(new ConnectDeviceTask(this, milliSecond, notify, bluetoothDevice));
                thread.start();

                result = true;
            }
        }

        return result;
    }

    /**
     * The checks run in a fixed priority: BLE, then ShutterBall, then SPP. For example, a name
     * that matches both the BLE and SPP lists gets a PTTBluetoothBLE. The event handler is set per
     * branch; the context is set once for any match.
     */
    private PTTBluetooth createBluetooth(BluetoothDevice device) {
        PTTBluetooth bluetooth = null;

        if (isSupportedBluetoothBLE(context, device)) {
            bluetooth = new PTTBluetoothBLE();
            bluetooth.setBluetoothEventHandler(eventHandler);
        } else if (isSupportedBluetoothBLEShutterBall(context, device)) {
            bluetooth = new PTTBluetoothBLEShutterBall();
            bluetooth.setBluetoothEventHandler(eventHandler);
        } else if (isSupportedBluetoothSPP(context, device)) {
            bluetooth = new PTTBluetoothSPP();
            bluetooth.setBluetoothEventHandler(eventHandler);
        }
        if (bluetooth != null) {
            bluetooth.setApplicationContext(context);
        }

        Logger.debug(getClass().getSimpleName(), "createBluetooth bluetooth=" + bluetooth);

        return bluetooth;
    }

    /**
     * Returns "" when nothing is stored or when reading fails, for example before a context has
     * been set, so callers treat "" as no remembered device.
     */
    final String loadConnectedBluetoothDeviceAddress() {
        String result = "";

        try {
            SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            result = pref.getString(SHARED_PREF_SELECT_BLUETOOTH_DEVICE_ADDRESS, "");
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "loadConnectedBluetoothDeviceAddress Exception", e);
        }

        return result;
    }

    /**
     * The A2DP state is read only for logging. The result depends only on the HEADSET profile,
     * where 2 is BluetoothProfile.STATE_CONNECTED.
     */
    private boolean isHeadsetConnected() {
        if (Build.VERSION.SDK_INT < 11) return false;
        if (BluetoothAdapter.getDefaultAdapter() == null) return false;

        int headset = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET);
        int a2dp = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.A2DP);
        Logger.debug(getClass().getSimpleName(), "isHeadsetConnected HEADSET : " + headset);
        Logger.debug(getClass().getSimpleName(), "isHeadsetConnected A2DP : " + a2dp);

        return (headset == 2) ? true : false;
    }

    /**
     * A retry is allowed only while this is still the device being connected, an implementation
     * exists and it is not yet connected. Each retry waits 500 ms and does not notify. For
     * example, with connectionRetryMaxCount 3, calls with retryCount at 0, 1 and 2 retry, and the
     * fourth call returns false.
     */
    final boolean requestRetry(BluetoothDevice bluetoothDevice) {
        boolean result = false;
        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "requestRetry currentRetryCount=" + retryCount);
        if (bluetoothDevice != null) {
            Logger.debug(PTTBluetoothManager.class.getSimpleName(), "requestRetry connectingBluetoothAddress=" + connectingAddress + ", bluetoothDevice.getAddress()=" + bluetoothDevice.getAddress());
            if (connectingAddress.equals(bluetoothDevice.getAddress())) {
                if (bluetooth != null) {
                    if (!bluetooth.isConnected()) {
                        if (bluetooth.connectionRetryMaxCount > retryCount) {
                            retryCount++;
                            result = connectBluetooth(bluetoothDevice, 500, false);
                        }
                    }
                }
            }
        }

        Logger.debug(getClass().getSimpleName(), "requestRetry currentRetryCount=" + retryCount + ", isRetrying=" + result);

        return result;
    }

    /**
     * Only the wearable-headset device class counts here; a device with a null class is not a
     * headset.
     */
    static boolean isBluetoothHeadsetDevice(BluetoothDevice device) {
        boolean result = false;

        if (device != null) {
            if (device.getBluetoothClass() != null) {
                if (BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET == device.getBluetoothClass().getDeviceClass()) {
                    result = true;
                }
            }
        }

        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "isBluetoothHeadsetDevice device=" + device + ", result=" + result);

        return result;
    }

    /**
     * Lazily creates the single instance. The check and the assignment are not synchronized.
     */
    public static PTTBluetoothManager getInstance() {
        if (instance == null) {
            instance = new PTTBluetoothManager();
        }

        return instance;
    }

    /**
     * Reports only whether the platform declares the BLE feature; a null context or package
     * manager gives false.
     */
    public static boolean isSupportBLE(Context context) {
        boolean isSupport = false;

        if (context != null) {
            if (context.getPackageManager() != null) {
                isSupport = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            }
        }

        return isSupport;
    }

    public void setApplicationContext(Context context) {
        this.context = context;
    }

    /**
     * Connects only to the remembered address: with no stored address nothing happens. With
     * selectDevice null, the paired list is searched and the stored address is erased when no
     * paired device has it. With a selectDevice whose address differs, the call does nothing. A
     * matched device is connected only when no attempt is pending and nothing is connected, using
     * a 500 ms delay.
     */
    public void autoConnectBluetoothDevice(BluetoothDevice selectDevice, boolean isAclConnect) {
        Logger.debug(getClass().getSimpleName(), "autoConnectBluetoothDevice selectDevice=" + selectDevice + ", aclConnected=" + isAclConnect);

        BluetoothDevice result = selectDevice;

        String deviceAddress = loadConnectedBluetoothDeviceAddress();

        Logger.debug(getClass().getSimpleName(), "autoConnectBluetoothDevice deviceAddress=" + deviceAddress);

        if (deviceAddress != null) {
            if (deviceAddress.length() > 0) {
                if (result == null) {
                    List devices = getPairedBluetoothDevices(context);
                    for (Object deviceObj : devices) {
                        BluetoothDevice device = (BluetoothDevice) deviceObj;
                        if (device.getAddress().equals(deviceAddress)) {
                            result = device;
                            break;
                        }
                    }

                    if (result == null) {
                        saveConnectedBluetoothDeviceAddress("");

                        Logger.debug(getClass().getSimpleName(), "autoConnectBluetoothDevice remove deviceAddress=" + deviceAddress);
                    }
                } else {
                    if (result.getAddress().equals(deviceAddress) == false) {
                        result = null;
                    }
                }

                Logger.debug(getClass().getSimpleName(), "autoConnectBluetoothDevice findDevice=" + result);

                if (result != null) {
                    Logger.debug(getClass().getSimpleName(), "autoConnectBluetoothDevice connectingBluetoothAddress=" + connectingAddress);

                    if (isConnecting() == false) {
                        boolean isConnected = isConnectedBluetooth();

                        FileLogger.write("autoConnectBluetoothDevice", "isConnected=" + isConnected);

                        if (isConnected == false) {
                            boolean request = requestBluetoothOn(result, 500);

                            Logger.debug(getClass().getSimpleName(), "autoConnectBluetoothDevice requestBluetoothOn request=" + request);
                        }
                    } else {
                        Logger.debug(getClass().getSimpleName(), "autoConnectBluetoothDevice connectingBluetoothAddress is not empty!!!!");
                    }
                }
            }
        }
    }

    /**
     * Same as an ACL event with no device, so the stored address is looked up among paired
     * devices.
     */
    public void autoConnectBluetoothDeviceAll() {
        autoConnectBluetoothDevice(null, false);
    }

    public void bluetoothSpeakerOff() {
        if (bluetooth != null) {
            bluetooth.bluetoothSpeakerOff();
        }
    }

    public void bluetoothSpeakerOn() {
        if (bluetooth != null) {
            bluetooth.bluetoothSpeakerOn();
        }
    }

    /**
     * Acts only while the HEADSET profile reports connected. A fresh HeadsetServiceListener
     * replaces the old one, is given the device and delay, and is passed to getProfileProxy. The
     * proxy arrives asynchronously, so true only means the request was accepted.
     */
    public boolean checkingBluetoothHeadset(BluetoothDevice selectDevice, int milliSecond) {
        boolean result = false;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (isHeadsetConnected()) {
                try {
                    if (11 <= Build.VERSION.SDK_INT) {
                        if (null != headsetServiceListener) {
                            headsetServiceListener = null;
                        }

                        headsetServiceListener = new HeadsetServiceListener(this);
                        headsetServiceListener.selectDevice(selectDevice, milliSecond);

                        result = adapter.getProfileProxy(context, headsetServiceListener, BluetoothProfile.HEADSET);
                    }
                } catch (Exception e) {
                    Logger.error(getClass().getSimpleName(), "HeadsetServiceListener Exception", e);
                }
            }
        }

        Logger.debug(getClass().getSimpleName(), "HeadsetServiceListener result=" + result + ", mContext=" + context);
        return result;
    }

    public void clearConnectingAddress() {
        connectingAddress = "";
    }

    /**
     * Returns whatever the current implementation reports; with no implementation it is null,
     * which makes isConnectedBluetooth false.
     */
    public BluetoothDevice getConnectedBluetoothDevice() {
        BluetoothDevice result = null;

        if (bluetooth != null) {
            result = bluetooth.getConnectedDevice();
        }

        return result;
    }

    /**
     * Calls getAliasName by reflection, since it is not part of the public BluetoothDevice API.
     * The finally block falls back to getName when the alias is null, empty or the call throws. A
     * null device leads to the exception path and returns "".
     */
    public String getDeviceAliasName(BluetoothDevice connectedDevice) {
        String deviceName = "";
        try {
            Method m = connectedDevice.getClass().getMethod("getAliasName");
            if (m != null) {
                deviceName = (String) m.invoke(connectedDevice);
            }
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "BluetoothDevice alias name is null", e);
        } finally {
            if (deviceName == null || deviceName.isEmpty()) {
                if (connectedDevice != null) {
                    deviceName = connectedDevice.getName();
                }
            }
        }
        return deviceName;
    }

    /**
     * Keeps only devices whose bond state is BOND_BONDED and whose name passes the BLE or SPP
     * check. The ShutterBall list is not part of this filter. The context argument, not the field,
     * is used for the BLE feature check. Without an adapter the list is empty.
     */
    public List getPairedBluetoothDevices(Context context) {
        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "getPairedBluetoothDevices context=" + context);

        List result = new ArrayList();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            Set pairedDevices = adapter.getBondedDevices();

            Logger.debug(PTTBluetoothManager.class.getSimpleName(), "getPairedBluetoothDevices pairedDevices.size()=" + pairedDevices.size());

            if (pairedDevices.size() > 0) {
                for (Object object : pairedDevices) {
                    BluetoothDevice device = (BluetoothDevice) object;
                    if (BluetoothDevice.BOND_BONDED == device.getBondState()) {
                        if (!isSupportedBluetoothBLE(context, device) && !isSupportedBluetoothSPP(context, device)) {
                            continue;
                        }

                        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "getPairedBluetoothDevices added device name=" + device.getName());

                        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "getPairedBluetoothDevices added device class=" + (device.getBluetoothClass() == null ? null : device.getBluetoothClass().getDeviceClass()));

                        result.add(device);
                    }
                }
            }
        }

        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "getPairedBluetoothDevices result.size=" + result.size());

        return result;
    }

    public boolean isConnectedBluetooth() {
        return (getConnectedBluetoothDevice() != null);
    }

    /**
     * True as soon as connectingAddress holds any text; clearConnectingAddress and the
     * ACL-disconnect path reset it.
     */
    public boolean isConnecting() {
        return (!connectingAddress.isEmpty()) ? true : false;
    }

    /**
     * Matching is a case-sensitive substring test on the device name, and only runs when the
     * platform supports BLE. For example, a fragment "PTT" matches a device named "XY PTT 2". A
     * device with no name never matches. Configured fragments are tried only if no built-in name
     * matched.
     */
    public boolean isSupportedBluetoothBLE(Context context, BluetoothDevice device) {
        boolean result = false;

        if (device != null) {
            if (device.getName() != null) {
                if (isSupportBLE(context)) {
                    for (String name : PTTBluetoothBLE.BLE_DEVICE_ARRAY) {
                        if (device.getName().contains(name)) {
                            result = true;
                            break;
                        }
                    }

                    if (result == false) {
                        if (bleModels != null) {
                            if (bleModels.size() > 0) {
                                for (Object name : bleModels) {
                                    if (device.getName().contains((String) name)) {
                                        result = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "isSupportedDeviceBLE result=" + result);

        return result;
    }

    /**
     * Like the BLE check but only against the built-in ShutterBall names; configured fragments are
     * not consulted.
     */
    public boolean isSupportedBluetoothBLEShutterBall(Context context, BluetoothDevice device) {
        boolean result = false;

        if (device != null) {
            if (device.getName() != null) {
                if (isSupportBLE(context)) {
                    for (String name : PTTBluetoothBLEShutterBall.BLE_DEVICE_ARRAY) {
                        if (device.getName().contains(name)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }

        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "isSupportedBluetoothBLEShutterBall result=" + result);

        return result;
    }

    /**
     * Unlike the BLE check, this does not require platform BLE support; built-in names are tried
     * first, then configured SPP fragments.
     */
    public boolean isSupportedBluetoothSPP(Context context, BluetoothDevice device) {
        boolean result = false;

        if (device != null) {
            if (device.getName() != null) {
                for (String name : PTTBluetoothSPP.SPP_DEVICE_ARRAY) {
                    if (device.getName().contains(name)) {
                        result = true;
                        break;
                    }
                }

                if (result == false) {
                    if (sppModels != null) {
                        if (sppModels.size() > 0) {
                            for (Object name : sppModels) {
                                if (device.getName().contains((String) name)) {
                                    result = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        Logger.debug(PTTBluetoothManager.class.getSimpleName(), "isSupportedDeviceSPP result=" + result);

        return result;
    }

    /**
     * The broadcast context is only used when none was set earlier. Devices failing both the BLE
     * and SPP name checks are ignored. Exceptions are logged so a broadcast never fails.
     */
    public void onReceivedBluetoothACLConnected(Context context, BluetoothDevice bluetoothDevice) {
        Logger.debug(getClass().getSimpleName(), "onReceivedBluetoothACLConnected context=" + context + ", device=" + bluetoothDevice);

        try {
            if (this.context == null) {
                this.context = context;
            }

            if (isSupportedBluetoothBLE(this.context, bluetoothDevice) == false) {
                if (isSupportedBluetoothSPP(this.context, bluetoothDevice) == false) {
                    return;
                }
            }

            autoConnectBluetoothDevice(bluetoothDevice, true);
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "onReceivedBluetoothACLConnected Exception", e);
        }
    }

    /**
     * Only acts when the device that dropped is the one currently connected; other devices and a
     * missing implementation are ignored. The pending-connection marker is cleared only if it
     * names this device.
     */
    public void onReceivedBluetoothACLDisconnected(Context context, BluetoothDevice bluetoothDevice) {
        Logger.debug(getClass().getSimpleName(), "onReceivedBluetoothACLDisconnected mContext=" + this.context + ", context=" + context + ", device=" + bluetoothDevice);

        try {
            if (this.context == null) {
                this.context = context;
            }

            if (isSupportedBluetoothBLE(this.context, bluetoothDevice) == false) {
                if (isSupportedBluetoothSPP(this.context, bluetoothDevice) == false) {
                    return;
                }
            }

            BluetoothDevice connectedDevice = getConnectedBluetoothDevice();
            if (bluetoothDevice != null) {
                // 현재 연결된 디바이스 처리
                if (connectedDevice != null) {
                    Logger.debug(getClass().getSimpleName(), "onReceivedBluetoothACLDisconnected connectedDevice.getAddress()=" + connectedDevice.getAddress() + ", device.getAddress()=" + bluetoothDevice.getAddress());
                    if (connectedDevice.getAddress().equals(bluetoothDevice.getAddress())) {
                        if (this.connectingAddress.equals(bluetoothDevice.getAddress())) {
                            this.connectingAddress = "";
                        }

                        disconnectBluetooth();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "onReceivedBluetoothACLDisconnected Exception", e);
        }
    }

    public void removeConnectedBluetoothDeviceAddress() {
        saveConnectedBluetoothDeviceAddress("");
    }

    /**
     * Tear-down happens only when an implementation exists. With isRemoveAddress the pending
     * marker and the stored address are cleared too, so auto-connect will not bring the device
     * back.
     */
    public boolean requestBluetoothOff(boolean isRemoveAddress) {
        Logger.debug(getClass().getSimpleName(), "requestBluetoothOff() isRemoveAddress=" + isRemoveAddress);

        boolean result = false;

        if (bluetooth != null) {
            Logger.debug(getClass().getSimpleName(), "requestBluetoothOff() bluetooth.isConnected()=" + bluetooth.isConnected());

            result = disconnectBluetooth();
        }

        if (isRemoveAddress) {
            clearConnectingAddress();
            removeConnectedBluetoothDeviceAddress();
        }

        Logger.debug(getClass().getSimpleName(), "requestBluetoothOff() result=" + result);

        return result;
    }

    /**
     * Clears the remembered address before connecting. The delay is 100 ms when a device is
     * already connected, otherwise 0, giving the tear-down in the private overload a short gap.
     */
    public boolean requestBluetoothOn(BluetoothDevice device) {
        removeConnectedBluetoothDeviceAddress();

        int sleepTime = 0;

        if (isConnectedBluetooth()) {
            sleepTime = 100;
        }

        return requestBluetoothOn(device, sleepTime);
    }

    /**
     * Both lists are emptied first, so a null config or empty strings leave only the built-in
     * names in effect. Entries are split on commas and trimmed but not filtered, so a blank entry
     * such as the middle of "A,,B" becomes "" and matches every named device.
     */
    public void setBluetoothPTTModel(IxnoNor config) {
        sppModels.clear();
        bleModels.clear();

        if (config != null) {
            if (config.provisionInfoPacket != null) {
                if (config.provisionInfoPacket.bluetoothButtonSPPModels.length() > 0) {
                    String[] models = config.provisionInfoPacket.bluetoothButtonSPPModels.split(",");
                    if (models != null) {
                        if (models.length > 0) {
                            for (String spp : models) {
                                sppModels.add(spp.trim());
                            }
                        }
                    }
                }

                if (config.provisionInfoPacket.bluetoothButtonBLEModels.length() > 0) {
                    String[] models = config.provisionInfoPacket.bluetoothButtonBLEModels.split(",");
                    if (models != null) {
                        if (models.length > 0) {
                            for (String spp : models) {
                                bleModels.add(spp.trim());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stored for callers; nothing in this class reads it.
     */
    public void setOnPTTBluetoothListener(OnPTTBluetoothListener listener) {
        this.listener = listener;
    }

}
