/*
 * Close-button listener for the tutorial server info popup; a click calls updateTutorial on the
 * runnable's activity.
 */
package com.calritor.skytransceiver.activity;

import android.view.View;

class TutorialPopupCloseListener implements View.OnClickListener
{
	private final TutorialPopupRunnable runnable;

	TutorialPopupCloseListener( TutorialPopupRunnable runnable )
	{
		this.runnable = runnable;
	}

	@Override
	public void onClick( View v )
	{
		runnable.activity.updateTutorial();
	}

}
