/*
 * Turns messages posted to the members popup into UI updates. 13000 calls updateMemberList, 13003
 * and 13004 call refreshMemberList, and 13002 refreshes and hides the progress indicator. 13001
 * hides progress and closes the popup, while 13005 and 134 refresh, hide progress and show a
 * failure popup. Every message is logged first, and any other code is ignored after logging.
 */
package com.calritor.skytransceiver.popup;

import com.calritor.skytransceiver.R;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;

class ChannelMembersHandler extends Handler {

	final ChannelMembersPopup popup;

	ChannelMembersHandler(ChannelMembersPopup channelmemberspopup) {
		popup = channelmemberspopup;
	}

	@Override
	public void handleMessage(Message message) {
		Logger.debug(
				com.calritor.skytransceiver.popup.ChannelMembersPopup.class
						.getSimpleName(), (new StringBuilder())
						.append("handleMessage msg.what=")
						.append(message.what).append(", msg.arg1=")
						.append(message.arg1).append(", msg.arg2=")
						.append(message.arg2).toString());
		switch (message.what) {
		case 13000:
			popup.updateMemberList();
			return;

		case 13005:
			String s = message.getData().getString("userName");
			String s1;
			// A missing userName becomes an empty string, so the formatted message never shows the
			// word null.
			if (s == null) {
				s1 = "";
			} else {
				s1 = s;
			}
			popup.refreshMemberList();
			popup.hideProgress();
			// Strings are resolved through the popup's static context rather than the instance.
			popup.popupGroupConnectFail(ChannelMembersPopup.context.
                    getString(R.string.group_create_failed, s1));
			return;

		case 13003:
		case 13004:
			popup.refreshMemberList();
			return;

		case 13002:
			popup.refreshMemberList();
			popup.hideProgress();
			return;

		case 13001:
			popup.hideProgress();
			popup.finish();
			return;

		case 134:
			if (message.getData().getString("userName") == null) {
			}
			popup.refreshMemberList();
			popup.hideProgress();
			popup.popupGroupConnectFail(ChannelMembersPopup.context
					.getString(R.string.group_invite_timeout));
			return;
		}
	}
}
