/*
 * Validates and saves the playback URI entered in SettingsActivity. Non-empty edit-box text
 * becomes PoaConfig.playUri, is stored through putConfigString under "dataSourceURI1", the key
 * MultiStreamRunnable reads, and is shown as the summary. Empty text shows a short toast and
 * returns false, which tells the preference framework not to save the new value.
 */
package com.zalmemex.tblock.poa.ui;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.zalmemex.tblock.android.util.Logger;

/**
 * URI config change listener
 */
class UriConfigToastListener implements Preference.OnPreferenceChangeListener {
    final SettingsActivity owner;
    
    /**
     * @param owner parent SettingsActivity
     */
    UriConfigToastListener(SettingsActivity owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;

        // The value comes from the edit box, not newValue, so what is stored is what the user sees
        // typed.
        String tmpUri = ((EditTextPreference)preference).getEditText().getText().toString();
        if (tmpUri != null && tmpUri.length() > 0) {
            PoaConfig.playUri = tmpUri;
            owner.putConfigString("dataSourceURI1", PoaConfig.playUri);
            ((EditTextPreference)preference).setSummary(PoaConfig.playUri);
            if (Logger.isDebugEnabled()) {
                Logger.debug("PoaUiConfig", "dataSourceURI1 = " + PoaConfig.playUri);
            }
            result = true;
        }
        else {
            Toast.makeText(owner, "You should set announceUri", Toast.LENGTH_SHORT).show();
            result = false;
        }
        
        return result;
    }    // end - onPreferenceChange method

}    // end - UriConfigToastListener class
