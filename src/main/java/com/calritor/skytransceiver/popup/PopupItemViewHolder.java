/*
 * Caches the child views of one CommonPopup row. Each accessor looks its view up by id on the
 * first call and keeps it, so later calls skip findViewById. A view the layout lacks stays null
 * and is searched for again on every call. Fields are filled only through the accessors, so
 * reading one directly before its accessor has run gives null.
 */
package com.calritor.skytransceiver.popup;

import com.calritor.skytransceiver.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class PopupItemViewHolder {

	private View rootView = null;
	TextView nameText = null;
	TextView valueText = null;
	ImageView iconView = null;
	private ImageView statusIcon = null;
	ImageView leftIcon = null;
	ImageView rightIcon = null;
	ImageView actionIcon = null;
	TextView label = null;
	TextView subLabel = null;
	final CommonPopup popup;

	public PopupItemViewHolder(CommonPopup commonPopup, View view) {
		// The inflated row whose descendants every accessor searches; all lookups are scoped to
		// it.
		rootView = view;
		popup = commonPopup;
	}

	public TextView label() {
		if (label == null) {
			label = (TextView) rootView.findViewById(R.id.tv_server_title);
		}

		return label;
	}

	public TextView subLabel() {
		if (subLabel == null) {
			subLabel = (TextView) rootView.findViewById(R.id.tv_channel_title);
		}

		return subLabel;
	}

	public TextView nameText() {
		if (nameText == null) {
			nameText = (TextView) rootView
					.findViewById(R.id.tv_name);
		}

		return nameText;
	}

	public TextView valueText() {
		if (valueText == null) {
			valueText = (TextView) rootView
					.findViewById(R.id.tv_value);
		}

		return valueText;
	}

	/**
	 * Looks up iv_lock, whatever the method name suggests.
	 */
	public ImageView iconView() {
		if (iconView == null) {
			iconView = (ImageView) rootView
					.findViewById(R.id.iv_lock);
		}

		return iconView;
	}

	public ImageView statusIcon() {
		if (statusIcon == null) {
			statusIcon = (ImageView) rootView.findViewById(R.id.iv_status);
		}

		return statusIcon;
	}

	public ImageView leftIcon() {
		if (leftIcon == null) {
			leftIcon = (ImageView) rootView
					.findViewById(R.id.iv_left);
		}

		return leftIcon;
	}

	public ImageView rightIcon() {
		if (rightIcon == null) {
			rightIcon = (ImageView) rootView
					.findViewById(R.id.iv_right);
		}

		return rightIcon;
	}

	public ImageView actionIcon() {
		if (actionIcon == null) {
			actionIcon = (ImageView) rootView
					.findViewById(R.id.iv_action);
		}

		return actionIcon;
	}
}
