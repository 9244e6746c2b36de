package com.calritor.skytransceiver.popup;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Security login: enables OK once the id and the password are both filled in.
 */
class PasswordWatcher implements TextWatcher {

    final CommonPopup popup;

    PasswordWatcher(CommonPopup popup) {
        this.popup = popup;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        popup.btnOk.setEnabled(popup.etUserId.getText().length() > 0
                && popup.etPassword.getText().length() > 0);
    }
}
