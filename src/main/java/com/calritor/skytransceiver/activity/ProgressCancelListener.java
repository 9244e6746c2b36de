/*
 * Cancel callback for the ServiceAgreementInfo progress dialog. When the user cancels, it
 * dismisses the dialog if the activity still holds one.
 */
package com.calritor.skytransceiver.activity;

import android.content.DialogInterface;

class ProgressCancelListener implements DialogInterface.OnCancelListener{
	final ServiceAgreementInfo infoActivity;
	
	ProgressCancelListener(ServiceAgreementInfo infoActivity) {
		this.infoActivity = infoActivity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if (infoActivity.progressDialog != null) {
			infoActivity.progressDialog.dismiss();
		}		
	}
}
