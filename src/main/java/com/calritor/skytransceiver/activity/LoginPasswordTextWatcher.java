package com.calritor.skytransceiver.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Login is enabled only while both the password and the id fields hold text. An edited password
 * drops the hash made from the one before, so the next login hashes what the field holds.
 */
class LoginPasswordTextWatcher implements TextWatcher {

	final login loginActivity;

	LoginPasswordTextWatcher(login loginActivity) {
		this.loginActivity = loginActivity;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		loginActivity.encryptedPassword = "";
		loginActivity.loginButton.setEnabled(s.length() > 0 && loginActivity.idEdit.getText().length() > 0);
	}
}
