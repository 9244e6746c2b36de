/*
 * Receives dialog cancellation for WalkieTalkie; cancelling runs no code here, so it has no side
 * effects in the app.
 */
package com.calritor.skytransceiver.activity;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener
{
	private final WalkieTalkie activity;

	DialogCancelListener( WalkieTalkie activity )
	{
		this.activity = activity;
	}

	@Override
	public void onCancel( DialogInterface dialog )
	{
	}
}
