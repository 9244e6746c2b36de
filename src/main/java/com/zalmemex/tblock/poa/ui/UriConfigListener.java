package com.zalmemex.tblock.poa.ui;

import android.preference.EditTextPreference;
import android.preference.Preference;

import com.zalmemex.tblock.android.util.Logger;

/**
 * URI config change listener
 */
class UriConfigListener implements Preference.OnPreferenceChangeListener {
    final UriSettingsActivity owner;
    
    /**
     * @param owner parent UriSettingsActivity
     */
    UriConfigListener(UriSettingsActivity owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;

        // The text comes from the edit box rather than newValue. Empty text is accepted. The value
        // is stored under "dataSourceURI1" in "config", where the players read it.
        PoaConfig.playUri = ((EditTextPreference)preference).getEditText().getText().toString();
        owner.getSharedPreferences("config", 0).edit().putString("dataSourceURI1", PoaConfig.playUri).commit();
        ((EditTextPreference)preference).setSummary(PoaConfig.playUri);
        if (Logger.isDebugEnabled()) {
            Logger.debug("Config", "dataSourceURI1 = " + PoaConfig.playUri);
        }

        result = true;
        
        return result;
    }    // end - onPreferenceChange method

}    // end - UriConfigListener class
