package com.calritor.skytransceiver.activity;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calritor.skytransceiver.popup.TutorialServerInfoPopup;

class TutorialPopupRunnable implements Runnable
{
	final WalkieTalkie activity;

	TutorialPopupRunnable( WalkieTalkie activity )
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		// Removes the previous popup first, so only one tutorial popup is ever attached.
		if( activity.serverInfoPopup != null )
		{
			activity.popupContainer.removeView( activity.serverInfoPopup );
		}
		activity.serverInfoPopup = new TutorialServerInfoPopup( activity );
		activity.popupContainer.addView( activity.serverInfoPopup );

		// Positions the popup so its bottom edge meets the top of channelInfoPanel. For example, a
		// screen y of 600 and a measured height of 200 give a top margin of 400.
		ViewGroup.MarginLayoutParams mParams = new ViewGroup.MarginLayoutParams( (ViewGroup.LayoutParams) activity.serverInfoPopup.getLayoutParams() );
		int[] location = new int[2];
		activity.channelInfoPanel.getLocationOnScreen( location );
		// location[1] is the vertical screen coordinate, even though the variable is named px.
		int px = location[1];
		int py = 0;

		// popup을 기준 view 바로 위에 배치
		mParams.setMargins( 0, px - activity.serverInfoPopup.getMeasuredHeight(), 0, py );

		FrameLayout.LayoutParams rlParams = new FrameLayout.LayoutParams( mParams );
		rlParams.gravity = Gravity.TOP;
		activity.serverInfoPopup.setLayoutParams( rlParams );

		activity.serverInfoPopup.setOnCloseClickListener( new TutorialPopupCloseListener( this ) );
	}
}
