package com.calritor.skytransceiver.activity;

import android.text.Editable;
import android.text.TextWatcher;

import com.calritor.skytransceiver.service.PlayerService;

/**
 * Save is enabled only while the user name holds more than blanks. In mode 2 the button is the
 * logout button, and a user name from the profile cannot be saved, so both are left alone.
 */
class UserNameTextWatcher implements TextWatcher {

	final WalkieTalkie walkieTalkie;

	UserNameTextWatcher(WalkieTalkie walkieTalkie) {
		this.walkieTalkie = walkieTalkie;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (PlayerService.nMode == PlayerService.MODE_SERVER || walkieTalkie.pttContext == null || walkieTalkie.pttContext.isProfileUserName()) {
			return;
		}

		walkieTalkie.userSaveButton.setEnabled(s.toString().trim().length() > 0);
	}
}
