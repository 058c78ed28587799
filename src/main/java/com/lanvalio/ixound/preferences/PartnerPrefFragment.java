/*
 * Shows the partner account screen from XML, registers itself as the listener on every collected
 * preference, and refreshes them whenever a shared preference changes. A notification for
 * 'partner_account_skype' opens SkypeAccountPrefFragment alone in a new MainPreference, and one
 * for 'partner_account_sip' opens the SIP account wizard; other keys are ignored.
 */
package com.lanvalio.ixound.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.SipAccountActivity;

public class PartnerPrefFragment extends NVXPreferenceFragment {

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        loadPreferences();
    }

    private void loadPreferences() {
        addPreferencesFromResource(R.xml.preference_partner_account);

        // Collection must come before registration, because registerLemonSettingsListener only
        // walks the list filled here.
        populatePreferenceList(getPreferenceScreen());
        registerLemonSettingsListener();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        super.onSharedPreferenceChanged(sharedPreferences, s);
        refreshLemonSettings();
    }

    @Override
    public void onLemonSettingsChanged(String key) {
        super.onLemonSettingsChanged(key);

        if (key.equals("partner_account_skype")) {
            final Intent intent = new Intent(getActivity(), MainPreference.class);
            // MainPreference.isValidFragment accepts this name, and EXTRA_NO_HEADERS hides the
            // header list.
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SkypeAccountPrefFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
        } else if (key.equals("partner_account_sip")) {
            final Intent intent = new Intent(getActivity(), SipAccountActivity.class);
            intent.putExtra("com.lanvalio.ixound.sipaccount.TITLE", IxoundApplication.getInstance().getString(R.string.pref_add_sip_account));
            intent.putExtra("com.lanvalio.ixound.sipaccount.WIZARD", "true");

            startActivity(intent);
        }
    }
}
