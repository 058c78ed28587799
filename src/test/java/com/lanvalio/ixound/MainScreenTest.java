/*
 * Checks the main screen's tabs and menu, contacts that are listed, filtered and called, and the
 * swap between the two contacts views. It also checks the connection view shown at start and the
 * flavour-only customer menu. Some tests set a flavour before any screen is created, because the
 * menu and the start-up flow depend on it.
 */
package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.lanvalio.ixound.ads.AdsPagerActivity;
import com.lanvalio.ixound.lemon.CallManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The main screen's tabs and menu, the Contacts tab, the connection view and the customer page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends OnBase {

    @Test
    public void tabsShowHomeRecentsContactsAndKeypad() {
        IxoundActivity main = startMain();
        // Home is the tab shown at start; the others sit at positions 1 to 3.
        assertTrue(shown(main) instanceof HomeFragment);
        assertTrue(tab(main, 1) instanceof RecentsFragment);
        assertTrue(tab(main, 2) instanceof ContactsFragment);
        assertTrue(tab(main, 3) instanceof KeypadFragment);

        // The menu: Settings; the customer area is keyyo's alone.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_settings).isVisible());
        // In the default flavour the customer item exists but is hidden.
        assertFalse(menu.findItem(R.id.menu_customer).isVisible());
    }

    @Test
    public void contactsAreListedFilteredAndCalledFromTheCard() {
        AddressBook book = AddressBook.install();
        book.add("Anna Bell", "0612345678");
        book.add("Bob Stone", "0698765432");
        // A SIP account is needed for the call placed from the contact card.
        sipAccount();
        IxoundActivity main = startMain();
        ListView list = ((ContactsFragment) tab(main, 2)).getListView();
        Idle.until(() -> list.getAdapter().getCount() == 2);

        // The filter matches only the second contact, so the list shrinks from two entries to one.
        search(main, "bob");
        Idle.until(() -> list.getAdapter().getCount() == 1);

        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        AlertDialog card = dialog();
        ((ListView) card.findViewById(R.id.list)).performItemClick(null, 0, 0);
        Idle.until(() -> CallManager.getDefault().callObject1 != null
                && "0698765432".equals(CallManager.getDefault().callObject1.username));
        hangUp();
        // Hangs up the call and shuts the installed address book down so that neither carries over
        // into later tests.
        book.shutdown();
    }

    @Test
    public void switchToSkypeAndBack() {
        IxoundActivity main = startMain();
        ContactsFragment contacts = (ContactsFragment) tab(main, 2);
        // The button swaps the contacts tab for the other contacts view.
        contacts.getView().findViewById(R.id.contacts_skype).performClick();
        Idle.until(() -> shown(main) instanceof SkypeSimpleFragment);

        ((Spinner) shown(main).getView().findViewById(R.id.spinner1)).setSelection(0);
        // Spinner position 0 swaps back to the same ContactsFragment instance, checked by
        // identity.
        Idle.until(() -> shown(main) == contacts);
    }

    @Test
    public void connectionViewAtStartGoesAwayWhenTheBaseConnects() {
        Flavor.use("regular");
        // Opened directly, not through startMain, so the connection view it starts can be checked.
        IxoundActivity main = open(IxoundActivity.class, null);
        Intent helper = started(main, AdsPagerActivity.class);
        assertEquals("com.lanvalio.ixound.AdsPagerActivity.Helper", helper.getStringExtra("option"));
        AdsPagerActivity pager = open(AdsPagerActivity.class, helper);

        // The pager finishes by itself once the base connects.
        Idle.until(pager::isFinishing);
        // The result is cancelled, and after going back the main screen must not start the pager
        // again.
        shadowOf(main).receiveResult(helper, Activity.RESULT_CANCELED, null);
        back();
        assertNull(started(main, AdsPagerActivity.class));
    }

    @Test
    public void customerMenuOpensTheOperatorPage() {
        // Set before the main screen starts, so the menu is built with this flavour and shows the
        // customer item.
        Flavor.use("keyyo");
        IxoundActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_customer);
        // The menu item opens a web screen, whose loaded page is checked.
        WebView page = (WebView) follow(main, WebActivity.class).findViewById(R.id.webViewMain);
        assertEquals("http://www.operator.example", shadowOf(page).getLastLoadedUrl());
    }
}
