package com.calritor.skytransceiver.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Login is enabled only while both the id and the password fields hold text.
 */
class LoginIdTextWatcher implements TextWatcher {

	final login loginActivity;

	LoginIdTextWatcher(login loginActivity) {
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
		loginActivity.loginButton.setEnabled(s.length() > 0 && loginActivity.passwordEdit.getText().length() > 0);
	}
}
