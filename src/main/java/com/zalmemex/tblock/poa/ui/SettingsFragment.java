/*
 * Loads R.xml.settings into a preference fragment and fills the owning SettingsActivity's three
 * preference fields, rather than keeping its own. Summary, edit text and default value are taken
 * from PoaConfig for the URI and both auth keys, and each preference gets a change listener built
 * with this fragment.
 */
package com.zalmemex.tblock.poa.ui;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

/**
 * A {@link PreferenceFragment} for API level 11 and above.
 */
public class SettingsFragment extends PreferenceFragment {
    SettingsActivity activity;

    /**
     * The framework recreates fragments, for example after a configuration change, through the
     * public no-argument constructor. In that case activity stays null until onCreate.
     */
    public SettingsFragment() {
    }

    public SettingsFragment(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This recovers the host after recreation. The cast assumes the fragment lives in a
        // SettingsActivity.
        if (activity == null) {
            activity = (SettingsActivity) getActivity();
        }

        // The preferences must be added before findPreference, which would otherwise return null
        // and fail on the first use below.
        addPreferencesFromResource(R.xml.settings);
        activity.uriPreference = (EditTextPreference) findPreference("uri");
        activity.authKey1Preference = (EditTextPreference) findPreference("authKey1");
        activity.authKey2Preference = (EditTextPreference) findPreference("authKey2");

        activity.authKey1Preference.setSummary(PoaConfig.authKey1);
        activity.authKey2Preference.setSummary(PoaConfig.authKey2);
        activity.authKey1Preference.getEditText().setText(PoaConfig.authKey1);
        activity.authKey2Preference.getEditText().setText(PoaConfig.authKey2);

        activity.authKey1Preference.setDefaultValue(PoaConfig.authKey1);
        activity.authKey2Preference.setDefaultValue(PoaConfig.authKey2);

        activity.authKey1Preference.setOnPreferenceChangeListener(new AuthKey1PrefListener(this));
        activity.authKey2Preference.setOnPreferenceChangeListener(new AuthKey2PrefListener(this));
        activity.uriPreference.setSummary(PoaConfig.playUri);
        activity.uriPreference.getEditText().setText(PoaConfig.playUri);
        activity.uriPreference.setDefaultValue(PoaConfig.playUri);
        activity.uriPreference.setOnPreferenceChangeListener(new UriPrefToastListener(this));
    }
}
