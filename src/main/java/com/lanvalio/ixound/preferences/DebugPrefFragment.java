package com.lanvalio.ixound.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.LemonDataExchange;

/**
 * Debug panel view controller. This controller is called to handle setting changes.
 *
 */
public class DebugPrefFragment extends NVXPreferenceFragment {

    /*
     * (non-Javadoc)
     *
     * @see com.lanvalio.ixound.preferences.NVXPreferenceFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPreferences();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.lanvalio.ixound.preferences.NVXPreferenceFragment#onSharedPreferenceChanged
     * (android.content.SharedPreferences, java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        super.onSharedPreferenceChanged(prefs, key);
        // Every stored change triggers a refresh, whatever its key.
        refreshLemonSettings();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.lanvalio.ixound.preferences.NVXPreferenceFragment#onLemonSettingsChanged
     * (java.lang.String)
     */
    @Override
    public void onLemonSettingsChanged(final String key) {
        super.onLemonSettingsChanged(key);
        // Unlike the application panel, every key coming from a widget is forwarded, with no
        // filtering.
        LemonDataExchange.getDefault().settingsDidChange(key);
    }

    /**
     * Loads preferences from XML resource file, populates the view and assigns listeners to
     * interface elements.
     */
    private void loadPreferences() {
        addPreferencesFromResource(R.xml.preference_debug);
        populatePreferenceList(getPreferenceScreen());
        // Same order as the other panels: inflate, populate, then register for widget changes.
        registerLemonSettingsListener();
    }
}
