/*
 * Shows the SIP account screen and removes entries whose keys LemonDataExchange reports as
 * disabled. Listener notifications for the username, add, change and sign-in keys become launches
 * of SipAccountActivity with a title and flags. The screen is rebuilt on each onStart and whenever
 * a changed shared preference key matches a recorded '_disable' key; other changes only refresh
 * the collected preferences.
 */
package com.lanvalio.ixound.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.lanvalio.ixound.R;
import com.lanvalio.ixound.SipAccountActivity;

public class SipPrefFragment extends NVXPreferenceFragment {

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        loadPreferences();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        super.onSharedPreferenceChanged(sharedPreferences, s);

        if (isOptional(s)) {
            unloadPreferences();
            loadPreferences();
        } else {
            refreshLemonSettings();
        }
    }

    @Override
    public void onLemonSettingsChanged(String key) {
        super.onLemonSettingsChanged(key);

        // Add and change run as a wizard, the username opens the account screen without the
        // wizard, and sign-in adds the SIGNIN flag; keys not listed here are ignored.
        if (key.equals(":ixound:/sip/addaccount")) {
            startSipSignIn(true, getResources().getString(R.string.pref_add_sip_account));
        } else if (key.equals(":system:/ep/sip/username")) {
            startSipSignIn(false, getResources().getString(R.string.menu_sip_account));
        } else if (key.equals(":ixound:/sip/changeaccount")) {
            startSipSignIn(true, getResources().getString(R.string.pref_sip_change));
        } else if (key.equals(":ixound:/sip/signin")) {
            startSipSignIn(false, getResources().getString(R.string.pref_sign_in), true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        unloadPreferences();
        loadPreferences();
    }

    private void startSipSignIn(boolean wizard, String title) {
        startSipSignIn(wizard, title, false);
    }

    /**
     * The clear-data entry follows the disabled state of ':ixound:/sip/signout', so it is removed
     * whenever sign-out is disabled, and its rebuild trigger is ':ixound:/sip/signout_disable'.
     * Every other key checks itself.
     */
    @Override
    protected void checkOptionalPreference(String key, PreferenceGroup parentPref) {
        String checkKey = key;

        if (key.equals(":ixound:/sip/clear_data")) {
            checkKey = ":ixound:/sip/signout";
        }
        checkOptionalPreference(checkKey, key, parentPref);
    }

    /**
     * Flags are passed as the string "true" rather than as booleans; a flag that is off is left
     * out entirely.
     */
    private void startSipSignIn(boolean wizard, String title, boolean signin) {
        final Intent intent = new Intent(getActivity(), SipAccountActivity.class);
        intent.putExtra("com.lanvalio.ixound.sipaccount.TITLE", title);

        if (wizard) {
            intent.putExtra("com.lanvalio.ixound.sipaccount.WIZARD", "true");
        }
        if (signin) {
            intent.putExtra("com.lanvalio.ixound.sipaccount.SIGNIN", "true");
        }
        startActivity(intent);
    }

    private void loadPreferences() {
        addPreferencesFromResource(R.xml.preference_sip_account);

        final PreferenceScreen prefScreen = getPreferenceScreen();

        populatePreferenceList(prefScreen);
        registerLemonSettingsListener();

        // These checks run after collection and listener setup, so a removed entry stays in the
        // collected list while no longer on screen.
        checkOptionalPreference(":system:/ep/sip/username", prefScreen);
        checkOptionalPreference(":ixound:/sip/status", prefScreen);
        checkOptionalPreference(":ixound:/sip/addaccount", prefScreen);
        checkOptionalPreference(":ixound:/sip/changeaccount", prefScreen);
        checkOptionalPreference(":ixound:/sip/signin", prefScreen);
        checkOptionalPreference(":ixound:/sip/clear_data", prefScreen);
    }

    private void unloadPreferences() {
        final PreferenceScreen prefScreen = getPreferenceScreen();
        prefScreen.removeAll();
        clearPrefList();
    }
}
