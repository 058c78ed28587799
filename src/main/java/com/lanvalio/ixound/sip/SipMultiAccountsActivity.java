/*
 * Screen that shows SipMultiAccountsListFragment in its container, with the action bar's up button
 * enabled.
 */
package com.lanvalio.ixound.sip;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.lanvalio.ixound.NVXBaseActivity;
import com.lanvalio.ixound.R;

public class SipMultiAccountsActivity extends NVXBaseActivity {

    public static final String SIP_MULTI_ACCOUNT_TAG = "sip_multi_account_tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_menu_blank);

        // The fragment is looked up by tag so that one restored after recreation is not added a
        // second time.
        SipMultiAccountsListFragment fg = (SipMultiAccountsListFragment) getFragmentManager()
                .findFragmentByTag(SIP_MULTI_ACCOUNT_TAG);
        if (fg == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new SipMultiAccountsListFragment(), SIP_MULTI_ACCOUNT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item, including home, closes the screen.
        finish();
        return true;
    }
}
