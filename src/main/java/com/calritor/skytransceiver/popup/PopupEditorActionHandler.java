/*
 * Applies the max-storage input when the keyboard's Done action is pressed.
 */
package com.calritor.skytransceiver.popup;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class PopupEditorActionHandler implements TextView.OnEditorActionListener {

    final CommonPopup popup;

    PopupEditorActionHandler(CommonPopup popup) {
        this.popup = popup;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE)
            popup.applyMaxStorageInput();
        // Returning false leaves the event unconsumed, so the default editor action handling still
        // runs.
        return false;
    }
}
