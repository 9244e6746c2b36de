/*
 * Moves the shared static pager back one page from this button's page; at position 0 the button
 * disables itself instead of moving.
 */
package com.calritor.skytransceiver.popup;

import android.view.View;

class PagerPrevListener implements View.OnClickListener {

	final HistoryPagerAdapter adapter;
	private final int position;

	PagerPrevListener(HistoryPagerAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		if (position - 1 >= 0) {
			CommonPopup.pager.setCurrentItem(position - 1);
			v.setEnabled(true);
		} else {
			v.setEnabled(false);
		}
	}
}
