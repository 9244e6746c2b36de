package com.calritor.skytransceiver.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Child views of one chat row: the four bubble layouts and their texts, filled in by newView.
 */
class ChatViewHolder {

	LinearLayout meLayout = null;
	LinearLayout othersLayout = null;
	LinearLayout systemLayout = null;
	LinearLayout sentLayout = null;

	TextView meTimeText = null;
	TextView meNameText = null;
	TextView meMessageText = null;
	TextView othersTimeText = null;
	TextView othersNameText = null;
	TextView othersMessageText = null;
	TextView systemTimeText = null;
	TextView systemMessageText = null;
	TextView sentTimeText = null;
	TextView sentMessageText = null;

	ChatViewHolder(ChatCursorAdapter adapter, View view) {
	}
}
