/*
 * Shows the sound settings from XML and checks a fixed set of system, ixound and runtime keys as
 * optional entries. A change to an optional key rebuilds the whole screen; other shared-preference
 * changes only refresh Lemon settings. Every Lemon-side change is reported through
 * settingsDidChange.
 */
package com.lanvalio.ixound.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.LemonDataExchange;

public class SoundPrefFragment extends NVXPreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		// load the preference hierarchy
	    loadPreferences();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		super.onSharedPreferenceChanged(prefs, key);

		if (isOptional(key)) {
			// Rebuilding runs checkOptionalPreference again for each listed key, so an entry whose
			// visibility depends on the changed key is re-evaluated.
			unloadPreferences();
			loadPreferences();
		} else {
			refreshLemonSettings();
		}
	}

	@Override
	public void onLemonSettingsChanged(String key) {
		super.onLemonSettingsChanged(key);
		LemonDataExchange.getDefault().settingsDidChange(key);
	}

	private void loadPreferences() {
		addPreferencesFromResource(R.xml.preference_sounds);
		PreferenceScreen soundScreen = getPreferenceScreen();
		populatePreferenceList(soundScreen);
		registerLemonSettingsListener();
		
		checkOptionalPreference(":system:/general/start_sound", soundScreen);
		checkOptionalPreference(":ixound:/usbaudio_mode", soundScreen);
		checkOptionalPreference(":runtime:/alsa/plugins/sabf/5/use_fmat", soundScreen);
		checkOptionalPreference(":ixound:/sound_voice_disable", soundScreen);
		checkOptionalPreference(":runtime:/alsa/plugins/speex/0/agc_bypass", soundScreen);
	}

	private void unloadPreferences() {
		// The root screen is cleared directly, because these entries are added straight to it.
		getPreferenceScreen().removeAll();
		clearPrefList();
	}
}
