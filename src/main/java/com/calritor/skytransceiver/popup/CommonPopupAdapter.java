/*
 * Shows a list of strings as rows in a CommonPopup and turns a tap on row n into a result of n for
 * the popup's caller. Every item must be a String, or getItemText throws ClassCastException.
 */
package com.calritor.skytransceiver.popup;

import com.calritor.skytransceiver.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class CommonPopupAdapter extends BaseAdapter {

	ArrayList items = null;
	private LayoutInflater inflater;
	final CommonPopup popup;

	public CommonPopupAdapter(CommonPopup commonPopup, Context context,
			ArrayList items) {
		popup = commonPopup;
		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public String getItemText(int pos) {
		return (String) items.get(pos);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return getItemText(pos);
	}

	@Override
	public long getItemId(int id) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View child = convertView;
		// Inflates a row layout only when no recycled row is supplied.
		if (child == null) {
			child = inflater.inflate(R.layout.item_language, parent, false);
		}

		TextView btn = (TextView) child.findViewById(R.id.tv_language);
		btn.setText(getItemText(pos));
		// A new listener is attached on every call because a recycled row may now stand for a
		// different position.
		child.setOnClickListener(new CommonPopupItemClickListener(this, pos));
		return child;
	}
}
