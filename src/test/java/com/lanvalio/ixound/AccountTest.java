/*
 * Robolectric tests that drive the Settings pages and the main screen against a base controlled
 * through mBase.console, covering Skype sign-in, refusal, sign-out and licence gating, the Skype
 * contact list, SIP status and re-registration. Each test starts the main screen with helpers from
 * OnBase, acts on preference pages by key, then waits with Idle.until because the results arrive
 * from the base asynchronously. Account status is checked two ways: the summary text of a status
 * preference, and the drawable resource behind the action bar's presence icon.
 */
package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.preferences.MainPreference;
import com.lanvalio.ixound.preferences.SipPrefFragment;
import com.lanvalio.ixound.preferences.SkypeAccountPrefFragment;
import com.lanvalio.provider.IxoundContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Skype and SIP accounts: signing in and out from Settings, status, Skype contacts. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends OnBase {

    /**
     * Finds the presence ImageView in the action bar's custom view and asks Robolectric's shadow
     * which resource its drawable was created from, so it can be compared with R.drawable ids.
     */
    private static int presence(IxoundActivity main, int id) {
        ImageView icon = main.getActionBar().getCustomView().findViewById(id);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void skypeSignInShowsTheAccountInSettingsAndOnHome() {
        IxoundActivity main = startMain();
        PreferenceFragment page = skypePage();
        signIn(page, "echo123", "secret");

        // Summaries are read only after the sign-in has taken effect.
        Idle.until(LemonDataExchange::isSkypeLoggedIn);
        assertEquals("echo123", summary(page, ":ixound:/skype/name"));
        assertEquals("online", summary(page, ":ixound:/skype/status"));
        // Leaves Settings so the main screen's action bar can be checked.
        back();
        assertEquals("echo123", ((TextView) main.getActionBar().getCustomView().findViewById(R.id.skype_name)).getText());
        assertEquals(R.drawable.ic_skype_presence_online, presence(main, R.id.skype_presence));
    }

    @Test
    public void refusedSkypeSignInSaysWhy() {
        startMain();
        signIn(skypePage(), "echo123", "wrong");

        String reason = RuntimeEnvironment.getApplication().getString(R.string.dialog_message_skype_incorrect_password);
        // Matched with endsWith, since the dialog's message may carry text before the reason.
        Idle.until(() -> String.valueOf(shadowOf(dialog()).getMessage()).endsWith(reason));
        assertFalse(LemonDataExchange.isSkypeLoggedIn());
    }

    @Test
    public void skypeSignOutShowsTheAccountOffline() {
        IxoundActivity main = startMain();
        PreferenceFragment page = skypePage();
        signIn(page, "echo123", "secret");
        Idle.until(LemonDataExchange::isSkypeLoggedIn);

        tap(page, ":ixound:/skype/clear_data");
        // Confirms the sign-out dialog with its positive button.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> !LemonDataExchange.isSkypeLoggedIn());
        assertEquals("offline", summary(page, ":ixound:/skype/status"));
        back();
        assertEquals(R.drawable.ic_skype_presence_offline, presence(main, R.id.skype_presence));
    }

    @Test
    public void skypeContactsAreListedSearchedAndCalled() {
        IxoundActivity main = startMain();
        signIn(skypePage(), "echo123", "secret");
        Idle.until(LemonDataExchange::isSkypeLoggedIn);
        back();
        // Switches to the tab at index 2, where the contacts_skype button is looked up.
        tab(main, 2);
        main.findViewById(R.id.contacts_skype).performClick();
        Idle.until(() -> shown(main) instanceof SkypeSimpleFragment);
        ListView list = ((SkypeSimpleFragment) shown(main)).getListView();
        // Three Skype contacts are expected once signed in; the search for bob leaves one, which
        // is tapped.
        Idle.until(() -> list.getAdapter().getCount() == 3);

        search(main, "bob");
        Idle.until(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));

        // The tapped contact must become the first call object, with its username, before the call
        // is hung up.
        Idle.until(() -> CallManager.getDefault().callObject1 != null
                && "bob.example".equals(CallManager.getDefault().callObject1.username));
        hangUp();
    }

    @Test
    public void sipStatusShowsOnHomeAndInSettingsThenSignsOut() {
        sipAccount();
        IxoundActivity main = startMain();
        Idle.until(LemonDataExchange::isSipLoggedIn);
        assertEquals(R.drawable.ic_sip_presence_online, presence(main, R.id.sip_presence));
        PreferenceFragment page = settings(SipPrefFragment.class);
        assertEquals("online", summary(page, ":ixound:/sip/status"));

        tap(page, ":ixound:/sip/clear_data");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> !LemonDataExchange.isSipLoggedIn());
        assertEquals("offline", summary(page, ":ixound:/sip/status"));
        // The cached SIP username survives the sign-out.
        assertEquals("100", pref(":ixound:/cache/sip/username"));
        back();
        assertEquals(R.drawable.ic_sip_presence_offline, presence(main, R.id.sip_presence));
    }

    @Test
    public void skypeOffersOnlyItsLicenceUntilAccepted() {
        startMain();
        MainPreference headers = open(MainPreference.class, null);
        // Until the licence is accepted, the Skype header carries the licence title instead of the
        // account one.
        String skype = String.valueOf(header(headers, SkypeAccountPrefFragment.class).getTitle(headers.getResources()));
        assertEquals(headers.getString(R.string.menu_skype_eula), skype);

        signIn(settings(SkypeAccountPrefFragment.class), "echo123", "secret");
        // A sign-in attempt is met by the licence dialog and does not log in.
        Idle.until(() -> headers.getString(R.string.dialog_message_eula).equals(shadowOf(dialog()).getMessage()));
        assertFalse(LemonDataExchange.isSkypeLoggedIn());
    }

    @Test
    public void skypeSignOutNotRememberedForgetsTheAccountAndItsContacts() {
        startMain();
        PreferenceFragment page = skypePage();
        signIn(page, "echo123", "secret");
        Idle.until(() -> count(IxoundContract.Contacts.CONTENT_URI) == 3);

        tap(page, ":ixound:/skype/clear_data");
        // Choosing list item 0 before confirming makes the sign-out forget the account: the
        // contacts provider drops to zero rows and the login dialog's username field comes back
        // empty.
        shadowOf(dialog()).clickOnItem(0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> !LemonDataExchange.isSkypeLoggedIn());
        assertEquals(0, count(IxoundContract.Contacts.CONTENT_URI));
        tap(page, ":ixound:/skype/auto_login");
        assertEquals("", ((EditText) dialog().findViewById(R.id.edit_username)).getText().toString());
    }

    @Test
    public void baseAskingToRegisterSignsTheLastSipAccountInAgain() {
        // What the SIP editor keeps of the account it signed in last; the base has lost it.
        IxoundApplication.getPrefs().edit().putString(":ixound:/cache/avaya_1/sip/username", "200")
                .putString(":ixound:/cache/avaya_1/sip/password", "pw").commit();
        // The current-account value names the same account id used in the cache keys stored above.
        mBase.console("set :system:/ep/ixound/cache/sip_current_account avaya_1=Avaya");
        IxoundActivity main = startMain();

        // The base asks the app to register; the username it then holds shows the app answered
        // with the cached credentials.
        mBase.console("register");
        Idle.until(LemonDataExchange::isSipLoggedIn);
        assertEquals("200", mBase.console("get :system:/ep/sip/username"));
        assertEquals(R.drawable.ic_sip_presence_online, presence(main, R.id.sip_presence));
    }
}
