/*
 * Hosts the in-call picker: three action bar tabs (recent calls, keypad, contacts) that each swap
 * a cached fragment into R.id.container. onCreate reads the "option" extra to decide whether the
 * Skype contact list may be shown, which tab opens first, and which CallManager.inCallAction to
 * set. onTabSelected does the swapping, and the SelectSkype and SelectContacts events switch
 * between the two contact lists while the contacts tab is showing. Dismiss and finish-call events
 * close the screen.
 */
package com.lanvalio.ixound;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;
import com.lanvalio.ixound.lemon.NVXUtils;

/**
 * Registers itself as the listener of every tab it adds, so each tab selection, including the one
 * made from the launch option, comes through onTabSelected.
 */
public class InCallActivity extends NVXBaseActivity implements
        ActionBar.TabListener {
    /**
     * Values compared against the "option" extra in onCreate; each one picks a starting tab and an
     * inCallAction.
     */
    public static final String CONTACT = "com.lanvalio.ixound.InCall.Contact";
    public static final String KEYBOARD = "com.lanvalio.ixound.InCall.Keyboard";
    public static final String FORWARD = "com.lanvalio.ixound.InCall.Forward";

    /**
     * These indices must follow the order in which the onCreate loop adds the tabs, because
     * onTabSelected switches on tab.getPosition().
     */
    private static final int RECENT_INDEX = 0;
    private static final int KEYPAD_INDEX = 1;
    private static final int CONTACT_INDEX = 2;
    private static final int TAB_NB = 3;
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "com.lanvalio.ixound.InCall.item";

    private RecentsFragment mRecents;
    private ContactsFragment mContacts;
    private SkypeSimpleFragment mSkypeContacts;

    private KeypadFragment mKeypad;

    /**
     * Set once in onCreate before any tab exists; when true, the contacts tab always shows the
     * plain contact list.
     */
    private boolean mSkypeNotAllowed;

    /**
     * Tracks which contact list is in the container, so a repeated SelectSkype or SelectContacts
     * event does not replace a fragment with itself.
     */
    private boolean mSkypeSelected;

    /**
     * By the event bus naming, onEvent handlers run on the posting thread; finish() needs only the
     * activity reference.
     */
    public void onEvent (NVXEvent.DismissInCallEvent event) {
        finish();
    }

    public void onEvent (NVXEvent.finishCallEvent event) {
        // Cleared here, unlike for DismissInCallEvent, so no pending add, forward or contact
        // action remains after the call ends.
        CallManager.getDefault().inCallAction = CallManager.InCallNone;
        finish();
    }

    /**
     * Runs on the main thread because it touches the action bar and commits a fragment
     * transaction; it acts only while the contacts tab is selected.
     */
    public void onEventMainThread (NVXEvent.SelectSkype event) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (actionBar.getSelectedNavigationIndex() == CONTACT_INDEX) {
                if (mSkypeSelected == false) {
                    this.getFragmentManager().beginTransaction().
                            replace(R.id.container, getSkypeContacts()).commit();
                    mSkypeSelected = true;
                }
            }
        }
    }

    public void onEventMainThread (NVXEvent.SelectContacts event) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (actionBar.getSelectedNavigationIndex() == CONTACT_INDEX) {
                if (mSkypeSelected == true) {
                    this.getFragmentManager().beginTransaction().
                            replace(R.id.container, getContacts()).commit();
                    mSkypeSelected = false;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Added before super.onCreate and setContentView, so the screen can appear over the lock
        // screen, dismiss the keyguard and switch the display on.
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

        getWindow().addFlags(flags);

        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (Configurator.productFlavor("aa") == true) {
                actionBar.setBackgroundDrawable(new ColorDrawable(0xff2b6b2b));
            } else {
                actionBar.setBackgroundDrawable(new ColorDrawable(0xffa1d5a1));
            }
        }
        // Stays "" when the intent has no extras; getString returns null when the bundle lacks the
        // key.
        String option = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            option = extras.getString("option");
        }

        // SIP wins when both are present, so the plain list is the default; with neither, the
        // field keeps its default false.
        if (LemonDataExchange.getDefault().hasSip()) {
            mSkypeSelected = false;
        } else if (LemonDataExchange.getDefault().hasSkype()) {
            mSkypeSelected = true;
        }

        // Skype is allowed only when it is present and the screen was not opened for forwarding,
        // e.g. FORWARD with Skype present still gives true.
        if ((LemonDataExchange.getDefault().hasSkype()) &&
                (!NVXUtils.safeEquals(option, FORWARD))) {
            mSkypeNotAllowed = false;
        } else {
            mSkypeNotAllowed = true;
        }

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < TAB_NB; i++) {
            // Index 0, the recents tab, keeps this default icon.
            int icon = R.drawable.ic_menu_recents;
            if (i == KEYPAD_INDEX) {
                icon = R.drawable.ic_menu_keypad;
            }
            else if (i ==  CONTACT_INDEX) {
                icon = R.drawable.ic_menu_contacts;
            }
            if (actionBar != null) {
                actionBar.addTab(actionBar.newTab().setIcon(icon)
                        .setTabListener(this));
            }
        }
        // Selecting a tab here calls onTabSelected, which reads mSkypeNotAllowed and
        // mSkypeSelected, so both must already be set above; an unknown option leaves inCallAction
        // and the tab unchanged.
        if (NVXUtils.safeEquals(option, CONTACT)) {
            CallManager.getDefault().inCallAction = CallManager.InCallContact;

            if (actionBar != null) {
                actionBar.setSelectedNavigationItem(CONTACT_INDEX);
            }
        }
        else if (NVXUtils.safeEquals(option, KEYBOARD)) {
            CallManager.getDefault().inCallAction = CallManager.InCallAdd;

            if (actionBar != null) {
                actionBar.setSelectedNavigationItem(KEYPAD_INDEX);
            }
        }
        else if (NVXUtils.safeEquals(option, FORWARD)) {
            CallManager.getDefault().inCallAction = CallManager.InCallForward;

            if (actionBar != null) {
                actionBar.setSelectedNavigationItem(RECENT_INDEX);
            }
        }
        // The transactions started while tabs were added are only scheduled by commit(), so they
        // run after this layout supplies R.id.container.
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            // getInt yields 0, the recents tab, when the key was never saved, which happens when
            // there was no action bar at save time.
            actionBar.setSelectedNavigationItem(savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
        }
    }
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, actionBar.getSelectedNavigationIndex());
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Only the "aa" flavor swaps icons: all three are reset, then the chosen tab gets its
        // highlighted variant.
        boolean forceSelect = false;

        if (Configurator.productFlavor("aa") == true) {
            forceSelect = true;
        }
        if (forceSelect == true) {
            ActionBar actionBar = getActionBar();

            // During the onCreate loop the first tab can be selected before the others exist, so
            // the reset waits until all three tabs are present.
            if ((actionBar != null) && (actionBar.getTabCount() >= TAB_NB)) {
                actionBar.getTabAt(RECENT_INDEX).setIcon(R.drawable.ic_menu_recents);
                actionBar.getTabAt(CONTACT_INDEX).setIcon(R.drawable.ic_menu_contacts);
                actionBar.getTabAt(KEYPAD_INDEX).setIcon(R.drawable.ic_menu_keypad);
            }
        }
        switch (tab.getPosition()) {
            case RECENT_INDEX:
            {
                if (forceSelect == true) {
                    tab.setIcon(R.drawable.ic_menu_recents_hi);
                }
                this.getFragmentManager().beginTransaction().
                        replace(R.id.container, getRecents()).commit();
                break;
            }
            case CONTACT_INDEX:
            {
                if (forceSelect == true) {
                    tab.setIcon(R.drawable.ic_menu_contacts_hi);
                }

                // test if skype is allowed for this call
                if (mSkypeNotAllowed == true) {
                    // The flag stays false after this point, so leaving and returning to the
                    // contacts tab still shows the plain list.
                    mSkypeSelected = false;
                }

                if (mSkypeSelected == true) {
                    this.getFragmentManager().beginTransaction().
                            replace(R.id.container, getSkypeContacts()).commit();
                } else {
                    this.getFragmentManager().beginTransaction().
                        replace(R.id.container, getContacts()).commit();
                }
                break;
            }
            case KEYPAD_INDEX:
            {
                if (forceSelect == true) {
                    tab.setIcon(R.drawable.ic_menu_keypad_hi);
                }
                this.getFragmentManager().beginTransaction().
                        replace(R.id.container, getKeypad()).commit();
                break;
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                ret = true;
                break;
            }
            default: {
                ret = super.onOptionsItemSelected(item);
                break;
            }
        }
        return ret;
    }

    /**
     * Each fragment is created once per activity instance and reused, so switching tabs keeps the
     * fragment object rather than building a new one.
     */
    private RecentsFragment getRecents() {
        if (mRecents == null) {
            mRecents = new RecentsFragment();
        }
        return mRecents;
    }

    private ContactsFragment getContacts() {
        if (mContacts == null) {
            mContacts = new ContactsFragment();
            // Copied only when the fragment is first built; mSkypeNotAllowed is fixed in onCreate
            // before any tab selection reaches here.
            mContacts.mSkypeNotAllowed = mSkypeNotAllowed;
        }
        return mContacts;
    }

    private SkypeSimpleFragment getSkypeContacts() {
        if (mSkypeContacts == null) {
            mSkypeContacts = new SkypeSimpleFragment();
        }
        return mSkypeContacts;
    }

    private KeypadFragment getKeypad() {
        if (mKeypad == null) {
            mKeypad = new KeypadFragment();
        }
        return mKeypad;
    }
}
