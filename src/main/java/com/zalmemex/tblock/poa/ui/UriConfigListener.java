package com.zalmemex.tblock.poa.ui;

import android.preference.EditTextPreference;
import android.preference.Preference;

import com.zalmemex.tblock.android.util.Logger;

/**
 * URI config change listener
 */
class UriConfigListener implements Preference.OnPreferenceChangeListener {
    final EncoderConfig owner;
    
    /**
     * @param owner parent EncoderConfig
     */
    UriConfigListener(EncoderConfig owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;

        // The text comes from the edit box rather than newValue. Empty text is accepted and only
        // the in-memory PoaConfig.playUri changes. Returning true always commits the preference.
        PoaConfig.playUri = ((EditTextPreference)preference).getEditText().getText().toString();
        ((EditTextPreference)preference).setSummary(PoaConfig.playUri);
        if (Logger.isDebugEnabled()) {
            Logger.debug("Config", "dataSourceURI1 = " + PoaConfig.playUri);
        }

        result = true;
        
        return result;
    }    // end - onPreferenceChange method

}    // end - UriConfigListener class
