/*
 * Yes/no popup that shows the "message" string from the bundle stored under wtConst.BUNDLE. It
 * finishes with RESULT_OK for yes and RESULT_CANCELED for no, which the activity that started it
 * for a result receives.
 */
package com.calritor.skytransceiver.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.client.wtConst;

public class ConfirmPopup extends RootPopupActivity implements View.OnClickListener
{
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btnConfirmNo:
            {
                // No sets RESULT_CANCELED explicitly, which is also what the caller gets when the
                // user presses Back.
                setResult(Activity.RESULT_CANCELED);
                finish();
                
                break;
            }
            case R.id.btnConfirmYes:
            {
                setResult(Activity.RESULT_OK);
                finish();
                
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.popup_confirm);

        final Intent intent = getIntent();
        
        // The caller must put a bundle under wtConst.BUNDLE; without one, extras is null and
        // reading the message throws.
        Bundle extras = intent.getBundleExtra(wtConst.BUNDLE);
        
        TextView txt = (TextView)findViewById(R.id.confirm_message);
        txt.setText(extras.getString("message"));
        
        Button btnYes = (Button)findViewById(R.id.btnConfirmYes);        
        Button btnNo = (Button)findViewById(R.id.btnConfirmNo);
        
        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);
    }
}
