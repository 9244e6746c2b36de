/*
 * Handles a click on a row's location text: when the WalkieTalkie instance exists, it opens the
 * map for the stored name and raw location and sets CommonPopup.pttHistoryInShowMapPopup. When
 * that instance is null, the click does nothing.
 */
package com.calritor.skytransceiver.adapter;

import android.view.View;

import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.popup.CommonPopup;

class MapClickListener implements View.OnClickListener {

	private final String location;
	final PttCursorAdapter adapter;
	private final String name ;
	MapClickListener(PttCursorAdapter adapter, String name, String location) {
		this.adapter=adapter;
		this.name = name;
		this.location = location;
	}

	@Override
	public void onClick(View view) {
		if(WalkieTalkie.instance != null) {
			WalkieTalkie.instance.showGoogleMapActivity(name, location);

			CommonPopup.pttHistoryInShowMapPopup = true;
		}			
	}

}
