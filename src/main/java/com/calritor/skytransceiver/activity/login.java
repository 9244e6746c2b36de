/*
 * Login screen that never contacts a server itself: it gathers an ID, a hashed password and
 * settings and hands them back to its caller through setResult and finish. onCreate first loads
 * the remembered ID, saved password hash and check states from the "WalkieTalkie_DATA"
 * preferences, then fills the widgets and attaches the check box listeners, which write the
 * saveId, savePassword and autoLogin flags. The login button, or auto-login straight from
 * onCreate, returns a Bundle under wtConst.RESULT with REQUEST_LOGIN_BUTTON true. Back and the
 * select-mode link return it false. The server IP can be changed through a CommonPopup whose
 * result arrives in onActivityResult.
 */
package com.calritor.skytransceiver.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTHttpClient;
import com.calritor.skytransceiver.core.PTTStaticFunction;
import com.calritor.skytransceiver.popup.CommonPopup;
import com.calritor.skytransceiver.popup.OneButtonAlertPopup;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.FileLogger;

public class login extends RootActivity implements View.OnClickListener {

	String userId;
	String userIp;
	String userDomain;
	String gwPort;

	EditText idEdit;
	EditText passwordEdit;

	/**
	 * An empty value means no hash yet; both login paths hash the typed text only then, so a hash
	 * preloaded by loadTmpInfo or onCreate is sent unchanged.
	 */
	String encryptedPassword = "";
	/**
	 * Holds the value stored under LOAD_LOGIN_RAW_PASSWORD, which the login button writes as the
	 * hash, not the typed text.
	 */
	String savedPassword = "";

	TextView selectModeView;
	
	CheckBox saveIdCheck;
	CheckBox autoLoginCheck;
	CheckBox savePwCheck;

	boolean saveId;
	boolean autoLogin;
	/**
	 * Returned as EXIT_TYPE on back press; true unless the caller's bundle sets it otherwise.
	 */
	boolean exitType;
	/**
	 * Snapshot of PlayerService.requestIsAutoLogin taken when the screen loads, so later changes
	 * to the static do not affect this screen's setup.
	 */
	boolean autoLoginRequested;
	boolean savePassword;

	String selectModeLabel;

	Bundle intentExtras = null;

	Button loginButton;
	Button popupButton;

	/**
	 * Must run before the widgets are filled, as it supplies the values onCreate puts into them.
	 * The port comes from a constant, not from preferences. saveId defaults to true when the key
	 * is missing, while the other flags default to false.
	 */
	private void loadTmpInfo() {
		Logger.debug(this.getClass().getSimpleName(), "loadTmpInfo");

		SharedPreferences prefs = getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
		userId = prefs.getString("tmp_userId", "");
		userIp = prefs.getString("tmp_userIP", "");
		gwPort = String.valueOf(wtConst.GW_HTTP_PORT);
		saveId = prefs.getBoolean("tmp_LOAD_LOGIN_SAVE_CHECK", true);

		savePassword = prefs.getBoolean("tmp_LOAD_LOGIN_PW_SAVE_CHECK", false);
		// The saved hash is read only when saving was enabled, so a leftover value is not
		// prefilled after the box was turned off.
		if (savePassword) {
			savedPassword = prefs.getString("LOAD_LOGIN_RAW_PASSWORD", "");
		}

		autoLogin = prefs.getBoolean("tmp_LOAD_LOGIN_AUTO_CHECK", false);
		// With auto-login, the stored hash is preloaded so buildResult can send it without
		// anything typed.
		if (autoLogin) {
			encryptedPassword = prefs.getString("tmp_userPasswd", "");
		}

		autoLoginRequested = PlayerService.requestIsAutoLogin;

		Logger.debug(this.getClass().getSimpleName(), "ID : " + userId + ", IP : " + userIp + ", PORT : " + gwPort + ", ckID : " + saveId + ", ckAutoLogin : " + autoLogin);
	}

	/**
	 * Builds the same result bundle as the login button for the auto-login path in onCreate.
	 * Unlike the button, it neither writes LOAD_LOGIN_RAW_PASSWORD nor checks for an empty domain
	 * and IP.
	 */
	private void buildResult() {
		userId = idEdit.getEditableText().toString();

		String password = passwordEdit.getEditableText().toString();
		if (encryptedPassword.equals("")) {
			encryptedPassword = PTTStaticFunction.getEncryptPassword(password);
		}

		userDomain = PTTHttpClient.getIdDomain(userId);
		userId = userId.replace("\r", "").replace("\n", "");
		userId = userId.trim();

		Bundle bundle = new Bundle();
		Intent intent = new Intent();

		bundle.putString("POPUP_USERID", userId);
		bundle.putString("POPUP_USERPASSWD", encryptedPassword);
		bundle.putString("POPUP_USERIP", userIp);
		bundle.putString("POPUP_USERDOMAIN", userDomain);
		bundle.putString("AirPTTGWPort", gwPort);

		bundle.putBoolean("POPUP_SAVEID", saveIdCheck.isChecked());
		bundle.putBoolean("POPUP_SAVEPW", savePwCheck.isChecked());
		bundle.putBoolean("POPUP_AUTOLOGIN", autoLoginCheck.isChecked());
		bundle.putBoolean("REQUEST_LOGIN_BUTTON", true);

		intent.putExtra(wtConst.RESULT, bundle);

		Logger.debug(this.getClass().getSimpleName(), "ID : " + userId + ", IP : " + userIp + ", userDomain : " + userDomain);
		Logger.debug(this.getClass().getSimpleName(), "userPort : " + gwPort + ", ck_save_id : " + saveIdCheck.isChecked() + ", ck_auto_login : " + autoLoginCheck.isChecked());

		// The result must be set before finish so the caller's onActivityResult receives this
		// bundle.
		setResult(RESULT_OK, intent);
		finish();
	}

	final void refreshState() {
	}

	void addTextWatchers() {
		idEdit.addTextChangedListener(new LoginIdTextWatcher(this));
		passwordEdit.addTextChangedListener(new LoginPasswordTextWatcher(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug(this.getClass().getSimpleName(), "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);

		// Request code 2 is the duplicated-login alert started in onCreate
		if (2 == requestCode) {
			PlayerService.saveDuplicatedChannelLoginTime(this, 0L);
		} else if (resultCode == RESULT_OK) {
			// Any other OK result comes from the CommonPopup started with request code 1 and
			// carries the chosen server IP.
			Bundle bundle = data.getBundleExtra(wtConst.RESULT);

			userIp = bundle.getString("POPUP_USERIP");
			refreshState();
		}
	}

	@Override
	public void onBackPressed() {
		if (Logger.isInfoEnabled()) {
			Logger.info(this.getClass().getSimpleName(), "onBackPressed b_exit_type=" + exitType);
		}

		// REQUEST_LOGIN_BUTTON false tells the caller no login was asked for; EXIT_TYPE passes on
		// what the caller supplied.
		Bundle bundle = new Bundle();
		Intent intent = new Intent();

		bundle.putBoolean("EXIT_TYPE", exitType);
		bundle.putBoolean("REQUEST_LOGIN_BUTTON", false);

		intent.putExtra(wtConst.RESULT, bundle);

		setResult(RESULT_OK, intent);
		refreshState();
		finish();
	}

	@Override
	public void onClick(View view) {
		Bundle bundle;
		Intent intent;

		switch (view.getId()) {
		case R.id.loginButton:
			// Same steps as buildResult, plus storing or clearing the saved hash and rejecting an
			// ID with no domain when no server IP is set.
			userId = idEdit.getEditableText().toString();

			String password = passwordEdit.getEditableText().toString();

			if (encryptedPassword.equals("")) {
				encryptedPassword = PTTStaticFunction.getEncryptPassword(password);
			}

			// The saved password is the hash the login sends, never the typed text.
			if (savePassword) {
				SharedPreferences prefs = getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("LOAD_LOGIN_RAW_PASSWORD", encryptedPassword);
				edit.commit();
			} else {
				// With saving off, the stored value is blanked so the next start has nothing to
				// prefill even if the flag is later turned back on.
				SharedPreferences prefs = getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("LOAD_LOGIN_RAW_PASSWORD", "");
				edit.commit();
			}

			userDomain = PTTHttpClient.getIdDomain(userId);
			// An ID with no derivable domain is accepted only when a server IP was chosen;
			// otherwise a toast is shown and the screen stays open with no result set.
			if (userDomain.compareTo("") == 0 && userIp.compareTo("") == 0) {
				Toast toast = Toast.makeText(login.this, getString(R.string.IDS_NO_USE_ID_INFO), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
			// The domain was derived above from the untrimmed text; only the ID sent back is
			// stripped of CR, LF and surrounding spaces.
			userId = userId.replace("\r", "").replace("\n", "");
			userId = userId.trim();

			bundle = new Bundle();
			intent = new Intent();

			bundle.putString("POPUP_USERID", userId);
			bundle.putString("POPUP_USERPASSWD", encryptedPassword);
			bundle.putString("POPUP_USERIP", userIp);
			bundle.putString("POPUP_USERDOMAIN", userDomain);
			bundle.putString("AirPTTGWPort", gwPort);

			bundle.putBoolean("POPUP_SAVEID", saveIdCheck.isChecked());
			bundle.putBoolean("POPUP_SAVEPW", savePwCheck.isChecked());
			bundle.putBoolean("POPUP_AUTOLOGIN", autoLoginCheck.isChecked());
			bundle.putBoolean("REQUEST_LOGIN_BUTTON", true);

			intent.putExtra(wtConst.RESULT, bundle);

			setResult(RESULT_OK, intent);
			finish();
			break;

		// Opens the popup of type 16 with the current IP under request code 1; the new IP comes
		// back through onActivityResult.
		case R.id.popupButton:
			bundle = new Bundle();

			bundle.putString("POPUP_USERIP", userIp);
			bundle.putInt(wtConst.POPUP_TYPE, 16);
			WalkieTalkie.startActivityForResult(this, CommonPopup.class, bundle, 1);

			break;

		// Unlike back, this always returns EXIT_TYPE false, letting the caller tell a mode switch
		// from leaving the screen.
		case R.id.selectMode:
			Logger.debug(this.getClass().getSimpleName(), "login Activity selectMode String click");
			Bundle tbundle = new Bundle();
			Intent tintent = new Intent();

			tbundle.putBoolean("EXIT_TYPE", false);
			tbundle.putBoolean("REQUEST_LOGIN_BUTTON", false);

			tintent.putExtra(wtConst.RESULT, tbundle);

			setResult(RESULT_OK, tintent);
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Logger.isInfoEnabled()) {
			Logger.info(this.getClass().getSimpleName(), "onCreate");
		}

		FileLogger.write("login", "onCreate", "begin");

		// May be null when the caller passes no bundle, which the exitType default below covers.
		intentExtras = getIntent().getBundleExtra(wtConst.BUNDLE);

		loadTmpInfo();

		if (intentExtras != null) {
			exitType = intentExtras.getBoolean("EXIT_TYPE", true);
		} else {
			exitType = true;
		}

		setContentView(R.layout.login_activity);

		SharedPreferences prefs = getSharedPreferences("WalkieTalkie_DATA", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();

		// Records the service's current mode in preferences each time the screen is created.
		edit.putInt("APPLICATION_MODE", com.calritor.skytransceiver.service.PlayerService.nMode);
		edit.commit();

		selectModeLabel = getResources().getString(R.string.IDS_POPUP_LOGIN_SELECT_MODE);
		selectModeView = (TextView) findViewById(R.id.selectMode);
		SpannableString spanString = new SpannableString(selectModeLabel);
		spanString.setSpan(new UnderlineSpan(), 0, selectModeLabel.length(), 0);
		// The label is shown as a plain arrow followed by the underlined select-mode text.
		selectModeView.setText("▶");
		selectModeView.append(spanString);
		selectModeView.setOnClickListener(this);

		loginButton = (Button) findViewById(R.id.loginButton);
		popupButton = (Button) findViewById(R.id.popupButton);

		idEdit = (EditText) findViewById(R.id.user_id);
		idEdit.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		passwordEdit = (EditText) findViewById(R.id.user_password);
		passwordEdit.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		saveIdCheck = (CheckBox) findViewById(R.id.ck_save_id);
		autoLoginCheck = (CheckBox) findViewById(R.id.ck_auto_login);
		savePwCheck = (CheckBox) findViewById(R.id.ck_save_pw);

		loginButton.setOnClickListener(this);
		popupButton.setOnClickListener(this);

		idEdit.setText(userId);
		saveIdCheck.setChecked(saveId);
		savePwCheck.setChecked(savePassword);
		// The button stays disabled while either field is empty; the text watchers added next
		// handle later changes.
		if (idEdit.getText().toString().length() == 0 || passwordEdit.getText().toString().length() == 0) {
			loginButton.setEnabled(false);
		}

		// Watchers added here see only later edits, including the saved password set further down,
		// but not the ID filled in above.
		addTextWatchers();

		// A pending auto-login request locks the save-ID box, locks save-password only if it is
		// already on, and checks auto-login.
		if (autoLoginRequested) {
			saveIdCheck.setEnabled(false);

			if (savePassword) {
				savePwCheck.setEnabled(false);
			}

			autoLoginCheck.setChecked(autoLoginRequested);
		} else {
			autoLoginCheck.setChecked(autoLogin);

			if (autoLogin == true) {
				saveIdCheck.setEnabled(false);
			}
		}

		// Listeners are attached only after the initial check states are set, so setting up the
		// boxes does not trigger them.
		saveIdCheck.setOnCheckedChangeListener(new LoginSaveIdListener(this));

		savePwCheck.setOnCheckedChangeListener(new LoginSavePwListener(this));

		autoLoginCheck.setOnCheckedChangeListener(new LoginAutoLoginListener(this));

		// With a remembered ID, focus goes straight to the password field.
		if (userId.length() != 0) {
			passwordEdit.requestFocus();
		}

		if (savePassword) {
			// The field stands in for the saved hash, which the login sends until it is edited.
			passwordEdit.setText(savedPassword);
			encryptedPassword = savedPassword;
		}

		// Auto-login returns a result right away without user input; onCreate still runs on after
		// finish, so the alert below may still be started.
		if (autoLogin) {
			buildResult();
		}

		// A positive stored time opens a one-button alert under request code 2; onActivityResult
		// then resets the time to 0 so the alert is not shown again.
		long loginTime = PlayerService.loadDuplicatedChannelLoginTime(this, 0L);
		if (0 < loginTime) {
			StringBuffer sb = new StringBuffer();
			sb.append(getString(R.string.IDS_WRONG_GW));

			Intent alertIntent = new Intent(this, OneButtonAlertPopup.class);
			alertIntent.putExtra("message", sb.toString());
			startActivityForResult(alertIntent, 2);
		}

		FileLogger.write("login", "onCreate", "end");
	}

	@Override
	protected void onDestroy() {
		if (Logger.isInfoEnabled()) {
			Logger.info(this.getClass().getSimpleName(), "onDestroy");
		}

		// The super call is bracketed by file log entries, as in onCreate and onResume.
		FileLogger.write("login", "onDestroy", "begin");
		super.onDestroy();
		FileLogger.write("login", "onDestroy", "end");
	}

	@Override
	protected void onResume() {
		if (Logger.isInfoEnabled()) {
			Logger.info(this.getClass().getSimpleName(), "onResume");
		}

		FileLogger.write("login", "onResume", "begin");
		super.onResume();
		FileLogger.write("login", "onResume", "end");
	}

}
