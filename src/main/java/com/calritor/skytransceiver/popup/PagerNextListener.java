/*
 * Moves the shared static pager one page forward from the page this button belongs to, and
 * disables the button when that page is the last one.
 */
package com.calritor.skytransceiver.popup;

import android.view.View;

class PagerNextListener implements View.OnClickListener {

	final HistoryPagerAdapter adapter;
	private final int position;

	PagerNextListener(HistoryPagerAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		// With 3 pages and position 2, 3 < 3 fails and the button disables itself instead of
		// moving.
		if (position + 1 < adapter.getCount()) {
			CommonPopup.pager.setCurrentItem(position + 1);
			v.setEnabled(true);
		} else {
			v.setEnabled(false);
		}
	}
}
