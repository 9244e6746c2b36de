/*
 * Drives four player controllers that draw into four PGLSurfaceViews, one per layout slot, with
 * one error handler per player. onCreate builds the views and handlers; onStart then stops and
 * releases any existing controllers and creates fresh ones from them with shared listeners. The
 * play button stops and releases the players and starts a MultiStreamRunnable on a new thread. The
 * stop button stops and releases them and re-enables play. The GL views are paused and resumed
 * along with the activity.
 */
package com.zalmemex.tblock.poa.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.PGLSurfaceView;
import com.zalmemex.tblock.poa.core.PlayerControllerFactory;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.core.listener.OnConnectedListener;
import com.zalmemex.tblock.poa.core.listener.OnErrorListener;
import com.zalmemex.tblock.poa.core.listener.OnStartedListener;
import com.zalmemex.tblock.poa.core.listener.OnStoppedListener;

/**
 * This is a player UI that bound to a {@link android.app.Activity}.
 */
public class MultiPlayerActivity extends Activity implements SurfaceHolder.Callback,
        View.OnClickListener {
    Button playButton;

    Button stopButton;

    Button configButton;

    /**
     * Sizes all three arrays and bounds every loop. onCreate still adds exactly four views to
     * layout0 to layout3 by hand, so the count and those lines must change together.
     */
    final int playerCount = 4;

    /**
     * Filled by startPlayers. stopPlayers and releasePlayers skip null slots, so both are harmless
     * before the first start.
     */
    PlayerController[] controllers = new PlayerController[playerCount];

    PGLSurfaceView[] surfaceViews = new PGLSurfaceView[playerCount];
    ProgressDialog progressDialog;

    /**
     * Each listener is created once with this activity and shared by all four controllers.
     */
    public OnConnectedListener connectedListener = new ConnectedCallback(this);
    public OnStoppedListener stoppedListener = new StoppedCallback(this);
    public OnErrorListener errorListener = new ErrorCallback(this);
    public OnStartedListener startedListener = new StartedCallback(this);

    /**
     * initHandlers fills this array in onCreate, before onStart passes its entries to the factory.
     */
    protected Handler[] handlers = new Handler[playerCount];

    /**
     * Creates and configures a player controller for each surface.
     */
    private void startPlayers() {
        // If any step throws, the stack trace is printed and the loop breaks, so the slots after
        // the failing one are not filled in this pass.
        for (int i = 0; i < playerCount; i++) {
            try {
                controllers[i] = PlayerControllerFactory.getPlayerController(handlers[i], this,
                        surfaceViews[i]);
                controllers[i].setApplicationId("YOUR_APPLICATION_ID");
                controllers[i].setLicenseKey("YOUR_LICENSE_KEY");
                controllers[i].setOnConnectedListener(connectedListener);
                controllers[i].setOnStartedListener(startedListener);
                controllers[i].setOnErrorListener(errorListener);
                controllers[i].setOnStoppedListener(stoppedListener);
                controllers[i].setRecvBufferingTime(0);
                controllers[i].setSosModel(100);
                controllers[i].setAuthKey1("root");
                controllers[i].setAuthKey2("YOUR_AUTH_KEY_2");
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    private void startPlayback() {
        // A new thread is started on every play press, and the runnable is given this activity.
        new Thread(new MultiStreamRunnable(this)).start();
    }

    /**
     * Stops every player controller; stops at the first failure.
     */
    final void stopPlayers() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "stop called");
        }

        for (int i = 0; i < playerCount; i++) {
            try {
                if (controllers[i] != null) {
                    controllers[i].stop();
                }
            } catch (Exception e) {
                if (Logger.isErrorEnabled()) {
                    Logger.error(getClass().getSimpleName(), getClass().getSimpleName()
                            + " : error occured!! ", e);
                }
                break;
            }
        }
    }

    /**
     * As in stopPlayers, the first failing release ends the loop, so controllers after it are not
     * released in this call.
     */
    public void releasePlayers() {
        for (int i = 0; i < playerCount; i++) {
            try {
                if (controllers[i] != null) {
                    controllers[i].release();
                }
            } catch (Exception e) {
                if (Logger.isErrorEnabled()) {
                    Logger.error(getClass().getSimpleName(), getClass().getSimpleName()
                            + " : error occured!! ", e);
                }
                break;
            }
        }
    }

    /**
     * Protected so a subclass can supply other handlers. Each slot gets its own
     * ErrorMessageHandler built with this activity.
     */
    protected void initHandlers() {
        for (int i = 0; i < playerCount; i++) {
            handlers[i] = new ErrorMessageHandler(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play_button:
                if (Logger.isDebugEnabled()) {
                    Logger.debug(getClass().getSimpleName(), "onClick : play_button");
                }
                // Old sessions are stopped and released before the playback thread is started.
                stopPlayers();
                releasePlayers();
                startPlayback();
                break;
            case R.id.stop_button:
                if (Logger.isDebugEnabled()) {
                    Logger.debug(getClass().getSimpleName(), "onClick : stop_button");
                }
                stopPlayers();
                releasePlayers();
                // Stopping leaves the play button enabled for a new start.
                playButton.setEnabled(true);
                break;
            case R.id.config_button:
                if (Logger.isDebugEnabled()) {
                    Logger.debug(getClass().getSimpleName(), "onClick : config_button");
                }
                // The config button only logs.
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_player);

        playButton = (Button) findViewById(R.id.play_button);
        stopButton = (Button) findViewById(R.id.stop_button);
        configButton = (Button) findViewById(R.id.config_button);

        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        configButton.setOnClickListener(this);

        LinearLayout layout0 = (LinearLayout) findViewById(R.id.layout0);
        LinearLayout layout1 = (LinearLayout) findViewById(R.id.layout1);
        LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout2);
        LinearLayout layout3 = (LinearLayout) findViewById(R.id.layout3);

        // The activity registers itself as the holder callback on every view; its three surface
        // callbacks do nothing.
        for (int i = 0; i < playerCount; i++) {
            surfaceViews[i] = new PGLSurfaceView(this);
            surfaceViews[i].getHolder().addCallback(this);
        }

        layout0.addView(surfaceViews[0]);
        layout1.addView(surfaceViews[1]);
        layout2.addView(surfaceViews[2]);
        layout3.addView(surfaceViews[3]);

        initHandlers();
    }

    @Override
    protected void onPause() {
        // The GL views are paused before the superclass call, and in onResume they are resumed
        // before it.
        for (int i = 0; i < playerCount; i++) {
            if (surfaceViews[i] != null) {
                surfaceViews[i].onPause();
            }
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        for (int i = 0; i < playerCount; i++) {
            if (surfaceViews[i] != null) {
                surfaceViews[i].onResume();
            }
        }

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clearing old controllers first keeps a return to the foreground from leaving two
        // controllers in one slot. On the first start every slot is null, so stop and release do
        // nothing.
        stopPlayers();
        releasePlayers();
        startPlayers();
    }

    @Override
    protected void onDestroy() {
        // Stop comes before release for each controller, the same order as the button paths.
        stopPlayers();
        releasePlayers();
        super.onDestroy();
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int format, int w, int h) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
    }
}
