/*
 * Shows the VoIP settings from XML with no optional entries. A shared-preference change only
 * refreshes Lemon settings and never rebuilds the screen, and every Lemon-side change is forwarded
 * through settingsDidChange.
 */
package com.lanvalio.ixound.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.LemonDataExchange;

public class VoIPPrefFragment extends NVXPreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		// load the preference hierarchy
	    loadPreferences();
	}
	
	/**
	 * Called only from onCreate; nothing here removes entries first, so a second call would add
	 * them again.
	 */
	private void loadPreferences() {
	    // load the preferences from the XML resource
	    addPreferencesFromResource(R.xml.preference_voip);
	    
		populatePreferenceList(getPreferenceScreen());
		registerLemonSettingsListener();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		super.onSharedPreferenceChanged(prefs, key);
		
		refreshLemonSettings();
	}

	@Override
	public void onLemonSettingsChanged(String key) {
		super.onLemonSettingsChanged(key);
		LemonDataExchange.getDefault().settingsDidChange(key);
	}
}
