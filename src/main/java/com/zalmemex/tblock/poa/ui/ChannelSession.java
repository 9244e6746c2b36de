/*
 * One channel's audio session. The constructor gets a player controller with no surface and, only
 * when the factory returns one, wires its listeners. Error and stop events become messages to the
 * session's StatusHandler: 1100 with the error code and text in a Bundle, and 1104 with no data.
 * Starting runs on a new thread, and lock requests use authKey1 as both sender ID and name.
 */
package com.zalmemex.tblock.poa.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.poa.core.PlayerControllerFactory;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.core.listener.OnErrorListener;
import com.zalmemex.tblock.poa.core.listener.OnStoppedListener;

/**
 * One channel of the {@link PlayerUI} channel list: an audio player on the channel URI with its
 * lock state. Status changes go to its {@link StatusHandler}.
 */
class ChannelSession {
    /**
     * Supplies the Context the controller is created with.
     */
    final ChannelSessionAdapter owner;
    final PlayerUI parent;
    final String uri;
    final Handler handler;
    /**
     * Set by ChannelSessionAdapter.add, not by the constructor.
     */
    ChannelSessionAdapter adapter;
    PlayerController controller;
    /**
     * Start empty; the adapter shows the lock holder's name only when it is not empty.
     */
    String lockerId = "";
    String lockerName = "";
    boolean locked;

    /**
     * @param owner adapter whose context shows the alerts
     * @param parent PlayerUI that keeps the audio info
     * @param uri channel URI
     */
    ChannelSession(ChannelSessionAdapter owner, PlayerUI parent, String uri) {
        this.owner = owner;
        this.parent = parent;
        this.uri = uri;
        this.handler = new StatusHandler(this);
        // The null SurfaceHolder means no video surface. The factory may return null, in which
        // case no listeners are set and controller stays null.
        controller = PlayerControllerFactory.getPlayerController((SurfaceHolder) null, handler, owner.context);
        if (controller != null) {
            controller.setApplicationId("YOUR_APPLICATION_ID");
            controller.setLicenseKey("YOUR_LICENSE_KEY");
            controller.setAuthKey1(PoaConfig.authKey1);
            controller.setAuthKey2(PoaConfig.authKey2);
            controller.setOnStartedListener(new StartedNotifier(this));
            controller.setOnChannelLockedListener(new ChannelLockedListener(this));
            controller.setOnChannelUnlockedListener(new ChannelUnlockedListener(this));
            controller.setOnErrorListener(new OnErrorListener() {
                @Override
                public void onError(String errorCode, String message) {
                    Message msg = Message.obtain();
                    // StatusHandler reads the "errorCode" and "message" keys from the message's
                    // Bundle.
                    msg.what = 1100;    // error
                    Bundle data = new Bundle();
                    data.putString("errorCode", errorCode);
                    data.putString("message", message);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            });
            controller.setOnStoppedListener(new OnStoppedListener() {
                @Override
                public void onStopped() {
                    handler.sendEmptyMessage(1104);    // stopped
                }
            });
        }
    }

    PlayerController getController() {
        return controller;
    }

    void startInBackground() {
        // Each call starts a new thread, so the start work never runs on the caller's thread.
        new Thread(new StreamStartRunnable(this)).start();
    }

    /**
     * Needs a non-null controller; PlayerUI.onDestroy checks getController() first. The controller
     * is stopped before it is released.
     */
    void stopAndRelease() {
        controller.stop();
        controller.release();
    }

    /** Asks for the channel lock as user authKey1. */
    void requestLock() {
        // The lock request passes the controller's last location and an empty lock password.
        controller.requestChannelLock(PoaConfig.authKey1, PoaConfig.authKey1, controller.getLastLocation(), "");
    }

    void requestUnlock() {
        controller.requestChannelUnlock(PoaConfig.authKey1, PoaConfig.authKey1);
    }
}
