/*
 * One-button alert shown when no channel was found by the search; its button finishes with
 * RESULT_OK. The button is kept in a static field so that popupClose can close the alert from
 * outside by simulating a click on it.
 */
package com.calritor.skytransceiver.popup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calritor.skytransceiver.R;

public class NoSearchedChannelAlertPopup extends RootPopupActivity implements View.OnClickListener
{
	Bundle extras = null;
	TextView messageView = null;

	/**
	 * Static and never cleared, so it keeps the button of the most recently created alert.
	 */
	static Button closeButton;

	public static void popupClose()
	{
		if (closeButton != null)
			try {
				// performClick runs onClick, which sets RESULT_OK and finishes; any exception is
				// printed and swallowed.
				closeButton.performClick();
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}

	}


	@Override
	public void onClick(View v)
	{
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
	protected void  onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.popup_no_searched_channel_alert);

		closeButton = (Button)findViewById(R.id.btnConfirmYes);

		closeButton.setOnClickListener(this);

		Button btnYes = (Button)findViewById(R.id.btnConfirmYes);
		btnYes.setOnClickListener(this);
	}

}
