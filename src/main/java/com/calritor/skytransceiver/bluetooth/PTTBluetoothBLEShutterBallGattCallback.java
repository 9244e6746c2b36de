/*
 * Handles the GATT callbacks for a shutter ball connection held by PTTBluetoothBLEShutterBall. A
 * successful connection starts service discovery and resets ball.retryCount. Discovery picks the
 * first service that ball.findDevice recognises and that holds the profile's characteristic; it
 * then reads that characteristic, enables its notifications, writes the profile's descriptor and
 * sends event 1. Each notification whose first byte is the character '0' or '1' becomes event 11
 * or 10. Most failures go to ball.handleConnectionFailure, except status 133, which calls
 * ball.scheduleRetry; ball.reconnecting, set by ShutterBallHandler, decides whether a status-133
 * STATE_CONNECTED report is accepted.
 */
package com.calritor.skytransceiver.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.util.FileLogger;
import com.calritor.skytransceiver.util.MemoryDumpUtil;

import java.util.List;
import java.util.UUID;

class PTTBluetoothBLEShutterBallGattCallback extends BluetoothGattCallback {
    /**
     * Owner whose gatt, mDevice, retryCount and reconnecting fields are read and written both by
     * these callbacks and by ShutterBallHandler.
     */
    final PTTBluetoothBLEShutterBall ball;

    PTTBluetoothBLEShutterBallGattCallback(PTTBluetoothBLEShutterBall ball){
        super();
        this.ball = ball;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                "onCharacteristicChanged mGatt="+ ball.gatt+", gatt="+gatt+
                        ", characteristic="+characteristic);
        Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                "onCharacteristicChanged characteristic.getUuid()="+characteristic.getUuid());
        // No UUID check is made here, so a change on any characteristic is decoded the same way.
        byte[] readBuffer = characteristic.getValue();
        int readSize = readBuffer.length;
        MemoryDumpUtil.dump(readBuffer, 0, readSize);
        //Shutter Ball event data is the character '0' or '1'.
        if(1 <= readSize) {
            // Example: a value of "1" (byte 49) sends event 10, "0" (byte 48) sends event 11, and
            // any other first byte sends nothing.
            if (48 ==
                    readBuffer[0] /*0x30*/){
                ball.sendEvent(
                        11, gatt.getDevice());
            } else if (49 ==
                    readBuffer[0] /*0x31*/){
                ball.sendEvent(
                        10, gatt.getDevice());
            }
        } else {
            Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                    "onCharacteristicChanged read size="+readSize);
        }
        // Unlike the PTTBluetoothBLE callback, this dumps the whole value to the file log, not
        // just its first byte.
        String readString = MemoryDumpUtil.dumpString(readBuffer, 0,readBuffer.length);
        FileLogger.write("BTConnect", "onCharacteristicChanged", "readSize="+readSize, "buffer[0]="+readString);
        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                "onCharacteristicRead mGatt="+ ball.gatt+", gatt="+gatt+
                        ", characteristic="+characteristic+", status="+status);
        Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                "onCharacteristicRead characteristic.getUuid()="+characteristic.getUuid());
        byte[] readBuffer = null;
        int readSize = 0;
        // A successful read is only dumped, since the connection's event comes from
        // onServicesDiscovered. A failed read is handled as a lost connection.
        if(BluetoothGatt.GATT_SUCCESS == status){
            readBuffer = characteristic.getValue();
            readSize = readBuffer.length;
            Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                    "onCharacteristicRead readSize="+readSize+
                            ", readBuffer="+readBuffer);
            MemoryDumpUtil.dump(readBuffer, 0, readSize);
        } else {
            ball.handleConnectionFailure(gatt.getDevice());
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                "onCharacteristicWrite mGatt="+ ball.gatt+", gatt="+gatt+
                        ", characteristic="+characteristic+", status="+status);
        Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                "onCharacteristicWrite characteristic.getUuid()="+characteristic.getUuid());
        byte[] readBuffer = null;
        int readSize = 0;
        // Write completions are handled like reads: success is only dumped, and failure goes to
        // handleConnectionFailure.
        if(BluetoothGatt.GATT_SUCCESS == status) {
            readBuffer = characteristic.getValue();
            readSize = readBuffer.length;
            Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                    "onCharacteristicWrite readSize="+readSize+
                            ", readBuffer="+readBuffer);
            MemoryDumpUtil.dump(readBuffer, 0, readSize);
        } else {
            ball.handleConnectionFailure(gatt.getDevice());
        }
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt,
                                        int status, int newState) {
        Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                "onConnectionStateChange gatt="+gatt+", status="+status+", newState="+newState);
        boolean isDiscoveredServices = false;
        if(BluetoothGatt.GATT_SUCCESS == status) {
            if (BluetoothProfile.STATE_CONNECTED == newState){ // Run Service discovery.
                // A false return means discovery never started, so it is handled as a failure
                // rather than waiting for onServicesDiscovered.
                isDiscoveredServices = gatt.discoverServices();
                if(isDiscoveredServices){
                    // Event 21 with 2 as the second argument, where PTTBluetoothBLEGattCallback
                    // sends the same event with 1.
                    ball.sendEvent(
                            21, 2, gatt.getDevice());
                    ball.mDevice = gatt.getDevice();
                    // Resetting retryCount after a good connection gives the next drop the full
                    // retry budget, which ShutterBallHandler enforces by stopping at 5.
                    ball.retryCount = 0;
                } else {
                    Logger.error(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                            "onConnectionStateChange discoverServices return false");
                    ball.handleConnectionFailure(gatt.getDevice());
                }
            } else if (BluetoothProfile.STATE_CONNECTING == newState) {
                // Nothing to do while connecting.
            } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
                // A disconnect reported with GATT_SUCCESS still counts as a failure.
                ball.handleConnectionFailure(gatt.getDevice());
            }
        } else {
            // Status 133: retry the GATT connection.
            if(133 == status) {
                Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                        "onConnectionStateChange status is 133. isGattConnectionRetrySucess="+ ball.reconnecting);
                if(ball.reconnecting){
                    // This accepted reconnect sends event 21 and records the device, but does not
                    // call discoverServices, unlike the GATT_SUCCESS path.
                    if(BluetoothProfile.STATE_CONNECTED == newState){
                        ball.sendEvent(
                                21, 2, gatt.getDevice());
                        ball.mDevice = gatt.getDevice();
                    } else {
                        // While reconnecting, a 133 report in any other state schedules another
                        // attempt, just as when not reconnecting.
                        ball.scheduleRetry(gatt.getDevice(), 100);
                    }
                } else {
                    ball.scheduleRetry(gatt.getDevice(), 100);
                }
            }else{
                // Every other non-success status is a failure.
                ball.handleConnectionFailure(gatt.getDevice());
            }
        }
        FileLogger.write("BTConnect", "onConnectionStateChange", "status="+status, "newState="+newState, "DiscoveredServices="+isDiscoveredServices);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt,
                                 BluetoothGattDescriptor descriptor, int status) {
        Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                "onDescriptorRead gatt="+gatt+", descriptor="+descriptor+", status="+status);
        super.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                "onDescriptorWrite gatt="+gatt+", descriptor="+descriptor+", status="+status);
        super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                "onReliableWriteCompleted gatt="+gatt+", status="+status);
        super.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                "onServicesDiscovered gatt="+gatt+", status="+status);
        boolean isCompatibleMode = false;
        if(BluetoothGatt.GATT_SUCCESS == status){
            // These three stay set after the loop. The check below is true only when the loop
            // broke on a match, because characteristic is assigned only for a service that has a
            // profile, and such a pair breaks at once.
            BluetoothGattService gattService = null;
            BluetoothGattCharacteristic characteristic = null;
            ServiceProfile profile = null;
            // Services are tried in the order gatt.getServices() returns them. Example: with an
            // unknown A, a known B lacking the characteristic, and a known C holding it, C is
            // chosen; if none qualifies, the connection fails.
            for(BluetoothGattService reportingAttService : gatt.getServices()) {
                gattService = reportingAttService;
                // findDevice receives the lowercase form of the service UUID.
                String gattAttUuid = gattService.getUuid().toString().toLowerCase();
                Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                        "onServicesDiscovered gattService.getUuid="+gattAttUuid);
                //Find supported BLE device
                profile = ball.findDevice(gattAttUuid);
                if(null == profile){continue;}
                characteristic = gattService.getCharacteristic(
                        UUID.fromString(profile.characteristicUuid));
                if(null == characteristic){continue;}
                if(null != profile &&
                        null != gattService &&
                        null != characteristic){
                    break;
                }
            }
            if(null != profile &&
                    null != gattService &&
                    null != characteristic){
                // The read, the notification switch and the descriptor write are issued back to
                // back. Only the writeDescriptor result decides success; the other two results are
                // only logged.
                boolean result =  gatt.readCharacteristic(characteristic);
                Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                        "onServicesDiscovered readCharacteristic result="+result);

                result = gatt.setCharacteristicNotification(characteristic, true);
                Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                        "onServicesDiscovered setCharacteristicNotification result="+result);

                // Descriptors are listed only for the debug log.
                List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                for(BluetoothGattDescriptor desc : descriptors){
                    Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                            "onServicesDiscovered descriptorUUID="+desc.getUuid().toString());
                }
                BluetoothGattDescriptor configDesc = characteristic.getDescriptor(
                        UUID.fromString(profile.descriptorUuid));
                Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                        "onServicesDiscovered descriptor="+configDesc);
                // Without the profile's descriptor, notifications cannot be requested, so the
                // connection fails and the return skips the file log at the end.
                if(null == configDesc){
                    ball.handleConnectionFailure(gatt.getDevice());
                    return;
                }
                result = configDesc.setValue(
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                        "onServicesDiscovered setValue result="+result);
                result = gatt.writeDescriptor(configDesc);
                Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                        "onServicesDiscovered writeDescriptor result="+result);
                // A false writeDescriptor result sends neither event 1 nor a failure; only the
                // file log records it.
                isCompatibleMode = result;
                if(isCompatibleMode) {
                    ball.sendEvent(
                            1,
                            gatt.getDevice());
                    ball.mDevice = gatt.getDevice();
                }
            } else {
                // No service matched a known profile holding its characteristic.
                ball.handleConnectionFailure(gatt.getDevice());
            }
        } else {
            // A failed discovery ends the same way.
            ball.handleConnectionFailure(gatt.getDevice());
        }
        FileLogger.write("BTConnect", "onServicesDiscovered", "status="+status, "result="+isCompatibleMode);
    }
}
