package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.lanvalio.ixound.ads.AdsPagerActivity;
import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;

import lemonbase.LemonBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's tabs, the Contacts tab, the connection view and the customer page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private LemonBase mBase;
    private ActivityController<IxoundActivity> mMain;

    @Before
    public void startBase() {
        mBase = LemonBase.start(LemonBase.PORT);
    }

    @After
    public void stopAll() {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        mBase.stop();
        Idle.until(() -> !LemonDataExchange.getDefault().isConnected());
    }

    private IxoundActivity startMain() {
        mMain = Robolectric.buildActivity(IxoundActivity.class).setup();
        Idle.until(() -> LemonDataExchange.getDefault().isConnected());
        return mMain.get();
    }

    private Fragment shown() {
        return mMain.get().getFragmentManager().findFragmentById(R.id.container);
    }

    private Fragment selectTab(int index) {
        mMain.get().getActionBar().setSelectedNavigationItem(index);
        Idle.until(() -> true);
        return shown();
    }

    /** The latest intent the activity started for that class, or null. */
    private static Intent started(Activity activity, Class<?> target) {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void tabsShowHomeRecentsContactsAndKeypad() {
        startMain();
        assertTrue(shown() instanceof HomeFragment);
        assertTrue(selectTab(1) instanceof RecentsFragment);
        assertTrue(selectTab(2) instanceof ContactsFragment);
        assertTrue(selectTab(3) instanceof KeypadFragment);
    }

    @Test
    public void contactsAreListedFilteredAndCalledFromTheCard() {
        AddressBook book = AddressBook.install();
        book.add("Anna Bell", "0612345678");
        book.add("Bob Stone", "0698765432");
        mBase.console("set :system:/ep/sip/username 100");
        mBase.console("set :system:/ep/sip/account_apply true");
        IxoundActivity main = startMain();
        ListView list = ((ContactsFragment) selectTab(2)).getListView();
        Idle.until(() -> list.getAdapter().getCount() == 2);

        // The action bar builds its menu through the activity's panel, with each fragment's items.
        RoboMenu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        SearchView search = (SearchView) menu.getItem(menu.size() - 1).getActionView();
        search.setQuery("bob", false);
        Idle.until(() -> list.getAdapter().getCount() == 1);

        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        AlertDialog card = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) card.findViewById(R.id.list)).performItemClick(null, 0, 0);
        Idle.until(() -> CallManager.getDefault().callObject1 != null
                && "0698765432".equals(CallManager.getDefault().callObject1.username));
        mBase.console("hangup");
        Idle.until(() -> !CallManager.callActive());
        book.shutdown();
    }

    @Test
    public void switchToSkypeAndBack() {
        startMain();
        ContactsFragment contacts = (ContactsFragment) selectTab(2);
        contacts.getView().findViewById(R.id.contacts_skype).performClick();
        Idle.until(() -> shown() instanceof SkypeSimpleFragment);

        ((Spinner) shown().getView().findViewById(R.id.spinner1)).setSelection(0);
        Idle.until(() -> shown() == contacts);
    }

    @Test
    public void connectionViewAtStartGoesAwayWhenTheBaseConnects() {
        Flavor.use("regular");
        mMain = Robolectric.buildActivity(IxoundActivity.class).setup();
        IxoundActivity main = mMain.get();
        Intent helper = started(main, AdsPagerActivity.class);
        assertEquals("com.lanvalio.ixound.AdsPagerActivity.Helper", helper.getStringExtra("option"));
        mMain.pause().stop();
        ActivityController<AdsPagerActivity> pager = Robolectric.buildActivity(AdsPagerActivity.class, helper).setup();

        Idle.until(() -> pager.get().isFinishing());
        pager.pause();
        shadowOf(main).receiveResult(helper, Activity.RESULT_CANCELED, null);
        mMain.restart().resume();
        pager.stop().destroy();
        assertNull(started(main, AdsPagerActivity.class));
    }

    @Test
    public void customerMenuOpensTheOperatorPage() {
        Flavor.use("keyyo");
        IxoundActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_customer);
        Intent intent = started(main, WebActivity.class);
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, intent).setup();
        WebView page = (WebView) web.get().findViewById(R.id.webViewMain);
        assertEquals("http://www.operator.example", shadowOf(page).getLastLoadedUrl());
        web.pause().stop().destroy();
    }
}
