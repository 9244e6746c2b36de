/*
 * Ties the CommonPopup's OK button to the address field's length on each text change; the before
 * and after callbacks do nothing.
 */
package com.calritor.skytransceiver.popup;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Direct address input: enables OK while the address field holds text.
 */
class DirectInputWatcher implements TextWatcher {

    final CommonPopup popup;

    DirectInputWatcher(CommonPopup popup) {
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
        // An empty field disables OK, so no empty address can be confirmed.
        popup.btnOk.setEnabled(s.length() > 0);
    }
}
