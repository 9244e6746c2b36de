/*
 * Activity whose onCreate fills the message view from the starting intent and registers itself as
 * the button's listener; onClick then closes it with a result for the caller.
 */
package com.calritor.skytransceiver.popup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calritor.skytransceiver.R;

/**
 * Alert with one OK button. It shows the "message" extra of the starting intent; OK returns
 * RESULT_OK.
 */
public class OneButtonAlertPopup extends RootPopupActivity implements View.OnClickListener
{
	@Override
	public void onClick(View v)
	{
		// Only btnConfirmYes is handled; clicks from any other view leave the popup open.
		switch(v.getId())
		{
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

		// The layout must be set before the findViewById lookups, or they find no views.
		setContentView(R.layout.popup_one_button_alert);

		TextView messageView = (TextView)findViewById(R.id.confirm_message);
		messageView.setText(getIntent().getStringExtra("message"));

		Button btnYes = (Button)findViewById(R.id.btnConfirmYes);
		btnYes.setOnClickListener(this);
	}
}
