/*
 * Consent screen with separate checkboxes for terms of use and privacy. Its Agree button is
 * enabled only while both are checked. The underlined links open ServiceAgreementInfo with the
 * matching INFO_TYPE extra and a fade transition. Agree returns RESULT_OK with the boolean extra
 * "isServiceAgreement" set to true. Cancel and Back finish without setting a result, so the caller
 * receives RESULT_CANCELED.
 */
package com.calritor.skytransceiver.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;

public class ServiceAgreement extends RootActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	
	private TextView termsLink;
	private TextView privacyLink;
	private CheckBox checkTerms;
	private CheckBox checkPrivacy;
	private Button agreeButton;
	private Button cancelButton;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Both checkboxes share this handler. The button state is recomputed from both boxes rather
	 * than from isChecked, so checking terms while privacy is unchecked leaves Agree disabled.
	 */
	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		Logger.info(getClass().getSimpleName(), "onCheckedChanged v="+v+", isChecked="+isChecked);		
		switch(v.getId()){
			case R.id.termsCheck:
			case R.id.privacyCheck:{
				if(checkTerms.isChecked() && checkPrivacy.isChecked()){
					agreeButton.setEnabled(true);
				} else {
					agreeButton.setEnabled(false);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		Logger.info(getClass().getSimpleName(), "onClick v="+v.getId());		
		switch(v.getId()){
			case R.id.termsLink:{
				Intent intent = new Intent(this, ServiceAgreementInfo.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing ServiceAgreementInfo in the task
				// instead of stacking another on top of it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra(ServiceAgreementInfo.INFO_TYPE, ServiceAgreementInfo.INFO_TYPE_TERMOFUSE);
				startActivity(intent);
				
				// overridePendingTransition has to follow startActivity for the fade to apply to
				// this transition.
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			}
			case R.id.privacyLink:{
				Intent intent = new Intent(this, ServiceAgreementInfo.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra(ServiceAgreementInfo.INFO_TYPE, ServiceAgreementInfo.INFO_TYPE_PRIVACY);
				
				startActivity(intent);
				
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			}
			case R.id.btnAgree:{
				Intent result = new Intent();
				// The key is a literal string, so a caller reading the result must use exactly
				// "isServiceAgreement".
				result.putExtra("isServiceAgreement", true);
				setResult(Activity.RESULT_OK, result);
				// finish() after setResult delivers the intent to the caller's onActivityResult.
				this.finish();
				break;
			}
			case R.id.btnCancel:{
				this.finish();
				break;
			}
		}
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(getClass().getSimpleName(), "onCreate");
		
		// The views below can be looked up only after setContentView, otherwise findViewById
		// returns null.
		setContentView(R.layout.service_agreement);
		
		termsLink = (TextView)findViewById(R.id.termsLink);
		privacyLink = (TextView)findViewById(R.id.privacyLink);
		checkTerms = (CheckBox)findViewById(R.id.termsCheck);
		checkPrivacy = (CheckBox)findViewById(R.id.privacyCheck);
		agreeButton = (Button)findViewById(R.id.btnAgree);
		cancelButton = (Button)findViewById(R.id.btnCancel);
		
		termsLink.setOnClickListener(this);
		privacyLink.setOnClickListener(this);
		agreeButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// Html.fromHtml wraps the localized label in <u> so the text shows underlined like a link.
		termsLink.setText(Html.fromHtml("<u>"+getString(R.string.terms_of_use)+"</u>"));
		privacyLink.setText(Html.fromHtml("<u>"+getString(R.string.privacy)+"</u>"));		
		checkTerms.setOnCheckedChangeListener(this);
		checkPrivacy.setOnCheckedChangeListener(this);
		
		// Sets the initial button state here, because the listener fires only on later changes and
		// a box may start checked from the layout.
		if(checkTerms.isChecked() && checkPrivacy.isChecked()){
			agreeButton.setEnabled(true);
		} else {
			agreeButton.setEnabled(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (Logger.isInfoEnabled()) Logger.info(getClass().getSimpleName(), "onDestroy");
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		if (Logger.isInfoEnabled()) Logger.info(getClass().getSimpleName(), "onResume");
		
		super.onResume();
	}	
}
