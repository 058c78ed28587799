/*
 * Shows the provisioning account screen and removes optional entries under the nested
 * 'provisioning_account_screen' whose keys LemonDataExchange reports as disabled. The screen is
 * torn down and rebuilt on each onStart, and again when a changed shared preference key matches
 * one of the recorded '_disable' keys; any other change only refreshes the collected preferences.
 */
package com.lanvalio.ixound.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.lanvalio.ixound.R;

public class ProvisioningPrefFragment extends NVXPreferenceFragment {

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        loadPreferences();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        super.onSharedPreferenceChanged(sharedPreferences, s);

        if (isOptional(s)) {
            // Rebuilding instead of refreshing lets a removed preference come back, or a shown one
            // disappear, when its disabled state flips.
            unloadPreferences();
            loadPreferences();
        } else {
            refreshLemonSettings();
        }
    }

    @Override
    public void onLemonSettingsChanged(String key) {
        super.onLemonSettingsChanged(key);
    }

    @Override
    public void onStart() {
        super.onStart();
        unloadPreferences();
        loadPreferences();
    }

    private void loadPreferences() {
        addPreferencesFromResource(R.xml.preference_provisioning_account);

        populatePreferenceList(getPreferenceScreen());
        registerLemonSettingsListener();

        final PreferenceScreen prefScreen = (PreferenceScreen) findPreference("provisioning_account_screen");

        checkOptionalPreference(":ixound:/provisioning/company_state", prefScreen);
        checkOptionalPreference(":ixound:/provisioning/company_state_restricted", prefScreen);
        checkOptionalPreference(":ixound:/provisioning/lanvalio_account_email", prefScreen);
    }

    private void unloadPreferences() {
        final PreferenceScreen prefScreen = (PreferenceScreen) findPreference("provisioning_account_screen");
        if (prefScreen != null) {
            prefScreen.removeAll();
        }

        // Clearing both lists keeps the next load from collecting duplicates or stale option keys.
        clearPrefList();
    }
}
