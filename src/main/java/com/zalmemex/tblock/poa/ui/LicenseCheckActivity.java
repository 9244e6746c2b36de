package com.zalmemex.tblock.poa.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This class checks license validation, and shows the result.
 */
public class LicenseCheckActivity extends Activity {
    TextView resultView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is built in code; no XML layout is loaded.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

        // One params object is shared by the button and the result view.
        ViewGroup.LayoutParams wrapParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button button = new Button(this);
        button.setText("라이센스 체크");
        button.setLayoutParams(wrapParams);

        resultView = new TextView(this);
        resultView.setLayoutParams(wrapParams);
        layout.addView(button);
        layout.addView(resultView);

        setContentView(layout);

        // Clicks go to ClickDelegate, which is given this activity.
        button.setOnClickListener(new ClickDelegate(this));
    }

    /**
     * The body is empty, so a call has no effect.
     */
    public void onResult() {

    }
}
