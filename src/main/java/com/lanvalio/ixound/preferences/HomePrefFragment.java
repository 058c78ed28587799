/*
 * Shows the home settings panel, inflated from the preference_home XML, with no listeners or
 * setting changes handled here.
 */
package com.lanvalio.ixound.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.lanvalio.ixound.R;

/**
 * 
 * Home panel view controller.
 * 
 */
public class HomePrefFragment extends PreferenceFragment {

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_home);
    }
}
