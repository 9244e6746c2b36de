/*
 * Enables the chat send button only while the input field holds at least one character, and
 * disables it again when the field is emptied.
 */
package com.calritor.skytransceiver.popup;

import android.text.Editable;
import android.text.TextWatcher;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.client.wtConst;

class InputTextWatcher implements TextWatcher {

    final CommonPopup popup;

    InputTextWatcher(CommonPopup popup) {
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
        // The log shows the byte length in the default charset, which can differ from the
        // character length checked below.
        Logger.debug(wtConst.TAGS, "s.length = " + s.toString().getBytes().length + "count = " + count);
        if (s.length() == 0) {
            popup.btnChatSend.setEnabled(false);
        } else {
            popup.btnChatSend.setEnabled(true);
        }
    }
}
