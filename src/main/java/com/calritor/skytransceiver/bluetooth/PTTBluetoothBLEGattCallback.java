/*
 * Drives the setup of a PTTBluetoothBLE GATT connection and turns lock characteristic
 * notifications into events. A successful connection starts service discovery, and successful
 * discovery calls ble.writeCodaCompatibleAppMode. A successful write to the mode or lock
 * characteristic is followed by a read of the mode characteristic. A mode read whose first byte is
 * 9 subscribes to the lock characteristic and sends event 1. Lock notifications whose first byte
 * is 0 or 1 become events 11 and 10. Each failure branch closes ble and sends event 2 for the
 * device, and ble.mDevice is set on the success branches.
 */
package com.calritor.skytransceiver.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.util.FileLogger;
import com.calritor.skytransceiver.util.MemoryDumpUtil;

class PTTBluetoothBLEGattCallback extends BluetoothGattCallback {
    /**
     * Owner shared with the caller: its UUIDs pick the branch each callback takes, and its close,
     * disconnect and sendEvent carry results outward.
     */
    final PTTBluetoothBLE ble;
    PTTBluetoothBLEGattCallback(PTTBluetoothBLE ble){
        super();
        this.ble = ble;
    }
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        Logger.debug(getClass().getSimpleName(),
                "onCharacteristicChanged mGatt="+ble.gatt+", gatt="+gatt+
                        ", characteristic="+characteristic);
        Logger.debug(getClass().getSimpleName(),
                "onCharacteristicChanged characteristic.getUuid()="+characteristic.getUuid());
        // Both start empty so that the trailing file log runs whatever characteristic changed.
        byte[] readBuffer = null;
        int readSize = 0;
        // Only notifications from the lock characteristic are decoded. For any other UUID,
        // readBuffer stays null and readSize stays 0, so only logging and the super call run.
        if(ble.lockCharacteristicUuid.compareTo(characteristic.getUuid()) == 0){
            readBuffer = characteristic.getValue();
            readSize = readBuffer.length;
            MemoryDumpUtil.dump(readBuffer, 0, readSize);
            // The first byte picks the event: a value of {0} sends event 11 and {1} sends event
            // 10. Any other first byte sends nothing, and an empty value is only logged.
            if(1 <= readSize) {
                if(0 == readBuffer[0]){
                    ble.sendEvent(
                            11, gatt.getDevice());
                } else if(1 == readBuffer[0]){
                    ble.sendEvent(
                            10, gatt.getDevice());
                }
            } else {
                Logger.debug(getClass().getSimpleName(),
                        "onCharacteristicChanged read size="+readSize);
            }
        }
        // Only the first byte of the value goes to the BTConnect file log, alongside the size.
        String readString = MemoryDumpUtil.dumpString(readBuffer, 0,1);
        FileLogger.write("BTConnect", "onCharacteristicChanged", "readSize="+readSize, "buffer[0]="+readString);
        super.onCharacteristicChanged(gatt, characteristic);
    }
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        Logger.debug(getClass().getSimpleName(),
                "onCharacteristicRead mGatt="+ble.gatt+", gatt="+gatt+
                        ", characteristic="+characteristic+", status="+status);
        Logger.debug(getClass().getSimpleName(),
                "onCharacteristicRead characteristic.getUuid()="+characteristic.getUuid());
        byte[] readBuffer = null;
        int readSize = 0;
        // A mode read succeeds only with GATT_SUCCESS, a non-empty value whose first byte is 9,
        // and a lock characteristic that has the notification descriptor. Every other outcome in
        // this branch closes ble and sends event 2.
        if(ble.modeCharacteristicUuid.compareTo(characteristic.getUuid()) == 0){
            if(BluetoothGatt.GATT_SUCCESS == status) {
                readBuffer = characteristic.getValue();
                readSize = readBuffer.length;
                Logger.debug(getClass().getSimpleName(),
                        "onCharacteristicRead readSize="+readSize+
                                ", readBuffer="+readBuffer);
                MemoryDumpUtil.dump(readBuffer, 0, readSize);
                // The length test guards the index, so an empty value goes to the else branch
                // instead of reading readBuffer[0]. For example, {9} subscribes, while {3} or {}
                // closes ble.
                if (0 < readBuffer.length &&
                        9 == readBuffer[0]) {
                    BluetoothGattCharacteristic c_lock =
                            ble.getLockCharacteristicSettings(gatt);
                    // A lock characteristic without its notification descriptor is refused like a
                    // missing one.
                    if (null != c_lock && null != c_lock.getDescriptor(ble.descriptorUuid)) {
                        // setCharacteristicNotification only enables delivery on this side. The
                        // descriptor write at ble.descriptorUuid asks the device to start sending
                        // changes to onCharacteristicChanged.
                        gatt.setCharacteristicNotification(c_lock, true);
                        BluetoothGattDescriptor descriptorC_Lock =
                                c_lock.getDescriptor(ble.descriptorUuid);
                        descriptorC_Lock
                                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptorC_Lock);
                        // Event 1 is sent as soon as the descriptor write is queued;
                        // onDescriptorWrite only logs, so the outcome of that write does not
                        // change the event.
                        ble.sendEvent(
                                1,
                                gatt.getDevice());
                        ble.mDevice = gatt.getDevice();
                    } else {
                        ble.close();
                        ble.sendEvent(
                                2,
                                gatt.getDevice());
                    }
                } else {
                    ble.close();
                    ble.sendEvent(
                            2,
                            gatt.getDevice());
                }
            } else {
                ble.close();
                ble.sendEvent(
                        2,
                        gatt.getDevice());
            }
        } else if(ble.lockCharacteristicUuid.compareTo(characteristic.getUuid()) == 0){
            if(BluetoothGatt.GATT_SUCCESS == status) {
                readBuffer = characteristic.getValue();
                readSize = readBuffer.length;
                Logger.debug(getClass().getSimpleName(),
                        "onCharacteristicRead readSize="+readSize+
                                ", readBuffer="+readBuffer);
                MemoryDumpUtil.dump(readBuffer, 0, readSize);
                ble.sendEvent(
                        1,
                        gatt.getDevice());
                ble.mDevice = gatt.getDevice();
            } else {
                ble.close();
                ble.sendEvent(
                        2,
                        gatt.getDevice());
            }
        }
        String readString = MemoryDumpUtil.dumpString(readBuffer, 0,1);
        FileLogger.write("BTConnect", "onCharacteristicRead", "status="+status, "readSize="+readSize, "buffer[0]="+readString);
    }
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        Logger.debug(getClass().getSimpleName(),
                "onCharacteristicWrite mGatt="+ble.gatt+", gatt="+gatt+
                        ", characteristic="+characteristic+", status="+status);
        Logger.debug(getClass().getSimpleName(),
                "onCharacteristicWrite characteristic.getUuid()="+characteristic.getUuid());
        byte[] readBuffer = null;
        int readSize = 0;
        // Stays false unless a follow-up read of the mode characteristic actually started. Both a
        // missing mode characteristic and a refused read therefore end in close and event 2.
        boolean isRead = false;
        // A successful write to the mode characteristic is followed by reading it back, and the
        // value is judged in onCharacteristicRead.
        if(ble.modeCharacteristicUuid.compareTo(characteristic.getUuid()) == 0){
            if(BluetoothGatt.GATT_SUCCESS == status) {
                readBuffer = characteristic.getValue();
                readSize = readBuffer.length;
                Logger.debug(getClass().getSimpleName(),
                        "onCharacteristicWrite readSize="+readSize+
                                ", readBuffer="+readBuffer);
                MemoryDumpUtil.dump(readBuffer, 0, readSize);
                BluetoothGattCharacteristic characteristic_mode =
                        ble.getModeCharacteristicSettings(gatt);
                //Read of mode switch.
                if (null != characteristic_mode) {
                    isRead = gatt.readCharacteristic(characteristic_mode);
                }
                Logger.debug(getClass().getSimpleName(),
                        "onCharacteristicWrite isRead="+isRead);
                if(!isRead) {
                    ble.close();
                    ble.sendEvent(
                            2,
                            gatt.getDevice());
                }
            } else {
                ble.close();
                ble.sendEvent(
                        2,
                        gatt.getDevice());
            }
        } else if(ble.lockCharacteristicUuid.compareTo(characteristic.getUuid()) == 0){
            // A successful lock write is also followed by a read of the mode characteristic, not
            // of the lock, so onCharacteristicRead takes its mode branch next.
            if(BluetoothGatt.GATT_SUCCESS == status) {
                BluetoothGattCharacteristic characteristic_mode =
                        ble.getModeCharacteristicSettings(gatt);
                //Read of mode switch.
                if (null != characteristic_mode) {
                    isRead = gatt.readCharacteristic(characteristic_mode);
                }
                Logger.debug(getClass().getSimpleName(),
                        "onCharacteristicWrite isRead="+isRead);
                if(!isRead) {
                    ble.close();
                    ble.sendEvent(
                            2,
                            gatt.getDevice());
                }
            } else {
                ble.close();
                ble.sendEvent(
                        2,
                        gatt.getDevice());
            }
        }
        // Writes to characteristics other than mode and lock only reach this log and the super
        // call.
        FileLogger.write("BTConnect", "onCharacteristicWrite", "status="+status, "readSize="+readSize, "isRead="+isRead);
        super.onCharacteristicWrite(gatt, characteristic, status);
    }
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt,
                                        int status, int newState) {
        Logger.debug(getClass().getSimpleName(),
                "onConnectionStateChange gatt="+gatt+", status="+status+", newState="+newState);
        boolean isDiscoveredServices = false;
        if(BluetoothGatt.GATT_SUCCESS == status) {
            if (BluetoothProfile.STATE_CONNECTED == newState){ // Run Service discovery.
                // A false return means discovery was not started, so the connection is torn down
                // here instead.
                isDiscoveredServices = gatt.discoverServices();
                if(isDiscoveredServices){
                    // Event 21 carries 1 as its second argument once discovery has started; the
                    // shutter ball callback sends the same event with 2.
                    ble.sendEvent(
                            21, 1, gatt.getDevice());
                    ble.mDevice = gatt.getDevice();
                } else {
                    Logger.error(getClass().getSimpleName(),
                            "onConnectionStateChange discoverServices return false");
                    // disconnect comes before close on this path and on the two teardown paths
                    // below.
                    ble.disconnect();
                    ble.close();
                    ble.sendEvent(
                            2,
                            gatt.getDevice());
                }
            } else if (BluetoothProfile.STATE_CONNECTING == newState) {
                // Nothing to do while connecting.
            } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
                // A disconnect reported with GATT_SUCCESS is still treated as a failure.
                ble.disconnect();
                ble.close();
                ble.sendEvent(
                        2,
                        gatt.getDevice());
            }
        } else {
            // Any non-success status tears the connection down, whatever newState is.
            ble.disconnect();
            ble.close();
            ble.sendEvent(
                    2,
                    gatt.getDevice());
        }
        FileLogger.write("BTConnect", "onConnectionStateChange", "status="+status, "newState="+newState, "DiscoveredServices="+isDiscoveredServices);
    }
    @Override
    public void onDescriptorRead(BluetoothGatt gatt,
                                 BluetoothGattDescriptor descriptor, int status) {
        Logger.debug(getClass().getSimpleName(),
                "onDescriptorRead gatt="+gatt+", descriptor="+descriptor+", status="+status);
        super.onDescriptorRead(gatt, descriptor, status);
    }
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor,
                                  int status) {
        Logger.debug(getClass().getSimpleName(),
                "onDescriptorWrite gatt="+gatt+", descriptor="+descriptor+", status="+status);
        super.onDescriptorWrite(gatt, descriptor, status);
    }
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
    }
    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        Logger.debug(getClass().getSimpleName(),
                "onReliableWriteCompleted gatt="+gatt+", status="+status);
        super.onReliableWriteCompleted(gatt, status);
    }
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Logger.debug(getClass().getSimpleName(),
                "onServicesDiscovered gatt="+gatt+", status="+status);
        boolean isCompatibleMode = false;
        if(BluetoothGatt.GATT_SUCCESS == status){
            // A successful discovery sends no event itself. A false result from
            // writeCodaCompatibleAppMode tears down, while true sends nothing here and the chain
            // continues only through later callbacks.
            isCompatibleMode  = ble.writeCodaCompatibleAppMode(gatt);
            if(!isCompatibleMode) {
                ble.disconnect();
                ble.close();
                ble.sendEvent(
                        2,
                        gatt.getDevice());
            }
        } else {
            // A failed discovery tears down the same way as a refused mode write.
            ble.disconnect();
            ble.close();
            ble.sendEvent(
                    2,
                    gatt.getDevice());
        }
        FileLogger.write("BTConnect", "onServicesDiscovered", "status="+status, "isCompatibleMode="+isCompatibleMode);
    }
}
