package com.calritor.skytransceiver.popup;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the child views of one row; each accessor looks its view up on first call and reuses it
 * after.
 */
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
		rootView = view;
		popup = commonPopup;
	}

	public TextView label() {
		if (label == null) {
			// Stays null, and is looked up again on the next call, if the row has no such view.
			label = (TextView) rootView.findViewById(2131361837);
		}

		return label;
	}

	public TextView subLabel() {
		if (subLabel == null) {
			subLabel = (TextView) rootView.findViewById(2131361848);
		}

		return subLabel;
	}

	public TextView nameText() {
		if (nameText == null) {
			nameText = (TextView) rootView
					.findViewById(2131361882);
		}

		return nameText;
	}

	public TextView valueText() {
		if (valueText == null) {
			valueText = (TextView) rootView
					.findViewById(2131361880);
		}

		return valueText;
	}

	public ImageView iconView() {
		if (iconView == null) {
			iconView = (ImageView) rootView
					.findViewById(2131361885);
		}

		return iconView;
	}

	public ImageView statusIcon() {
		if (statusIcon == null) {
			statusIcon = (ImageView) rootView.findViewById(2131361993);
		}

		return statusIcon;
	}

	public ImageView leftIcon() {
		if (leftIcon == null) {
			leftIcon = (ImageView) rootView
					.findViewById(2131361887);
		}

		return leftIcon;
	}

	public ImageView rightIcon() {
		if (rightIcon == null) {
			rightIcon = (ImageView) rootView
					.findViewById(2131361889);
		}

		return rightIcon;
	}

	public ImageView actionIcon() {
		if (actionIcon == null) {
			actionIcon = (ImageView) rootView
					.findViewById(2131361888);
		}

		return actionIcon;
	}
}
