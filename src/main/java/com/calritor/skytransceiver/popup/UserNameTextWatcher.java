package com.calritor.skytransceiver.popup;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text entry popup: marks the input changed and enables OK while it holds text.
 */
class UserNameTextWatcher implements TextWatcher {

    final TwoButtonEditPopup popup;

    UserNameTextWatcher(TwoButtonEditPopup popup) {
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
        popup.hasChanged = true;
        // An empty entry cannot be confirmed.
        popup.confirmButton.setEnabled(s.length() > 0);
    }
}
