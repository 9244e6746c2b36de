/*
 * Mirrors the save-ID check box into the login activity's saveId flag, which loadTmpInfo first
 * reads from preferences with a default of true.
 */
package com.calritor.skytransceiver.activity;

import android.widget.CompoundButton;

class LoginSaveIdListener implements CompoundButton.OnCheckedChangeListener {

	final login loginActivity;

	LoginSaveIdListener(login loginActivity) {
		this.loginActivity = loginActivity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			loginActivity.saveId = true;
		} else {
			loginActivity.saveId = false;
		}
		loginActivity.refreshState();
	}
}
