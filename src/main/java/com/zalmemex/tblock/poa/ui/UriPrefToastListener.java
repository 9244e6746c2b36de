/*
 * Validates and saves the playback URI from a SettingsFragment. Non-empty edit-box text goes into
 * PoaConfig.playUri and is stored through the fragment activity's putConfigString under
 * "dataSourceURI1", then shown as the summary. Empty text shows a short toast and returns false,
 * so the framework keeps the old value.
 */
package com.zalmemex.tblock.poa.ui;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.zalmemex.tblock.android.util.Logger;

/**
 * URI change listener
 */
class UriPrefToastListener implements Preference.OnPreferenceChangeListener {
    final SettingsFragment owner;
    
    /**
     * @param owner parent SettingsFragment
     */
    UriPrefToastListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;

        String tmpUri = ((EditTextPreference)preference).getEditText().getText().toString();
        if (tmpUri != null && tmpUri.length() > 0) {
            PoaConfig.playUri = tmpUri;
            owner.activity.putConfigString("dataSourceURI1", PoaConfig.playUri);
            ((EditTextPreference)preference).setSummary(PoaConfig.playUri);
            if (Logger.isDebugEnabled()) {
                Logger.debug("PoaUiConfig", "dataSourceURI1 = " + PoaConfig.playUri);
            }
            result = true;
        }
        else {
            // The toast needs a Context, so it takes the fragment's activity; the fragment itself
            // is not passed.
            Toast.makeText(owner.activity, "You should set announceUri", Toast.LENGTH_SHORT).show();
            result = false;
        }
        
        return result;
    }    // end - onPreferenceChange method

}    // end - UriPrefToastListener class
