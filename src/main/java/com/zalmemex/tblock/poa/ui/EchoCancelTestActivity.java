/*
 * Runs an offline echo-cancelling pass over two raw files on a background thread. onCreate shows a
 * layout, builds a player controller with no surface, and only then starts the worker, because
 * run() reads that controller. The worker turns cancelling on, prepares an EchoCanceller for
 * 320-sample input, and reads the echo and capture files in 320-byte blocks. For each block it
 * queues the echo data and writes the processed capture block to a new output file. Every opened
 * resource is released at the end. The other lifecycle callbacks only log or delegate to the
 * superclass.
 */
package com.zalmemex.tblock.poa.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.EchoCanceller;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.core.PlayerControllerFactory;
import com.zalmemex.tblock.poa.core.controller.PlayerController;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class EchoCancelTestActivity extends Activity implements Runnable {
    private Thread worker;
    private PlayerController controller;

    protected void onSetup() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "onCreate called");
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        // The canceller takes the capture format and its on/off switch from a controller.
        controller = PlayerControllerFactory.getPlayerController((SurfaceHolder) null, new Handler(), this);

        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "onCreate called 2");
        }
        // The thread is started only after controller is assigned. Thread.start makes that earlier
        // write visible to run(), which calls setEchoCancelling on it first.
        worker = new Thread(this);
        worker.start();

        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "onCreate called 3");
        }
    }

    @Override
    public void onDestroy() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "onDestroy");
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "onPause");
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "onStop");
        }
        super.onStop();
    }

    @Override
    public void run() {
        FileOutputStream out = null;
        FileInputStream cap = null;
        FileInputStream echo = null;
        EchoCanceller aec = null;

        try {
            if (Logger.isDebugEnabled()) {
                Logger.debug(getClass().getSimpleName(), "run start");
            }

            // Cancelling is switched on before the canceller is built from this controller and
            // prepared.
            controller.setEchoCancelling(true);
            aec = new EchoCanceller(null, controller);
            Map<String, Object> options = new HashMap<String, Object>();
            // The same 320 as the two buffer sizes below.
            options.put("inputSamples", 320);
            aec.prepare(options);

            // The millisecond timestamp gives each run its own output file instead of overwriting
            // the last one. The output is opened before the inputs, so if an input file is
            // missing, an empty output file is left behind and closed in the finally block.
            out = new FileOutputStream("/sdcard/poa_AECd_" + System.currentTimeMillis());
            cap = new FileInputStream("/sdcard/cap2.raw");
            echo = new FileInputStream("/sdcard/echo2.raw");
            byte[] bytesCap = new byte[320];
            byte[] bytesEcho = new byte[320];

            int retCap = 1;
            int retEcho = 1;
            // One output block is written for every pair of echo and capture blocks read: the echo
            // block is queued as the far end, and the capture block is cancelled against the queue.
            do {
                // On a non-empty buffer, read returns -1 only at end of file and otherwise at
                // least one byte. So a value of 0 or less here means the echo stream is used up,
                // and the loop ends without reading capture.
                retEcho = echo.read(bytesEcho);

                if (retEcho > 0) {
                    retCap = cap.read(bytesCap);
                } else {
                    break;
                }

                if (retCap > 0) {
                    // The echo buffer is cloned because the next read overwrites bytesEcho while
                    // the queued frame may still refer to it. retEcho is passed along so a short
                    // final read is described by its real length.
                    aec.queueEchoFrame(new MediaFrame(bytesEcho.clone(), 0, retEcho, 0, 0, null));
                    // Each pass writes whatever array processFrame returns, so the output grows by
                    // one processed block for each echo and capture pair. The loop ends as soon as
                    // either file runs out.
                    out.write(aec.processFrame(bytesCap));
                } else {
                    break;
                }
            } while (true);
        } catch (Exception e) {
            // Any failure ends the run, including file opening, prepare and processing. It is
            // logged only when error logging is on, and cleanup below still runs.
            if (Logger.isErrorEnabled()) {
                Logger.error(getClass().getSimpleName(), getClass().getSimpleName()
                        + ": run : error occured!!  ", e);
            }
        } finally {
            // Each resource is closed in its own try block, so one failing close does not skip the
            // rest. The null checks cover a failure that happened before a resource was opened.
            if (aec != null) {
                try {
                    aec.release();
                } catch (Exception e) {
                    // ignore
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }

            if (cap != null) {
                try {
                    cap.close();
                } catch (IOException e) {
                    // ignore
                }
            }

            if (echo != null) {
                try {
                    echo.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // This log line is reached after cleanup, whether the loop ended normally or through the
        // catch block.
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "run end");
        }
    }
}
