/*
 * Ties the login screen's save-ID and save-password boxes to its auto-login box. Checking
 * auto-login forces both boxes on and locks them. Unchecking unlocks them and drops the service's
 * pending auto-login request.
 */
package com.calritor.skytransceiver.activity;

import android.widget.CompoundButton;

import com.calritor.skytransceiver.service.PlayerService;

class LoginAutoLoginListener implements CompoundButton.OnCheckedChangeListener {

	final login loginActivity;

	LoginAutoLoginListener(login loginActivity) {
		this.loginActivity = loginActivity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			loginActivity.autoLogin = true;
			// setChecked fires the save-ID box's own listener, which onCreate attaches before this
			// one, so the activity's saveId flag follows the box too.
			loginActivity.saveIdCheck.setChecked(true);
			loginActivity.saveIdCheck.setEnabled(false);
			loginActivity.savePwCheck.setChecked(true);
			loginActivity.savePwCheck.setEnabled(false);
		} else {
			loginActivity.autoLogin = false;
			loginActivity.saveIdCheck.setEnabled(true);
			loginActivity.savePwCheck.setEnabled(true);
			// login.loadTmpInfo copies this static into autoLoginRequested, so clearing it keeps a
			// later login screen from locking the boxes as if auto-login were still asked for.
			PlayerService.requestIsAutoLogin = false;
		}
		loginActivity.refreshState();
	}
}
