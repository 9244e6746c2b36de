/*
 * Runs deferred work for a shutter ball connection on the looper of the thread that constructs it.
 * Message 1000 retries the GATT connection for the BluetoothDevice in msg.obj, with attempts
 * counted in ball.retryCount up to five. Message 2000 tears the connection down and sends event 2,
 * and other codes are ignored.
 */
package com.calritor.skytransceiver.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.util.FileLogger;

class ShutterBallHandler extends Handler {
    final PTTBluetoothBLEShutterBall ball;
    ShutterBallHandler(PTTBluetoothBLEShutterBall ball){
        super();
        this.ball = ball;
    }
    @Override
    public void handleMessage(Message msg) {
        Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                "retryHandler msg.what="+msg.what+", msg.obj="+msg.obj);
        boolean gattConnect = false;
        switch(msg.what){
            case 1000:
                BluetoothDevice bluetoothDevice = (BluetoothDevice)msg.obj;
                Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                        "retryHandler currentRetryCount="+ ball.retryCount+
                                ", mDevice="+ ball.mDevice+
                                ", bluetoothDevice="+bluetoothDevice+
                                ", mGatt="+ ball.gatt);
                // Gives up when five attempts are already counted, or when gatt or mDevice is
                // null. Example: retryCount 4 is raised to 5 and one more connect is tried; the
                // next message finds 5 and tears down.
                if(5 <= ball.retryCount ||
                        null == ball.gatt ||
                        null == ball.mDevice){
                    ball.disconnect();
                    ball.close();
                    ball.sendEvent(
                            2,
                            bluetoothDevice);
                } else {
                    // Counted before connect, so the count includes the attempt in progress.
                    ball.retryCount++;
                    // Event 22 with 2 is announced before each connect attempt.
                    ball.sendEvent(
                            22, 2,
                            bluetoothDevice);
                    gattConnect = ball.gatt.connect();
                    Logger.debug(PTTBluetoothBLEShutterBall.class.getSimpleName(),
                            "retryHandler mGatt.connect gattConnect="+gattConnect);
                    if(gattConnect) {
                        // reconnecting tells the connection callback whether to accept a
                        // status-133 STATE_CONNECTED report. A refused connect clears it and tears
                        // down.
                        ball.reconnecting = true;
                        ball.sendEvent(
                                21,
                                bluetoothDevice);
                        ball.mDevice = bluetoothDevice;
                    } else {
                        ball.reconnecting = false;
                        ball.disconnect();
                        ball.close();
                        ball.sendEvent(
                                2,
                                bluetoothDevice);
                    }
                }
                FileLogger.write("ShutterBall", "retry", "currentRetryCount="+ ball.retryCount, "mGatt="+ ball.gatt, "mDevice="+ ball.mDevice, "gattConnect="+gattConnect);
                break;
            case 2000:
                // Message 2000 tears down unconditionally, without checking retryCount, gatt or
                // mDevice.
                bluetoothDevice = (BluetoothDevice)msg.obj;
                ball.disconnect();
                ball.close();
                ball.sendEvent(
                        2,
                        bluetoothDevice);
                FileLogger.write("ShutterBall", "connection close");
                break;
            default:
                break;
        }
    }
}
