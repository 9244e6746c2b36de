/*
 * Saves the first auth key when its settings preference changes. Non-empty edit-box text goes into
 * the static PoaConfig.authKey1, is passed to the owning SettingsActivity's putConfigString under
 * "authKey1", and becomes the preference summary.
 */
package com.zalmemex.tblock.poa.ui;

import android.preference.EditTextPreference;
import android.preference.Preference;

/**
 * Auth-key1 change listener
 */
class AuthKey1ConfigListener implements Preference.OnPreferenceChangeListener {
    final SettingsActivity owner;
    
    /**
     * @param owner parent SettingsActivity
     */
    AuthKey1ConfigListener(SettingsActivity owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;

        // The text comes from the edit box, not from newValue. For empty text the method returns
        // false, which tells the preference framework not to save the change, and the summary
        // keeps its old text.
        String tmpAuthKey1 = ((EditTextPreference)preference).getEditText().getText().toString();
        if (tmpAuthKey1 != null && tmpAuthKey1.length() > 0) {
            PoaConfig.authKey1 = tmpAuthKey1;
            owner.putConfigString("authKey1", PoaConfig.authKey1);
            ((EditTextPreference)preference).setSummary(PoaConfig.authKey1);
            result = true;
        }
        
        return result;
    }    // end - onPreferenceChange method

}    // end - AuthKey1ConfigListener class
