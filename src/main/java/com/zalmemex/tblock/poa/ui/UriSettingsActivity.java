package com.zalmemex.tblock.poa.ui;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import com.zalmemex.tblock.android.util.Logger;

/**
 * Preference screen for editing the play URI.
 */
public class UriSettingsActivity extends PreferenceActivity {
    EditTextPreference uriPreference;

    /**
     * Only logs; with no super call, the back key does not close this screen.
     */
    @Override
    public void onBackPressed() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "onBackPressed : ");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_new);

        // A stored "dataSourceURI1" value wins; if none is stored, the current playUri is kept.
        // This must run before the summary and text are set below.
        PoaConfig.playUri = SettingsActivity.getConfigString(this, "dataSourceURI1",
                PoaConfig.playUri);

        uriPreference = (EditTextPreference) findPreference("uri1");
        uriPreference.setSummary(PoaConfig.playUri);
        uriPreference.setText(PoaConfig.playUri);
        uriPreference.setOnPreferenceChangeListener(new UriConfigListener(this));
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
