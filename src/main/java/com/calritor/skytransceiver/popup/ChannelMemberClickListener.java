/*
 * Handles a tap on a channel member row. A one-to-one group call is started only when the tapped
 * member is someone else and has userStatus 1, no group channel is connected, the lock status is
 * neither 0x6a7 nor 0x6a5, and no earlier tap is still awaiting confirmation. The call is
 * confirmed through ConfirmPopup, whose result returns to the popup under request code 1. Tapping
 * such a member while a group channel is already connected instead shows a failure naming the
 * current peer.
 */
package com.calritor.skytransceiver.popup;

import com.calritor.skytransceiver.R;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.member.MemberInfo;
import com.calritor.skytransceiver.util.FileLogger;

class ChannelMemberClickListener implements AdapterView.OnItemClickListener {

	final ChannelMembersPopup popup;

	ChannelMemberClickListener(ChannelMembersPopup channelmemberspopup) {
		popup = channelmemberspopup;
	}

	@Override
	public void onItemClick(AdapterView adapterview, View view, int pos, long id) {
		int lockStatus = popup.pttContext2.getCurrentLockStatus();
		MemberInfo memberInfo = (MemberInfo) popup.memberAdapter.getItem(pos);
		if (memberInfo != null
				&& !memberInfo.userId.equals(popup.pttContext2.getServerInfo().userId)
				&& memberInfo.userStatus == 1
				&& !popup.pttContext2.getGroupChannel().isGroupChannelConnected()
				&& lockStatus != 0x6a7 && lockStatus != 0x6a5
				&& !popup.groupCallPending) {
			// Set before the confirmation is launched, so a second tap cannot open another one;
			// this listener never clears it.
			popup.groupCallPending = true;
			FileLogger.write("CREATE_GROUP_CHANNEL", "click user");
			popup.setGroupInfo(memberInfo.userId, memberInfo.userName);
			Intent popupIntent = new Intent(popup, ConfirmPopup.class);
			Bundle bundle = new Bundle();
			bundle.putString("message",
					popup.getString(R.string.group_call_confirm, memberInfo.userName));
			popupIntent.putExtra(wtConst.BUNDLE, bundle);
			popup.startActivityForResult(popupIntent, 1);
		} else if (memberInfo != null
				&& !memberInfo.userId.equals(popup.pttContext2.getServerInfo().userId)
				&& memberInfo.userStatus == 1
				&& popup.pttContext2.getGroupChannel().isGroupChannelConnected()) {
			FileLogger.write("CREATE_GROUP_CHANNEL", "click user already connect");
			popup.popupGroupConnectFail(popup.getString(
					R.string.alert_group_connect_fail,
					popup.pttContext2.getGroupChannel().getGroupChannelUserName()));
		}
	}
}
