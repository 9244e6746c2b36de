/*
 * Builds a vertical screen in code with one button and a result text view, and wires the button to
 * a ClickDelegate that holds this activity. onResult creates a surface-less player controller,
 * gives it credentials and an error listener that writes into resultView on the UI thread, and
 * points it at the stored URI. It then calls prepare on a new thread.
 */
package com.zalmemex.tblock.poa.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmemex.tblock.poa.core.PlayerControllerFactory;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.core.listener.OnErrorListener;

import java.util.HashMap;

/**
 * This class checks license validation, and shows the result.
 */
public class LicenseCheckActivity extends Activity {
    /**
     * Assigned in onCreate and read from the error callback, so onResult is only usable once
     * onCreate has run.
     */
    TextView resultView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

        ViewGroup.LayoutParams wrapParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button button = new Button(this);
        button.setText("라이센스 체크");
        // One wrapParams instance is shared by the button and the text view.
        button.setLayoutParams(wrapParams);

        resultView = new TextView(this);
        resultView.setLayoutParams(wrapParams);
        layout.addView(button);
        layout.addView(resultView);

        setContentView(layout);

        // The listener is attached last, after resultView exists, so a click cannot reach a null
        // view.
        button.setOnClickListener(new ClickDelegate(this));
    }

    /**
     * The licence check runs in the player's prepare, so a player is prepared on the stored URI
     * on a worker thread. A refusal (E0014), like any other player error, is shown in resultView.
     */
    public void onResult() {
        final PlayerController controller = PlayerControllerFactory.getPlayerController((SurfaceHolder) null, new Handler(), this);
        controller.setApplicationId("YOUR_APPLICATION_ID");
        controller.setLicenseKey("YOUR_LICENSE_KEY");
        controller.setOnErrorListener(new OnErrorListener() {
            @Override
            public void onError(final String errorCode, final String message) {
                // The callback may come from the thread that runs prepare, so the text update is
                // posted to the UI thread, where views must be changed.
                runOnUiThread(new Runnable() {
                    public void run() { resultView.setText(errorCode + " : " + message); }
                });
            }
        });
        // Uses the "dataSourceURI1" entry of the "config" preferences, falling back to
        // PoaConfig.playUri when nothing is stored.
        controller.setDataSourceUri(SettingsActivity.getConfigString(this, "dataSourceURI1", PoaConfig.playUri));
        new Thread(new Runnable() {
            // Each call makes a fresh controller and thread and passes an empty options map, so
            // repeated clicks start separate prepares.
            public void run() { controller.prepare(new HashMap()); }
        }).start();
    }
}
