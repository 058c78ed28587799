/*
 * Shows the license panel from the preference_license XML and wires two entries,
 * license_application and license_base, to open WebViewActivity. Each click passes the License
 * extra as "app" or "base". An entry missing from the XML is skipped and gets no click handler. A
 * click while the fragment is detached starts nothing but is still reported as handled.
 */
package com.lanvalio.ixound.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.lanvalio.ixound.R;
import com.lanvalio.ixound.WebViewActivity;

/**
 * 
 * License panel view controller. This controller is called to handle setting changes.
 * 
 */
public class LicensePrefFragment extends NVXPreferenceFragment {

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

    /**
     * Loads preferences from XML resource file, populates the view and assigns listeners to
     * interface elements.
     */
    private void loadPreferences() {
        addPreferencesFromResource(R.xml.preference_license);

        Preference preference;
        // Each lookup is null-checked, so removing a key from the XML leaves that entry without a
        // handler rather than failing.
        preference = findPreference("license/license_application");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    Intent webviewIntent;
                    // getActivity is null once the fragment is detached; the intent then is
                    // neither built nor started.
                    if (getActivity() != null) {
                        webviewIntent = new Intent(getActivity(), WebViewActivity.class);
                        webviewIntent.putExtra(
                                "com.lanvalio.ixound.WebViewActitity.License", "app");
                        getActivity().startActivity(webviewIntent);
                    }
                    // Returning true marks the click as handled, so no further click processing
                    // runs for this preference.
                    return true;
                }
            });
        }
        preference = findPreference("license/license_base");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    Intent webviewIntent;
                    if (getActivity() != null) {
                        webviewIntent = new Intent(getActivity(), WebViewActivity.class);
                        webviewIntent.putExtra(
                                "com.lanvalio.ixound.WebViewActitity.License", "base");
                        getActivity().startActivity(webviewIntent);
                    }
                    return true;
                }
            });
        }
    }
}
