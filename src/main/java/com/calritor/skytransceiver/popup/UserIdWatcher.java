package com.calritor.skytransceiver.popup;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Security login: enables OK once the id and the password are both filled in.
 */
class UserIdWatcher implements TextWatcher {

    final CommonPopup popup;

    UserIdWatcher(CommonPopup popup) {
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
        // OK needs both the id and the password.
        popup.btnOk.setEnabled(popup.etUserId.getText().length() > 0
                && popup.etPassword.getText().length() > 0);
    }
}
