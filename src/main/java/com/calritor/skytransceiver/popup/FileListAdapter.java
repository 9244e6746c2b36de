/*
 * Lists file entries in a CommonPopup, where each item is a String array holding the path at index
 * 0 and the display name at index 1. Rows show the name and give their position to
 * FileItemClickListener, which returns the entry to the caller.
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

class FileListAdapter extends BaseAdapter {

	ArrayList items = null;
	private LayoutInflater inflater;
	final CommonPopup popup;

	public FileListAdapter(CommonPopup commonPopup, Context context,
			ArrayList items) {
		popup = commonPopup;
		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public String getPath(int pos) {
		// Throws ClassCastException if an item is not a String array, and
		// ArrayIndexOutOfBoundsException in getName if the array holds fewer than two elements.
		return ((String[]) items.get(pos))[0];
	}

	public String getName(int pos) {
		return ((String[]) items.get(pos))[1];
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		// getItem yields the path, not the array or the display name.
		return getPath(pos);
	}

	@Override
	public long getItemId(int id) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View child = convertView;
		if (child == null) {
			child = inflater.inflate(R.layout.item_path, parent,
					false);
		}

		TextView text = (TextView) child.findViewById(R.id.tv_path);
		text.setText(getName(pos));
		// Rebound on every call so a recycled row reports its current position.
		child.setOnClickListener(new FileItemClickListener(this, pos));
		return child;
	}
}
