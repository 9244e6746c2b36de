/*
 * Finishes the owning CommonPopup with RESULT_OK and the tapped row's index under wtConst.RESULT,
 * so the launching screen learns which entry was chosen.
 */
package com.calritor.skytransceiver.popup;

import android.content.Intent;
import android.view.View;

import com.calritor.skytransceiver.client.wtConst;

class CommonPopupItemClickListener implements View.OnClickListener {

	final CommonPopupAdapter adapter;
	private final int position;

	CommonPopupItemClickListener(CommonPopupAdapter adapter, int position) {
		this.adapter = adapter;
		// Fixed when the row is bound; rebinding the row creates a new listener.
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.putExtra(wtConst.RESULT, position);
		adapter.popup.setResult(CommonPopup.RESULT_OK, intent);
		adapter.popup.finish();
	}
}
