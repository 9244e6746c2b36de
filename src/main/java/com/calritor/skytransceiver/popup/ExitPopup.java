/*
 * Two-button popup whose message depends on the TWO_BTN_VIEW_MODE string in the bundle under
 * wtConst.BUNDLE. That mode selects either the logout message or one of three launcher-login
 * messages prefixed with the bracketed LauncherAppName. Yes finishes with RESULT_OK; no finishes
 * without a result, which the caller sees as RESULT_CANCELED.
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

public class ExitPopup extends RootPopupActivity implements View.OnClickListener
{
	Bundle extras = null;
	TextView messageView = null;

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

		setContentView(R.layout.popup_exit_msg);

		final Intent intent = getIntent();

		extras = intent.getBundleExtra(wtConst.BUNDLE);

		// The bundle and the mode must be present, or this comparison throws; a mode that matches
		// none of the four branches keeps whatever text the layout defines.
		if (extras.getString("TWO_BTN_VIEW_MODE").compareTo("TWO_BTN_LOGOUT") == 0)
		{
			messageView = (TextView) findViewById(R.id.txtExitMesg);
			messageView.setText(getResources().getString(R.string.dialog_logout_msg));
		}
		else if (extras.getString("TWO_BTN_VIEW_MODE").compareTo("TWO_BTN_LAUNCHER_LOGIN_FOR_STANDARD") == 0)
		{
			messageView = (TextView) findViewById(R.id.txtExitMesg);
			// Example: a LauncherAppName of "Foo" gives "[Foo]" on its own line, followed by the
			// connect-setting description.
			messageView.setText("[" + extras.getString("LauncherAppName") + "]\n");
			messageView.append(getResources().getString(R.string.launcher_info_connect_setting_description));

		}
		else if (extras.getString("TWO_BTN_VIEW_MODE").compareTo("TWO_BTN_LAUNCHER_LOGIN_NOT_EQUAL_IP") == 0)
		{
			messageView = (TextView) findViewById(R.id.txtExitMesg);
			messageView.setText("[" + extras.getString("LauncherAppName") + "]\n");
			messageView.append(getResources().getString(R.string.launcher_info_connect_description_ip_change));
		}
		else if (extras.getString("TWO_BTN_VIEW_MODE").compareTo("TWO_BTN_LAUNCHER_LOGIN_NOT_EQUAL_ID") == 0)
		{
			messageView = (TextView) findViewById(R.id.txtExitMesg);
			messageView.setText("[" + extras.getString("LauncherAppName") + "]\n");
			messageView.append(getResources().getString(R.string.launcher_info_connect_description_id_change));
		}

		Button btnYes = (Button)findViewById(R.id.btnConfirmYes);
		Button btnNo = (Button)findViewById(R.id.btnConfirmNo);

		btnYes.setOnClickListener(this);
		btnNo.setOnClickListener(this);
	}
}
