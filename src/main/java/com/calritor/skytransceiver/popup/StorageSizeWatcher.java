package com.calritor.skytransceiver.popup;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * More settings: enables the apply button while the maximum storage field holds text.
 */
class StorageSizeWatcher implements TextWatcher {

    final CommonPopup popup;

    StorageSizeWatcher(CommonPopup popup) {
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
        popup.btnStorageApply.setEnabled(s.length() > 0);
    }
}
