/*
 * Names one supported shutter ball and holds UUID strings for its service, characteristic and
 * notification descriptor.
 */
package com.calritor.skytransceiver.bluetooth;

class ServiceProfile {
    public String name;
    public String serviceUuid;
    public String characteristicUuid;
    public String descriptorUuid;
    final PTTBluetoothBLEShutterBall ball;

    ServiceProfile(PTTBluetoothBLEShutterBall ball) {
        this.ball = ball;
    }
}
