/*
 * Clicking the locker location opens the map activity, using the locker's name as the title and
 * its location as the URL; a null or empty location makes the click do nothing.
 */
package com.calritor.skytransceiver.activity;

import android.view.View;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.client.wtConst;

class LockerLocationClickListener implements View.OnClickListener
{
	final WalkieTalkie activity;

	LockerLocationClickListener( WalkieTalkie activity )
	{
		this.activity = activity;
	}

	@Override
	public void onClick( View v )
	{
		String title;
		String url;
		Logger.debug( wtConst.TAGS, "initListener text_location" );
		url = activity.pttContext.getLockerLocation();

		if( url == null || url.length() <= 0 )
		{
			return;
		}

		title = activity.pttContext.getLockerName();
		activity.showGoogleMapActivity( title, url );
	}

}
