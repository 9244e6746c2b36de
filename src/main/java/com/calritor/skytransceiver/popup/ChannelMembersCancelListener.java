/*
 * Cancelling the members dialog runs no extra work here; the dialog is simply dismissed.
 */
package com.calritor.skytransceiver.popup;

import android.content.DialogInterface;

class ChannelMembersCancelListener implements android.content.DialogInterface.OnCancelListener {

	final ChannelMembersPopup popup;

	ChannelMembersCancelListener(ChannelMembersPopup channelmemberspopup) {
		popup = channelmemberspopup;
	}

	@Override
	public void onCancel(DialogInterface dialoginterface) {}
}
