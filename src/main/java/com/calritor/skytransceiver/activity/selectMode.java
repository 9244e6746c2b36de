/*
 * Mode picker that returns the user's choice to its caller as an int under wtConst.RESULT, always
 * with RESULT_OK. The first button returns 1 and the second returns 2, and both also set the
 * boolean extra "isClickBtn" to true. Back returns 0 without that extra, so a caller can tell a
 * choice from a dismissal either by the value or by whether the flag is present. The activity
 * closes itself right after setting any result.
 */
package com.calritor.skytransceiver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.client.wtConst;

public class selectMode extends RootActivity implements View.OnClickListener {
	Button firstModeButton;
	Button secondModeButton;
	/**
	 * 0 means no mode chosen; only the two buttons set 1 or 2.
	 */
	int selectedMode = 0;

	@Override
	public void onBackPressed() {
		if (Logger.isInfoEnabled()) {
			Logger.info(this.getClass().getSimpleName(), "onBackPressed");
		}
		// Reset to 0 so a back press always reports no choice, whatever was set before.
		selectedMode = 0;
		Intent intent = new Intent();
		intent.putExtra(wtConst.RESULT, selectedMode);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.firstModeButton:
			selectedMode = 1;
			Intent tintent1 = new Intent();
			// Present only on button results; back-press results omit it.
			tintent1.putExtra("isClickBtn", true);
			tintent1.putExtra(wtConst.RESULT, selectedMode);
			setResult(RESULT_OK, tintent1);
			finish();
			break;
		case R.id.secondModeButton:
			selectedMode = 2;
			Intent tintent2 = new Intent();
			tintent2.putExtra("isClickBtn", true);
			tintent2.putExtra(wtConst.RESULT, selectedMode);
			setResult(RESULT_OK, tintent2);
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(this.getClass().getSimpleName(), "onCreate");
		setContentView(R.layout.selectmode_layout);

		firstModeButton = (Button) findViewById(R.id.firstModeButton);
		secondModeButton = (Button) findViewById(R.id.secondModeButton);

		firstModeButton.setOnClickListener(this);
		secondModeButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		if (Logger.isInfoEnabled()) {
			Logger.info(this.getClass().getSimpleName(), "onDestroy");
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		if (Logger.isInfoEnabled()) {
			Logger.info(this.getClass().getSimpleName(), "onResume");
		}
		super.onResume();
	}
}
