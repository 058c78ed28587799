/*
 * Hosts a single fragment that it picks from intent extras: either a SIP wizard or a
 * SipAccountListFragment in one of five styles, some of which also get a template name. The flags
 * are checked in fixed order: wizard, cache template, sign-in, provisioning, new account, and
 * otherwise the current-accounts style. A fragment is created only when none is found under
 * SIP_ACCOUNT_TAG. The action bar's home button closes the activity.
 */
package com.lanvalio.ixound;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.lanvalio.ixound.lemon.NVXUtils;
import com.lanvalio.ixound.sip.SipAccountListFragment;

public class SipAccountActivity extends NVXBaseActivity {

    /**
     * All extras are read with getStringExtra, so callers must put strings; the flag extras are
     * then parsed by NVXUtils.booleanValue.
     */
    public static final String EXTRA_TITLE = "com.lanvalio.ixound.sipaccount.TITLE";  
    public static final String EXTRA_TEMPLATE = "com.lanvalio.ixound.sipaccount.TEMPLATE";
    public static final String EXTRA_NEW = "com.lanvalio.ixound.sipaccount.NEW";
    public static final String EXTRA_SIGNIN = "com.lanvalio.ixound.sipaccount.SIGNIN";
    public static final String EXTRA_PROVISIONING = "com.lanvalio.ixound.sipaccount.PROVISIONING";
    public static final String EXTRA_WIZARD = "com.lanvalio.ixound.sipaccount.WIZARD";
    public static final String EXTRA_CACHE_TEMPLATE = "com.lanvalio.ixound.sipaccount.CACHE_TEMPLATE";
    public static final String SIP_CHOICE_TAG = "sip_choice_tag";
    public static final String SIP_ACCOUNT_TAG = "sip_account_tag";
    public static final String SIP_WIZARD_TAG = "sip_wizard_tag";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();

        // Missing title or template extras become "".
        String title = NVXUtils.string(intent.getStringExtra(EXTRA_TITLE),"");
        String template = NVXUtils.string(intent.getStringExtra(EXTRA_TEMPLATE),"");
        boolean newAccount = NVXUtils.booleanValue(intent.getStringExtra(EXTRA_NEW));
        boolean signIn = NVXUtils.booleanValue(intent.getStringExtra(EXTRA_SIGNIN));
        boolean provisioning = NVXUtils.booleanValue(intent.getStringExtra(EXTRA_PROVISIONING));      
        boolean wizard = NVXUtils.booleanValue(intent.getStringExtra(EXTRA_WIZARD));
        boolean cacheTemplate = NVXUtils.booleanValue(intent.getStringExtra(EXTRA_CACHE_TEMPLATE));

        this.setTitle(title);

        this.setContentView(R.layout.activity_menu_blank);

        // When a list fragment already exists under SIP_ACCOUNT_TAG, nothing new is added on top
        // of it.
        SipAccountListFragment sipAccountListFrag = (SipAccountListFragment) getFragmentManager().findFragmentByTag(SipAccountActivity.SIP_ACCOUNT_TAG);
        if (sipAccountListFrag == null) {        

            // The first true flag wins; for example, signIn and newAccount both true gives
            // CACHE_STYLE.
            if(wizard) {
                SipWizardFragment sipWizardFrag = new SipWizardFragment();
                // The fragment goes into R.id.container of activity_menu_blank, which
                // setContentView has just loaded.
                this.getFragmentManager().beginTransaction().replace(R.id.container, sipWizardFrag, SIP_WIZARD_TAG).commit();
            }
            else if (cacheTemplate) {
                SipAccountListFragment sipAccountFrag = new SipAccountListFragment();
                // The cache-template, provisioning and new styles receive the template; the
                // sign-in and current styles get none.
                sipAccountFrag.setStyle(SipAccountListFragment.CACHE_TEMPLATE_STYLE);
                sipAccountFrag.setMultiTemplate(template);
                this.getFragmentManager().beginTransaction().replace(R.id.container, sipAccountFrag, SIP_ACCOUNT_TAG).commit();
            }
            else if (signIn) {
                SipAccountListFragment sipAccountFrag = new SipAccountListFragment();
                sipAccountFrag.setStyle(SipAccountListFragment.CACHE_STYLE);
                this.getFragmentManager().beginTransaction().replace(R.id.container, sipAccountFrag, SIP_ACCOUNT_TAG).commit();
            }
            else if (provisioning) {
                SipAccountListFragment sipAccountFrag = new SipAccountListFragment();
                sipAccountFrag.setStyle(SipAccountListFragment.PROVISIONING_STYLE);
                sipAccountFrag.setMultiTemplate(template);
                this.getFragmentManager().beginTransaction().replace(R.id.container, sipAccountFrag, SIP_ACCOUNT_TAG).commit();
            }
            else if (newAccount) {
                SipAccountListFragment sipAccountFrag = new SipAccountListFragment();
                sipAccountFrag.setStyle(SipAccountListFragment.NEW_STYLE);
                sipAccountFrag.setMultiTemplate(template);
                this.getFragmentManager().beginTransaction().replace(R.id.container, sipAccountFrag, SIP_ACCOUNT_TAG).commit();
            }
            else {
                SipAccountListFragment sipAccountFrag = new SipAccountListFragment();
                sipAccountFrag.setStyle(SipAccountListFragment.CURRENT_STYLE);
                this.getFragmentManager().beginTransaction().replace(R.id.container, sipAccountFrag, SIP_ACCOUNT_TAG).commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only home is handled; other items return false without reaching the superclass.
        boolean handled = false;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up closes this activity rather than opening a parent.
            finish();
            handled = true;
        }

        return handled;
    }
}
