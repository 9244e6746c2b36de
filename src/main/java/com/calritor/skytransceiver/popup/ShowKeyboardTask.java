/*
 * Runnable that asks the input method manager to show the soft keyboard for one EditText, given at
 * construction, through the popup's system service.
 */
package com.calritor.skytransceiver.popup;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.client.wtConst;

class ShowKeyboardTask implements Runnable {

    private final EditText text;
    final CommonPopup popup;

    ShowKeyboardTask(CommonPopup popup, EditText text) {
        this.popup = popup;
        this.text = text;
    }

    @Override
    public void run() {
        Logger.debug(wtConst.TAGS, "showKeyBoard");
        InputMethodManager mInputMethodManager = (InputMethodManager) popup.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks this as a request the user did not explicitly make, so the input
        // method may choose not to show the keyboard.
        mInputMethodManager.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
    }
}
