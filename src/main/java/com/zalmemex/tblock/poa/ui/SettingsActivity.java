/*
 * Shows the settings for the play URI and two auth keys. On API 11 and up a SettingsFragment fills
 * this activity's preference fields; below that, onCreate does the same work itself from
 * R.xml.settings. The static helpers read the private "config" preferences file that other screens
 * share, and the instance helpers write to it. Back navigation returns to PlayerUI and closes this
 * screen.
 */
package com.zalmemex.tblock.poa.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import com.zalmemex.tblock.android.util.Logger;

public class SettingsActivity extends PreferenceActivity {
    EditTextPreference uriPreference;
    EditTextPreference authKey1Preference;
    EditTextPreference authKey2Preference;

    /**
     * Mode 0 is Context.MODE_PRIVATE. Readers and writers must agree on the "config" name, or they
     * will see separate files.
     */
    public static int getConfigInt(Context context, String name, int value) {
        return context.getSharedPreferences("config", 0).getInt(name, value);
    }

    public static String getConfigString(Context context, String name, String value) {
        return context.getSharedPreferences("config", 0).getString(name, value);
    }

    /**
     * commit writes synchronously and returns whether the write succeeded; that result is ignored
     * here.
     */
    public void putConfigInt(String name, int value) {
        SharedPreferences.Editor editor = getSharedPreferences("config", 0).edit();
        editor.putInt(name, value);
        editor.commit();
    }

    public void putConfigString(String name, String value) {
        SharedPreferences.Editor editor = getSharedPreferences("config", 0).edit();
        editor.putString(name, value);
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "onBackPressed : ");
        }

        // With CLEAR_TOP and SINGLE_TOP, an existing PlayerUI in the task is brought back by
        // removing the activities above it, and it gets onNewIntent instead of being recreated.
        // finish() then drops this screen.
        Intent intent = new Intent(this, PlayerUI.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On this path the fragment is given the activity so it can set uriPreference and the auth
        // key fields.
        if (Build.VERSION.SDK_INT >= 11) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment(this)).commit();
        } else {
            addPreferencesFromResource(R.xml.settings);

            uriPreference = (EditTextPreference) findPreference("uri");
            uriPreference.setOnPreferenceChangeListener(new UriConfigToastListener(this));
            authKey1Preference = (EditTextPreference) findPreference("authKey1");
            authKey2Preference = (EditTextPreference) findPreference("authKey2");

            // Summaries, edit text and defaults come from PoaConfig's static values, not from what
            // is stored in the preferences.
            uriPreference.setSummary(PoaConfig.playUri);
            authKey1Preference.setSummary(PoaConfig.authKey1);
            authKey2Preference.setSummary(PoaConfig.authKey2);
            authKey1Preference.getEditText().setText(PoaConfig.authKey1);
            authKey2Preference.getEditText().setText(PoaConfig.authKey2);

            authKey1Preference.setDefaultValue(PoaConfig.authKey1);
            authKey2Preference.setDefaultValue(PoaConfig.authKey2);

            authKey1Preference.setOnPreferenceChangeListener(new AuthKey1ConfigListener(this));
            authKey2Preference.setOnPreferenceChangeListener(new AuthKey2ConfigListener(this));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
