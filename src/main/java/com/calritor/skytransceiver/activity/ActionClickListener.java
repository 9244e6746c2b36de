package com.calritor.skytransceiver.activity;

import android.view.View;

class ActionClickListener implements View.OnClickListener
{
	private final WalkieTalkie activity;

	ActionClickListener( WalkieTalkie activity )
	{
		this.activity = activity;
	}

	@Override
	public void onClick( View v )
	{
		// Any click only runs updateLockInfo, which ends the lock tutorial; the clicked view is not used.
		activity.updateLockInfo();
	}

}
