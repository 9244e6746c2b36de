/*
 * Groups the one layout, four image views and five text views of a single PTT history row as
 * package-visible fields.
 */
package com.calritor.skytransceiver.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Child views of one PTT history row, filled in by newView.
 */
class PttViewHolder {

	LinearLayout itemLayout = null;

	ImageView muteImage = null;
	ImageView timeColorImage = null;
	ImageView playImage = null;
	ImageView readCheckImage = null;

	TextView dateText = null;
	TextView playTimeText = null;
	TextView nameText = null;
	TextView channelText = null;
	TextView locationText = null;

	/**
	 * The constructor ignores both arguments, so all ten fields start as null.
	 */
	PttViewHolder(PttCursorAdapter adapter, View view) {
	}
}
