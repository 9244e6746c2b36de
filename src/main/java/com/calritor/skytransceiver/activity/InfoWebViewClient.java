/*
 * Ties the progress dialog of ServiceAgreementInfo to WebView page loading. The dialog is shown
 * when a page starts and hidden when it finishes or fails.
 */
package com.calritor.skytransceiver.activity;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class InfoWebViewClient extends WebViewClient {
	final ServiceAgreementInfo infoActivity;

	InfoWebViewClient(ServiceAgreementInfo infoActivity) {
		this.infoActivity = infoActivity;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		infoActivity.hideProgress();
		super.onPageFinished(view, url);
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		infoActivity.showProgress();
		super.onPageStarted(view, url, favicon);
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Hiding here as well as in onPageFinished means a failed load also clears the spinner.
		// hideProgress checks for null, so a second call does nothing.
		infoActivity.hideProgress();
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
}
