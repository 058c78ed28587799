/*
 * Builds and runs the settings header list, whose entries depend on the connection and policy
 * state reported by LemonDataExchange.getDefault(). onBuildHeaders loads headers from XML and
 * prunes them, and onStart calls invalidateHeaders so the pruning is redone each time the activity
 * becomes visible. Clicks on the SIP and partner headers launch account activities, or relaunch
 * this activity showing one fragment without headers, which isValidFragment must allow. Progress
 * events toggle the window progress bar requested in onCreate.
 */
package com.lanvalio.ixound.preferences;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;

import com.lanvalio.ixound.Configurator;
import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.NVXBasePreferenceActivity;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.SipAccountActivity;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;
import com.lanvalio.ixound.lemon.NVXUtils;
import com.lanvalio.ixound.sip.SipMultiAccountsActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainPreference extends NVXBasePreferenceActivity {

    /**
     * Set only while headers are built in the connected state, to the SystemPrefFragment header,
     * so that onGetInitialHeader opens it first.
     */
    private Header mInitialHeader;

    /**
     * Needs the FEATURE_PROGRESS requested in onCreate. Activity.setProgress takes 0 to 10000, so
     * an event.progress of 5000 shows the bar half full.
     */
    public void onEvent(NVXEvent.ProgressVisibleEvent event) {
        // Show the progress indicator
        setProgressBarVisibility(true);
        setProgress(event.progress);
    }

    public void onEvent(NVXEvent.ProgressGoneEvent event) {
        // Hide the progress indicator
        setProgressBarVisibility(false);
    }

    /**
     * Any name not listed, including null, returns false, and the platform then refuses to
     * instantiate that fragment. SkypeAccountPrefFragment and PartnerPrefFragment must stay listed
     * because onHeaderClick and PartnerPrefFragment relaunch this activity with those names.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        if (HomePrefFragment.class.getName().equals(fragmentName))
            return true;
        if (SkypeAccountPrefFragment.class.getName().equals(fragmentName))
            return true;
        if (SipPrefFragment.class.getName().equals(fragmentName))
            return true;
        if (ProvisioningPrefFragment.class.getName().equals(fragmentName))
            return true;
        if (VoIPPrefFragment.class.getName().equals(fragmentName))
            return true;
        if (SoundPrefFragment.class.getName().equals(fragmentName))
            return true;
        if (DebugPrefFragment.class.getName().equals(fragmentName))
            return true;
        if (SystemPrefFragment.class.getName().equals(fragmentName))
            return true;
        if (ApplicationPrefFragment.class.getName().equals(fragmentName))
            return true;
        if (PartnerPrefFragment.class.getName().equals(fragmentName))
            return true;
        if (LicensePrefFragment.class.getName().equals(fragmentName))
            return true;
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate, which sets the content view;
        // requestWindowFeature throws once content exists.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // getActionBar can return null, so the up button is enabled only when an action bar
        // exists.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);

        // Headers are collected here and removed after the loops, because calling target.remove
        // inside a for-each over target would throw ConcurrentModificationException.
        List<PreferenceActivity.Header> to_remove = new ArrayList<PreferenceActivity.Header>();

        if (LemonDataExchange.getDefault().isConnected()) {
            for (PreferenceActivity.Header h : target) {
                if (h.fragment != null) {
                    if (h.fragment.equals(SkypeAccountPrefFragment.class.getName())) {
                        // The account header is dropped on a dock or when it is supervised. When
                        // only the account path is disabled, it survives as the EULA entry if
                        // ':ixound:/skype/eula' is still enabled, and it gets the EULA title and
                        // summary only in the 'regular' product flavor.
                        if (LemonDataExchange.getDefault().isDock()) {
                            to_remove.add(h);
                        } else if (LemonDataExchange.getDefault().shouldBeSupervised(":ixound:/skype/account")) {
                            to_remove.add(h);
                        } else if (LemonDataExchange.getDefault().shouldBeDisabled(":ixound:/skype/account")) {
                            /* skype account disabled: remove the header if the skype eula is disabled too */
                            if (LemonDataExchange.getDefault().shouldBeDisabled(":ixound:/skype/eula")) {
                                to_remove.add(h);
                            } else {
                                /* flavor check */
                                if (Configurator.productFlavor("regular")) {
                                    h.titleRes = R.string.menu_skype_eula;
                                    h.summaryRes = R.string.pref_skype_eula_summary;
                                }
                            }
                        }
                    } else if (h.fragment.equals(SipPrefFragment.class.getName())) {
                        if (LemonDataExchange.getDefault().shouldBeSupervised(":ixound:/sip/account")) {
                            to_remove.add(h);
                        } else if (LemonDataExchange.getDefault().isDock() ||
                                   LemonDataExchange.getDefault().shouldBeDisabled(":ixound:/sip/account")) {
                            to_remove.add(h);
                        }
                    } else if (h.fragment.equals(ProvisioningPrefFragment.class.getName())) {
                        if (LemonDataExchange.getDefault().isDock() ||
                                LemonDataExchange.getDefault().shouldBeDisabled(":ixound:/provisioning/account"))
                            to_remove.add(h);
                    } else if (h.fragment.equals(DebugPrefFragment.class.getName())) {
                        if (LemonDataExchange.getDefault().shouldBeDisabled(":ixound:/debug"))
                            to_remove.add(h);
                    } else if (h.fragment.equals("com.lanvalio.ixound.MainPreference$WIPFragment")) {
                        to_remove.add(h);
                    } else if (h.fragment.equals(VoIPPrefFragment.class.getName())) {
                        // VoIP settings stay only when the device is not a dock, the path is not
                        // supervised, and both hasSip and hasSkype are true; losing either one
                        // removes the header.
                        if (LemonDataExchange.getDefault().isDock() ||
                                LemonDataExchange.getDefault().shouldBeSupervised(":ixound:/voip/global") ||
                                !LemonDataExchange.getDefault().hasSip() ||
                                !LemonDataExchange.getDefault().hasSkype())
                            to_remove.add(h);
                    } else if (h.fragment.equals(SystemPrefFragment.class.getName())) {
                        mInitialHeader = h;
                    }
                }
                // Checked for every header, including those with a null fragment, so the partner
                // entry never appears while connected.
                if (h.id == R.id.pref_header_partner)
                    to_remove.add(h);
            }

        } else {
            // While disconnected, only ApplicationPrefFragment headers remain; headers with no
            // fragment are removed as well.
            for (Iterator<Header> itCon = target.iterator(); itCon.hasNext(); ) {
                PreferenceActivity.Header h = itCon.next();
                if (h.fragment != null) {
                    if (!h.fragment.equals(ApplicationPrefFragment.class.getName()))
                        to_remove.add(h);
                } else
                    to_remove.add(h);
            }
        }

        for (Iterator<Header> itRem = to_remove.iterator(); itRem.hasNext(); ) {
            PreferenceActivity.Header h = itRem.next();
            target.remove(h);
        }

    }

    @Override
    public Header onGetInitialHeader() {
        // Defers to the platform choice when no SystemPrefFragment header has been recorded, as is
        // the case when only disconnected builds have run.
        return mInitialHeader != null ? mInitialHeader : super.onGetInitialHeader();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forces onBuildHeaders to run again, so connection or policy changes made while the
        // activity was stopped show up on return.
        invalidateHeaders();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Every menu item, including the home-as-up button, closes this screen and reports the
        // event as handled.
        finish();
        return true;
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        // The default handling runs first; the branches below then also start an activity for the
        // SIP and partner headers.
        super.onHeaderClick(header, position);

        String str = null;

        if (header.id == R.id.pref_header_sip) {
            // Decides whether any cached SIP account exists. An empty string, the default, yields
            // no items. An item counts only when the inner splitter yields a second token after
            // the first, so an item with a single token is skipped, and the loop stops at the
            // first item that counts.
            str = IxoundApplication.getPrefs().getString(":system:/ep/ixound/cache/sip_accounts", "");
            boolean noSipAccounts = true;
            TextUtils.SimpleStringSplitter splitter = NVXUtils.getCommaSplitter();
            TextUtils.SimpleStringSplitter subSplitter = NVXUtils.getEqualSplitter();

            splitter.setString(str);
            for (final String item : splitter) {
                subSplitter.setString(item);
                if (!subSplitter.hasNext()) {
                    continue;
                }
                subSplitter.next();
                if (subSplitter.hasNext()) {
                    noSipAccounts = false;
                    break;
                }
            }
            // With no SIP capability and no cached accounts, SipAccountActivity opens in
            // provisioning mode with a preset template; otherwise the multi-account list opens.
            if (!LemonDataExchange.getDefault().hasSip() && noSipAccounts) {
                final Intent intent = new Intent(this, SipAccountActivity.class);

                intent.putExtra("com.lanvalio.ixound.sipaccount.PROVISIONING", "true");
                intent.putExtra("com.lanvalio.ixound.sipaccount.TEMPLATE", "avaya_aura=Avaya");

                startActivity(intent);
            } else {
                final Intent intent = new Intent(this, SipMultiAccountsActivity.class);

                startActivity(intent);
            }

        } else if (header.id == R.id.pref_header_partner) {
            // With Skype disabled, the SIP account wizard opens directly; otherwise this activity
            // is relaunched showing a single fragment with EXTRA_NO_HEADERS.
            if (!LemonDataExchange.isSkypeEnabled()) {
                final Intent intent = new Intent(this, SipAccountActivity.class);
                intent.putExtra("com.lanvalio.ixound.sipaccount.TITLE", IxoundApplication.getInstance().getString(R.string.pref_add_sip_account));
                intent.putExtra("com.lanvalio.ixound.sipaccount.WIZARD", "true");
                startActivity(intent);
            } else {
                // The flag is stored as a string and parsed by NVXUtils.booleanValue with "false"
                // as the default. When it is true, SkypeAccountPrefFragment opens instead of
                // PartnerPrefFragment.
                final boolean isAdvancedDisabled =
                        NVXUtils.booleanValue(IxoundApplication.getPrefs().getString(":system:/ep/ixound/sip_advanced_disabled", "false"));
                if (isAdvancedDisabled) {
                    final Intent intent = new Intent(this, MainPreference.class);
                    intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SkypeAccountPrefFragment.class.getName());
                    intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                    startActivity(intent);
                } else {
                    final Intent intent = new Intent(this, MainPreference.class);
                    intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PartnerPrefFragment.class.getName());
                    intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                    startActivity(intent);
                }
            }
        }

    }

}
