/*
 * Shows NetworkFragment in the container of the activity_menu_blank layout, with the action bar's
 * home icon acting as Up. onOptionsItemSelected finishes the activity.
 */
package com.lanvalio.ixound;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Hosts NetworkFragment, the device's IP and VLAN settings; the fragment's Done closes it.
 */
public class NetworkActivity extends NVXBaseActivity {

    /**
     * Tag used to find the fragment again after the activity is recreated.
     */
    public static final String NETWORK_TAG = "network_tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_menu_blank);

        // On recreation the FragmentManager restores the tagged fragment.
        if (getFragmentManager().findFragmentByTag(NETWORK_TAG) == null) {
            // replace, not add, so the container holds only this fragment.
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new NetworkFragment(), NETWORK_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including Home/Up, closes the activity.
        finish();
        return true;
    }
}
