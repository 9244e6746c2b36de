/*
 * Shows either the terms of use or the privacy page in a WebView, chosen by the INFO_TYPE extra,
 * with a spinner dialog covering each page load. The page address is built from the device
 * locale's language code, falling back to "en" when PlayerService does not support that language.
 * InfoWebViewClient drives showProgress and hideProgress from load events, and
 * ProgressCancelListener dismisses the dialog when the user cancels it.
 */
package com.calritor.skytransceiver.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.service.PlayerService;

import java.util.Locale;

public class ServiceAgreementInfo extends RootActivity implements View.OnClickListener{
	/**
	 * Extra key and its two accepted values. Any other or missing value leaves the title unset and
	 * loads an empty URL string.
	 */
	public static final String INFO_TYPE = "INFO_TYPE";
	public static final String INFO_TYPE_TERMOFUSE = "termofuse";
	public static final String INFO_TYPE_PRIVACY = "privacy";
	
	private TextView titleView;
	private WebView webView;
	private Button closeButton;
	
	/**
	 * Package-private so ProgressCancelListener can reach it; hideProgress resets it to null.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * The null check turns repeated calls into no-ops, which matters because the page-finished,
	 * error and destroy paths all call this.
	 */
	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
		
	@Override
	public void onClick(View v) {
		switch(v.getId()) {			
			case R.id.btnCancel:{
				finish();
				break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(getClass().getSimpleName(), "onCreate");
		
		setContentView(R.layout.service_agreement_info);
		
		Intent intent = getIntent();
		String infoType = intent.getStringExtra(INFO_TYPE);
		
		titleView = (TextView)findViewById(R.id.info_title);
		closeButton = (Button)findViewById(R.id.btnCancel);
		webView = (WebView)findViewById(R.id.webViewInfo);
		closeButton.setOnClickListener(this);
		webView.setWebViewClient(new InfoWebViewClient(this));		
		
    	// getLanguage returns a lowercase ISO 639 code such as "fr". An unsupported code becomes
    	// "en", so a device set to an unsupported language loads the "_en" page.
    	String displayLanguage = Locale.getDefault().getLanguage();
    	
    	if (!PlayerService.isSupportedLanguage(displayLanguage)) {
    		displayLanguage = "en";
    	}

    	String selectJSPage = "";
    	
		// The constant is written first so a missing extra (null) just fails the comparison
		// instead of throwing.
		if (INFO_TYPE_TERMOFUSE.equals(infoType)) {
			titleView.setText(getString(R.string.terms_of_use));
			selectJSPage = "http://www.terms-host.example/termofuse_"+displayLanguage+".html";			
		} else if(INFO_TYPE_PRIVACY.equals(infoType)) {
			titleView.setText(getString(R.string.privacy));
			selectJSPage = "http://www.terms-host.example/privacy_"+displayLanguage+".html";
		}
		
		WebSettings settings = webView.getSettings();
		// LOAD_NO_CACHE makes every load go to the network, so changes to the page show at once.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webView.loadUrl(selectJSPage);
	}
	
	@Override
	protected void onDestroy() {
		if (Logger.isInfoEnabled()) Logger.info(getClass().getSimpleName(), "onDestroy");
		
		// Dismisses any showing dialog before the activity goes away, so the dialog is not left
		// attached to a destroyed window.
		hideProgress();
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		if (Logger.isInfoEnabled()) Logger.info(getClass().getSimpleName(), "onResume");
		
		super.onResume();
	}
	
	public void showProgress() {
		// Hiding first means a second page start replaces the dialog instead of stacking another
		// one.
		hideProgress();
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Loading...");
		// Back cancels the dialog, which triggers ProgressCancelListener, but touches outside the
		// dialog do not.
		progressDialog.setCancelable(true);	
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new ProgressCancelListener(this));
		progressDialog.show();
	}
}
