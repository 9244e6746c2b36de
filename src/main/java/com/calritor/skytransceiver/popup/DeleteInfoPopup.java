/*
 * Delete confirmation whose text comes from the layout. Yes finishes with RESULT_OK; no finishes
 * without setting a result, so the caller sees RESULT_CANCELED, as it does for Back.
 */
package com.calritor.skytransceiver.popup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calritor.skytransceiver.R;

public class DeleteInfoPopup extends RootPopupActivity implements View.OnClickListener
{
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btnConfirmNo:
            {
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
        
        // No intent extras are read; the whole message is fixed in this layout.
        setContentView(R.layout.popup_confirm_delete_mesg);
        
        Button btnYes = (Button)findViewById(R.id.btnConfirmYes);        
        Button btnNo = (Button)findViewById(R.id.btnConfirmNo);
        
        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);
    }
}
