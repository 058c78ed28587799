/*
 * Builds the Skype account settings screen from XML, hides or shows its optional entries, and
 * routes changes to LemonDataExchange. A shared-preference change on an optional key tears the
 * hierarchy down and rebuilds it, so every optional entry is checked again; other keys only
 * refresh Lemon settings. Lemon-side changes either accept the Skype agreement or are reported
 * through settingsDidChange.
 */
package com.lanvalio.ixound.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.LemonDataExchange;

public class SkypeAccountPrefFragment extends NVXPreferenceFragment {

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
			// Removing first matters because addPreferencesFromResource adds into the existing
			// screen, so a second load would otherwise duplicate the entries.
			unloadPreferences();
			loadPreferences();
		} else {
			refreshLemonSettings();
		}
	}

	@Override
	public void onLemonSettingsChanged(String key) {
		super.onLemonSettingsChanged(key);
		
		// The EULA key is treated as acceptance of the Skype agreement rather than as an ordinary
		// setting change.
		if (key.equals(":ixound:/skype/eula_view")) {
			LemonDataExchange.getDefault().skypeAgreementAccepted();
		} else {
			LemonDataExchange.getDefault().settingsDidChange(key);
		}
	}

	@Override
	protected void checkOptionalPreference(String key, PreferenceGroup parentPref) {
		// For example, clear_data is checked against the signout setting and auto_login against
		// signin; every other key is its own Lemon key.
		String lemonKey = key;  // default case

		// this is an exception for those preferences that require a different Lemon key than
		//  the one of the Lemon setting that enables their visibility
		if (key.equals(":ixound:/skype/clear_data")) {
			lemonKey = ":ixound:/skype/signout";
		} else if (key.equals(":ixound:/skype/auto_login")) {
			lemonKey = ":ixound:/skype/signin";
		}

		checkOptionalPreference(lemonKey, key, parentPref);
	}

	private void loadPreferences() {
		addPreferencesFromResource(R.xml.preference_skype_account);
		populatePreferenceList(getPreferenceScreen());
		registerLemonSettingsListener();
		
		// The optional entries are checked under this nested screen rather than under the root.
		PreferenceScreen skypeAccountScreen = (PreferenceScreen)findPreference("skype_account_screen");
		
		checkOptionalPreference(":ixound:/skype/name", skypeAccountScreen);
		checkOptionalPreference(":ixound:/skype/status", skypeAccountScreen);
		checkOptionalPreference(":ixound:/skype/clear_data", skypeAccountScreen);
		checkOptionalPreference(":ixound:/skype/auto_login", skypeAccountScreen);
		checkOptionalPreference(":ixound:/skype/availability", skypeAccountScreen);
		checkOptionalPreference(":ixound:/skype/eula_view", skypeAccountScreen);
		checkOptionalPreference(":ixound:/skype/support", skypeAccountScreen);
		checkOptionalPreference(":ixound:/skype/advanced", skypeAccountScreen);
	}
	
	private void unloadPreferences() {
		PreferenceScreen skypeAccountScreen = (PreferenceScreen)findPreference("skype_account_screen");
		// findPreference gives null when the key is not in the current hierarchy, and removal is
		// then skipped.
		if (skypeAccountScreen != null)
			skypeAccountScreen.removeAll();
		clearPrefList();
	}
}
