/*
 * Checks that a player controller built by PlayerControllerFactory, given an application id and
 * licence key and pointed at the lobby channel URL from the shared StubServers, reports licence
 * error E0014 to its error listener after prepare. Errors are collected in a blocking queue, and
 * the test waits up to thirty seconds for the first one.
 */
package com.zalmemex.tblock.android.service;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.poa.core.PlayerControllerFactory;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.core.listener.OnErrorListener;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LicenceHandler;
import stubs.StubServers;

/**
 * The licence check stays in force: the licence server stand-in refuses every key, and a player
 * prepared meanwhile gets E0014 through its error listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplLicenseAuthManagerTest {

    @Test
    public void preparedPlayerIsRefusedWithE0014() throws Exception {
        StubServers servers = StubServers.shared();
        // A blocking queue lets the test wait for an error reported from whichever thread the
        // player uses.
        final BlockingQueue<String> errors = new LinkedBlockingQueue<String>();
        PlayerController controller = PlayerControllerFactory.getPlayerController((SurfaceHolder) null,
                new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
        controller.setApplicationId("YOUR_APPLICATION_ID");
        controller.setLicenseKey("YOUR_LICENSE_KEY");
        controller.setOnErrorListener(new OnErrorListener() {
            @Override
            public void onError(String errorCode, String message) {
                errors.add(errorCode + " " + message);
            }
        });
        controller.setDataSourceUri(servers.data.channels.get("lobby").url);

        controller.prepare(new HashMap());

        // Null after thirty seconds means no error arrived, which fails the assertion; otherwise
        // the message itself is printed if it does not match.
        String error = errors.poll(30, TimeUnit.SECONDS);
        // the refusal code of the stand-in's reply, carried through the binders
        assertTrue(error, error != null && error.startsWith("E0014 License Check Error : " + LicenceHandler.REFUSED));
    }
}
