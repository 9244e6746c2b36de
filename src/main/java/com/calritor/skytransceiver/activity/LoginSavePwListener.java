package com.calritor.skytransceiver.activity;

import android.widget.CompoundButton;

/**
 * Mirrors the save-password check box into the login activity's savePassword flag, which the login
 * button reads to decide whether to store the password hash or blank it.
 */
class LoginSavePwListener implements CompoundButton.OnCheckedChangeListener {

	final login loginActivity;

	LoginSavePwListener(login loginActivity) {
		this.loginActivity = loginActivity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			loginActivity.savePassword = true;
		} else {
			loginActivity.savePassword = false;
		}
		loginActivity.refreshState();
	}
}
