/*
 * Saves the second auth key from SettingsActivity. Non-empty edit-box text is written to
 * PoaConfig.authKey2, stored through the owner's putConfigString under "authKey2", and shown as
 * the preference summary.
 */
package com.zalmemex.tblock.poa.ui;

import android.preference.EditTextPreference;
import android.preference.Preference;

/**
 * Auth-key2 change listener
 */
class AuthKey2ConfigListener implements Preference.OnPreferenceChangeListener {
    final SettingsActivity owner;
    
    /**
     * @param owner parent SettingsActivity
     */
    AuthKey2ConfigListener(SettingsActivity owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;

        // The value is the edit-box text, not newValue. Empty text returns false, which stops the
        // preference framework from saving it and leaves PoaConfig.authKey2 as it was.
        String tmpAuthKey1 = ((EditTextPreference)preference).getEditText().getText().toString();
        if (tmpAuthKey1 != null && tmpAuthKey1.length() > 0) {
            PoaConfig.authKey2 = tmpAuthKey1;
            owner.putConfigString("authKey2", PoaConfig.authKey2);
            ((EditTextPreference)preference).setSummary(PoaConfig.authKey2);
            result = true;
        }
        
        return result;
    }    // end - onPreferenceChange method

}    // end - AuthKey2ConfigListener class
