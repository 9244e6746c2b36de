/*
 * Player screen built in code. onCreate loads the stored URI and auth keys into PoaConfig, lays
 * out the buttons, status texts, a channel list and a PGLSurfaceView, and gets a player controller
 * bound to that view. When the factory returns no controller, the Play button is disabled. Play
 * starts ConnectRunnable on a new thread, and the many listeners report back through the
 * PlayerHandler. One ChannelSession on the same URI is added to the list. onPause and onResume are
 * passed on to the surface view. onDestroy stops and releases the main controller and then every
 * session that has a controller.
 */
package com.zalmemex.tblock.poa.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.AudioInfo;
import com.zalmemex.tblock.poa.core.PGLSurfaceView;
import com.zalmemex.tblock.poa.core.PlayerControllerFactory;
import com.zalmemex.tblock.poa.core.VideoInfo;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.core.listener.OnTrackDataReceivedListener;

import java.io.FileOutputStream;

/**
 * Single player screen: plays {@link PoaConfig#playUri} (stored by {@link SettingsActivity}) in a
 * {@link PGLSurfaceView}, shows its status, and lists the channel on the same URI with its
 * connect and lock buttons. The layout is built in code.
 */
public class PlayerUI extends Activity {
    /**
     * A PlayerHandler created in onCreate and passed to the controller factory.
     */
    Handler handler;
    PlayerController playerController;
    ProgressDialog progressDialog;
    Button playButton;
    Button settingsButton;

    TextView titleView;
    TextView infoView;
    TextView statusView;
    TextView bufferView;
    TextView timeView;
    TextView durationView;
    TextView speedView;
    TextView volumeView;

    Context self;
    /**
     * Kept in a field as well as registered with the controller in onCreate.
     */
    OnTrackDataReceivedListener trackReceivedListener;
    FileOutputStream dumpStream;

    /**
     * currentPosition and startTime are not read or written by the code of this class.
     */
    float currentPosition;
    long startTime;
    VideoInfo videoInfo;
    AudioInfo audioInfo;

    PGLSurfaceView surfaceView;
    ChannelSessionAdapter channelAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        handler = new PlayerHandler(this);

        // Each key falls back to the current PoaConfig value. This runs before the controllers are
        // made because the auth keys are passed at 726 and the ChannelSession constructor reads
        // them.
        PoaConfig.playUri = SettingsActivity.getConfigString(this, "dataSourceURI1", PoaConfig.playUri);
        PoaConfig.authKey1 = SettingsActivity.getConfigString(this, "authKey1", PoaConfig.authKey1);
        PoaConfig.authKey2 = SettingsActivity.getConfigString(this, "authKey2", PoaConfig.authKey2);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout buttons = new LinearLayout(this);
        playButton = new Button(this);
        playButton.setText("Play");
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connecting runs on a new thread each time Play is tapped, keeping it off the UI
                // thread.
                new Thread(new ConnectRunnable(PlayerUI.this)).start();
            }
        });
        settingsButton = new Button(this);
        settingsButton.setText("Settings");
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PlayerUI.this, SettingsActivity.class));
            }
        });
        buttons.addView(playButton);
        buttons.addView(settingsButton);
        layout.addView(buttons);

        // The views are stacked in the order these calls are made, so reordering them reorders the
        // screen.
        titleView = addText(layout, "");
        infoView = addText(layout, "");
        statusView = addText(layout, "-");
        bufferView = addText(layout, "-");
        timeView = addText(layout, "-");
        durationView = addText(layout, "-");
        speedView = addText(layout, "-");
        volumeView = addText(layout, "-");

        channelAdapter = new ChannelSessionAdapter(this);
        ListView channelList = new ListView(this);
        channelList.setAdapter(channelAdapter);
        // With height 0 and weights 1 and 2, the list gets one third of the leftover height and
        // the surface view two thirds.
        layout.addView(channelList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        surfaceView = new PGLSurfaceView(this);
        layout.addView(surfaceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
        setContentView(layout);

        // Returns null when OpenGL ES 2.0 is not available; every later use of playerController
        // checks for null.
        playerController = PlayerControllerFactory.getPlayerController(handler, this, surfaceView);
        if (playerController != null) {
            playerController.setApplicationId("YOUR_APPLICATION_ID");
            playerController.setLicenseKey("YOUR_LICENSE_KEY");
            playerController.setAuthKey1(PoaConfig.authKey1);
            playerController.setAuthKey2(PoaConfig.authKey2);
            trackReceivedListener = new TrackDataListener(this);
            playerController.setOnBufferingUpdatedListener(new BufferingListener(this));
            playerController.setOnCompletedListener(new CompletedListener(this));
            playerController.setOnConnectedListener(new ConnectedListener(this));
            playerController.setOnErrorListener(new ErrorListener(this));
            playerController.setOnStartedListener(new StartedListener(this));
            playerController.setOnStoppedListener(new StoppedListener(this));
            playerController.setOnTrackDataReceivedListener(trackReceivedListener);
            playerController.setOnPlaybackTimeUpdatedListener(new PlaybackTimeListener(this));
            playerController.setOnPlaybackTimestampUpdatedListener(new TimestampListener(this));
            playerController.setOnTrackDataRenderedListener(new TrackRenderedListener(this));
        } else {
            // No OpenGL ES 2.0: nothing to play on.
            playButton.setEnabled(false);
            titleView.setText("OpenGL ES 2.0 is not supported");
        }

        // The session is added even when playerController is null; its own controller comes from a
        // separate factory call.
        channelAdapter.add(new ChannelSession(channelAdapter, this, PoaConfig.playUri));
    }

    /**
     * Appends a TextView with the given text to the layout and returns it so its text can be
     * updated later.
     */
    private TextView addText(LinearLayout layout, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        layout.addView(view);
        return view;
    }

    /**
     * Stops the main controller only; the channel sessions are left running.
     */
    void stopPlayback() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "stopPlayback");
        }
        if (playerController != null) {
            playerController.stop();
        }
    }

    void releasePlayer() {
        if (playerController != null) {
            playerController.release();
        }
    }

    @Override
    protected void onPause() {
        // The surface view is paused before the activity's own pause handling.
        surfaceView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The surface view is resumed before the activity's own resume handling.
        surfaceView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stop comes before release for the main controller, as it does inside
        // ChannelSession.stopAndRelease.
        stopPlayback();
        releasePlayer();
        for (ChannelSession session : channelAdapter.sessions) {
            // The check is needed because stopAndRelease dereferences the controller without one.
            if (session.getController() != null) {
                session.stopAndRelease();
            }
        }
        super.onDestroy();
    }
}
