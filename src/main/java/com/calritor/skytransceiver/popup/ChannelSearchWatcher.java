/*
 * Keeps the channel search button's enabled state and text colour in step with the search field,
 * rechecking on each text change through the CommonPopup it holds.
 */
package com.calritor.skytransceiver.popup;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Enables the channel search button while the search field holds text.
 */
class ChannelSearchWatcher implements TextWatcher {

    final CommonPopup popup;

    ChannelSearchWatcher(CommonPopup popup) {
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
        // Only the new length counts, so any edit that empties the field greys the button.
        if (s.length() == 0) {
            popup.btnChannelSearch.setEnabled(false);
            popup.btnChannelSearch.setTextColor(Color.GRAY);
        } else {
            popup.btnChannelSearch.setEnabled(true);
            popup.btnChannelSearch.setTextColor(Color.BLACK);
        }
    }
}
