package com.calritor.skytransceiver.popup;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Enables the server search button while the search field holds text.
 */
class ServerSearchWatcher implements TextWatcher {

    final CommonPopup popup;

    ServerSearchWatcher(CommonPopup popup) {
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
        // Search is enabled only while the name field holds text; the greyed text marks it off.
        if (s.length() == 0) {
            popup.btnSearch.setEnabled(false);
            popup.btnSearch.setTextColor(Color.GRAY);
        } else {
            popup.btnSearch.setEnabled(true);
            popup.btnSearch.setTextColor(Color.BLACK);
        }
    }
}
