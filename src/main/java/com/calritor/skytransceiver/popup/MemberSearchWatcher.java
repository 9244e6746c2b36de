/*
 * Drives the ChannelMembersPopup's search button from the member search field, recomputing its
 * enabled state on every text change.
 */
package com.calritor.skytransceiver.popup;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Member search: enables the search button while the search field holds text.
 */
class MemberSearchWatcher implements TextWatcher {

    final ChannelMembersPopup popup;

    MemberSearchWatcher(ChannelMembersPopup popup) {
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
        // Unlike the channel search watcher, this one leaves the text colour unchanged; only the
        // enabled flag follows the length.
        popup.searchButton.setEnabled(s.length() > 0);
    }
}
