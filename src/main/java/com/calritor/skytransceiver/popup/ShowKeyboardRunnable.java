/*
 * Asks the input method manager to show the soft keyboard for the popup's edit field, passing no
 * flags; as a Runnable it can be posted to run later.
 */
package com.calritor.skytransceiver.popup;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardRunnable implements Runnable {

	final TwoButtonEditPopup popup;

	ShowKeyboardRunnable(TwoButtonEditPopup twoButtonEditPopup) {
		popup = twoButtonEditPopup;
	}

	@Override
	public void run() {
		((InputMethodManager) popup.getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(popup.editText, 0);
	}
}
