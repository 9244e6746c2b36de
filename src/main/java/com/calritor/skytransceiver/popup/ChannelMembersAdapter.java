/*
 * Renders the channel's members as name rows for the members popup and colours each name by state.
 * Names are red for userStatus 2 and white otherwise, and the user's own entry is grey, overriding
 * the status colour.
 */
package com.calritor.skytransceiver.popup;

import com.calritor.skytransceiver.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calritor.skytransceiver.member.MemberInfo;

import java.util.List;

class ChannelMembersAdapter extends BaseAdapter {

	Context context;
	List members;
	private LayoutInflater inflater;
	/**
	 * Allocated once with the list's length at construction and not resized when the list changes.
	 */
	public boolean checked[];
	final ChannelMembersPopup popup;

	public ChannelMembersAdapter(ChannelMembersPopup channelmemberspopup,
			Context context, List list) {
		popup = channelmemberspopup;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		members = list;
		checked = new boolean[getCount()];
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int i) {
		return members.get(i);
	}

	@Override
	public long getItemId(int l) {
		return 0L;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		if (view == null) {
			view = inflater.inflate(R.layout.item_channel_member, viewgroup, false);
		}
		MemberInfo memberinfo = (MemberInfo) getItem(i);
		if (memberinfo != null) {
			TextView textview = (TextView) view.findViewById(R.id.tv_member_name);
			textview.setText(memberinfo.displayName);
			if (memberinfo.userStatus == 2) {
				// As ARGB ints, -65536 is opaque red and -1 is opaque white.
				textview.setTextColor(-65536);
			} else {
				textview.setTextColor(-1);
			}
			// Checked after the status colour, so the current user's row always ends up grey; for
			// example, a self row with userStatus 2 is grey, not red.
			if (popup.pttContext2.getServerInfo().userId
					.equals(memberinfo.userId)) {
				textview.setTextColor(-7829368);
			}
		}
		return view;
	}
}
