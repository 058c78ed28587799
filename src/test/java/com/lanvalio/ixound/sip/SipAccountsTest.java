/*
 * Exercises the SIP account screens against the base reached through mBase and a local HTTP server
 * holding a provider catalogue. The helpers build the user's path: startApp seeds base keys with
 * console set commands, starts the main screen into home and waits for the background tasks;
 * settings and sipSettings walk the menus with tap, which finds rows by the text that texts and
 * rows flatten out of each list view; enter, choose and toggle work the editor's rows through
 * their dialogs. Each test then checks the base's keys with console get, the Home action bar, or
 * the provider rows in IxoundContract. The catalogue field is shared between a test and
 * stopCatalogue, which runs after it.
 */
package com.lanvalio.ixound.sip;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.os.AsyncTask;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvalio.ixound.Flavor;
import com.lanvalio.ixound.Idle;
import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.OnBase;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.SipAccountActivity;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.preferences.MainPreference;
import com.lanvalio.provider.IxoundContract;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lemonbase.CatalogueServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * SIP accounts from the app's start, against the base stand-in and the provider catalogue stand-in: adding one from
 * the catalogue, editing the current one, changing it, and the multi-account list.
 */
@RunWith(RobolectricTestRunner.class)
public class SipAccountsTest extends OnBase {

    /**
     * Prefix of the base keys caching accounts; CACHE + "sip_accounts" holds comma-separated
     * id=name pairs, such as "account_1=Alpha Voix,account_2=Delta Call", and CACHE +
     * "account_2/sip/username" one field of account_2.
     */
    private static final String CACHE = ":system:/ep/ixound/cache/";
    /**
     * Null in tests that start no catalogue, which then find no server and get the blank editor.
     */
    private CatalogueServer catalogue;
    private Activity home;

    @After
    public void stopCatalogue() {
        // Tasks are drained first so none queued by the test is still downloading when the server
        // stops; stop(0) also frees the fixed port for the next test's start.
        afterTasks();
        if (catalogue != null)
            catalogue.stop();
    }

    // ---- steps ----

    /** Waits until the app's background tasks queued so far (the catalogue download among them) are done. */
    private static void afterTasks() {
        // execute() puts this empty task on AsyncTask's serial executor, so it runs only after the
        // tasks put there before it; its onPostExecute runs on the main thread, which Idle.until
        // has to let run before done turns true.
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) {
                return null;
            }

            protected void onPostExecute(Void v) {
                done.set(true);
            }
        }.execute();
        Idle.until(done::get);
    }

    /**
     * Each argument is "key value" and becomes "set key value" on the base's console before the
     * app starts, so the app reads these keys on its first contact.
     */
    private void startApp(String... baseKeys) {
        for (String keyValue : baseKeys)
            mBase.console("set " + keyValue);
        home = startMain();
        // Waiting here lets the catalogue download started with the main screen finish before the
        // test looks at providers.
        afterTasks();
    }

    /** Settings, from Home's menu, showing the section of the given header. */
    private MainPreference settings(String header) {
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        MainPreference settings = follow(home, MainPreference.class);
        tap(settings.getListView(), header);
        return settings;
    }

    /** Opens a row of Settings' SIP account section. */
    private SipAccountActivity sipSettings(String row) {
        MainPreference settings = settings("SIP account");
        // The header's page is the first fragment of Settings, and its list holds the rows of the
        // SIP account section.
        tap(settings.getFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list), row);
        return follow(settings, SipAccountActivity.class);
    }

    /** The wizard's list of providers, once its loader has filled it from the catalogue. */
    private static StickyListHeadersListView providers(SipAccountActivity wizard) {
        // The provider list fills asynchronously from a loader, so an empty list right after
        // opening the wizard means nothing yet.
        StickyListHeadersListView providers = wizard.findViewById(R.id.sipProvidersList);
        Idle.until(() -> providers.getAdapter().getCount() > 0);
        return providers;
    }

    private static SipAccountListFragment editor(Activity a) {
        return (SipAccountListFragment) a.getFragmentManager().findFragmentByTag(SipAccountActivity.SIP_ACCOUNT_TAG);
    }

    /**
     * Flattens a view tree depth first: a TextView gives its text, a group joins its children's
     * texts with spaces and any other view gives "", so a row with a label "Username" and a value
     * "bob" reads "Username bob" and a blank row reads "". Empty children still add a separator,
     * and only the ends are trimmed.
     */
    private static String texts(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        List<String> texts = new ArrayList<>();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            texts.add(texts(((ViewGroup) v).getChildAt(i)));
        return String.join(" ", texts).trim();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Rows are built from the adapter with no view to reuse, so rows off screen are read as
        // well.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    /** Taps the first row of the list whose text starts with the given one. */
    private static void tap(ListView list, String text) {
        // Matches by prefix and takes the first match, so "Username" finds "Username Required" or
        // "Username bob", and a shorter text can catch an earlier row; with no match it fails with
        // all rows in the message.
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith(text)) {
                shadowOf(list).performItemClick(i);
                Idle.until(() -> true);
                return;
            }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    private static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.until(() -> true);
    }

    /**
     * The row's dialog holds a single EditText; its text is set and then confirmed with the
     * positive button.
     */
    private static void enter(SipAccountListFragment editor, String label, String value) {
        tap(editor.getListView(), label);
        ((EditText) shadowOf(dialog()).getView()).setText(value);
        ok();
    }

    /**
     * Picks choices by exact toString equality; with no match nothing is clicked and the test only
     * sees it later, in the rows.
     */
    private static void choose(SipAccountListFragment editor, String label, String choice) {
        tap(editor.getListView(), label);
        ListView choices = dialog().getListView();
        for (int i = 0; i < choices.getAdapter().getCount(); i++)
            if (choices.getAdapter().getItem(i).toString().equals(choice))
                shadowOf(choices).performItemClick(i);
        Idle.until(() -> true);
    }

    /**
     * Matches the whole row text exactly, unlike tap, and clicks the checkbox of a row view built
     * for the purpose, which reaches whatever listener the adapter sets on that checkbox.
     */
    private static void toggle(SipAccountListFragment editor, String label) {
        ListView list = editor.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).equals(label))
                row.findViewById(R.id.checkbox_parameter).performClick();
        }
        Idle.until(() -> true);
    }

    /**
     * The same button reads Sign out for the applied account and Save once a setting is changed,
     * and is disabled while a required field is empty.
     */
    private static TextView signIn(SipAccountListFragment editor) {
        return editor.getView().findViewById(R.id.sip_signin);
    }

    /** The SIP account Home shows, once the base has reported its state. */
    private String homeAccount() {
        return texts(home.getActionBar().getCustomView().findViewById(R.id.sip_name));
    }

    // ---- jobs ----

    @Test
    public void addAccountFromTheCatalogue() {
        // The server listens on the fixed PORT that the app's catalogue download reaches in these
        // tests.
        catalogue = CatalogueServer.start(CatalogueServer.PORT);
        startApp();
        SipAccountActivity wizard = sipSettings("Add SIP account");
        StickyListHeadersListView providers = providers(wizard);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < providers.getAdapter().getCount(); i++)
            shown.add(texts(providers.getAdapter().getHeaderView(i, null, providers)) + ": "
                    + texts(providers.getAdapter().getView(i, null, providers)));
        // Sorted by country, each under its country's header; the disabled entry is left out.
        assertEquals(asList("Germany: Gamma Fon", "France: Alpha Voix", "France: Beta Tel", "United Kingdom: Delta Call"), shown);

        tap(providers.getWrappedList(), "Alpha Voix");
        SipAccountListFragment editor = editor(wizard);
        // A catalogue provider fills in the domain, so no Domain row shows, unlike the blank
        // editor in withoutCatalogueTheBlankEditorOpens.
        assertEquals(asList("", "Username Required", "Password Required", "", "Advanced parameters"), rows(editor.getListView()));
        assertFalse(signIn(editor).isEnabled());
        enter(editor, "Username", "alice");
        enter(editor, "Password", "secret");
        signIn(editor).performClick();

        Idle.until(LemonDataExchange::isSipLoggedIn);
        assertTrue(wizard.isFinishing());
        // Each string is "key value": split(" ")[0] gives the key under :system:/ep/ and split("
        // ", 2)[1] the whole value, spaces kept, so "ixound/cache/sip_accounts account_1=Alpha
        // Voix" expects "account_1=Alpha Voix"; the string is also the failure message.
        for (String keyValue : new String[] {"sip/username alice", "sip/password secret", "sip/domain sip.alpha.example",
                "sip/proxy proxy.alpha.example", "sip/dialplan fr", "sip/voicemail 888", "sip/account_apply True",
                "ixound/cache/sip_accounts account_1=Alpha Voix", "ixound/cache/account_1/sip/domain sip.alpha.example"})
            assertEquals(keyValue, keyValue.split(" ", 2)[1], mBase.console("get :system:/ep/" + keyValue.split(" ")[0]));
        backTo(home);
        assertEquals("alice", homeAccount());
        // The presence icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.ic_sip_presence_online, shadowOf(((ImageView) home.getActionBar().getCustomView()
                .findViewById(R.id.sip_presence)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutCatalogueTheBlankEditorOpens() {
        startApp();
        SipAccountActivity wizard = sipSettings("Add SIP account");
        Idle.until(() -> editor(wizard) != null);
        assertEquals(asList("", "Username Required", "Password Required", "Domain Required", "", "Advanced parameters"),
                rows(editor(wizard).getListView()));
        assertFalse(signIn(editor(wizard)).isEnabled());
    }

    @Test
    public void editTheCurrentAccountAndItsAdvancedSettings() {
        // With an applied account on the base, the editor opens on it and its button reads Sign
        // out.
        startApp(":system:/ep/sip/username bob", ":system:/ep/sip/password pw", ":system:/ep/sip/domain sip.home.example",
                ":system:/ep/sip/account_apply True");
        SipAccountActivity account = sipSettings("SIP account");
        SipAccountListFragment editor = editor(account);
        assertEquals(asList("", "Username bob", "Password *****", "Domain sip.home.example", "", "Advanced parameters"),
                rows(editor.getListView()));
        assertEquals("Sign out", signIn(editor).getText().toString());

        // Transport, SRTP, Encrypt audio and Dial plan are rows shown once Advanced parameters is
        // on.
        toggle(editor, "Advanced parameters");
        choose(editor, "Transport", "TCP");
        toggle(editor, "SRTP");
        choose(editor, "Encrypt audio", "Optional");
        choose(editor, "Dial plan", "France");
        assertTrue(rows(editor.getListView()).containsAll(asList("Transport TCP", "TCP port Automatic",
                "Encrypt audio Optional", "Dial plan France")));
        assertEquals("Save", signIn(editor).getText().toString());
        signIn(editor).performClick();

        // The settings reach the base one after another, the dial plan not always last.
        Idle.until(() -> mBase.console("get :system:/ep/sip/dialplan").equals("fr")
                && mBase.console("get :system:/ep/sip/sip_transport").equals("1")
                && mBase.console("get :system:/ep/sip/use_srtp").equals("1"));
        // Only the changed settings are sent; the username stays as seeded.
        assertEquals("bob", mBase.console("get :system:/ep/sip/username"));
        assertTrue(account.isFinishing());
    }

    @Test
    public void changeTheAccount() {
        catalogue = CatalogueServer.start(CatalogueServer.PORT);
        startApp(":system:/ep/sip/username bob", ":system:/ep/sip/password pw", ":system:/ep/sip/domain sip.home.example",
                ":system:/ep/sip/account_apply True");
        SipAccountActivity wizard = sipSettings("Change SIP account");
        // sipOther skips the provider list and opens the blank editor.
        wizard.findViewById(R.id.sipOther).performClick();
        Idle.until(() -> true);
        SipAccountListFragment editor = editor(wizard);
        enter(editor, "Username", "carol");
        enter(editor, "Password", "pw2");
        enter(editor, "Domain", "sip.other.example");
        signIn(editor).performClick();
        backTo(home);

        Idle.until(() -> homeAccount().equals("carol"));
        assertTrue(LemonDataExchange.isSipLoggedIn());
        assertEquals("sip.other.example", mBase.console("get :system:/ep/sip/domain"));
        // The cache was seeded empty, so the new account gets the first id, account_1, with the
        // name Sip Account, and becomes current.
        assertEquals("account_1=Sip Account", mBase.console("get " + CACHE + "sip_current_account"));
    }

    // ---- several accounts ----

    /**
     * Flavour aa's list of SIP accounts, from its Settings header, with Alpha Voix (alice) current and Delta Call (dave)
     * cached by the base.
     */
    private SipMultiAccountsActivity accounts() {
        // Seeds alice as the applied account_1 and dave's fields under account_2 only in the
        // cache, so the list has one active and one inactive account.
        Flavor.use("aa");
        startApp(":system:/ep/sip/username alice", ":system:/ep/sip/password pw1", ":system:/ep/sip/domain sip.alpha.example",
                ":system:/ep/sip/account_apply True", CACHE + "sip_accounts account_1=Alpha Voix,account_2=Delta Call",
                CACHE + "sip_current_account account_1=Alpha Voix", CACHE + "account_1/sip/username alice",
                CACHE + "account_2/sip/username dave", CACHE + "account_2/sip/password pw2",
                CACHE + "account_2/sip/domain sip.delta.example");
        acceptAaLicence();
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        MainPreference settings = follow(home, MainPreference.class);
        // The header that aa's Settings list has (src/flavors/aa/res/xml) in place of this build's SIP account page.
        PreferenceActivity.Header accounts = new PreferenceActivity.Header();
        accounts.id = R.id.pref_header_sip;
        // Only the header's id is set, and position 0 is passed, as the id alone picks the
        // multi-account screen here.
        settings.onHeaderClick(accounts, 0);
        return follow(settings, SipMultiAccountsActivity.class);
    }

    private static ListView list(SipMultiAccountsActivity accounts) {
        return ((ListFragment) accounts.getFragmentManager().getFragments().get(0)).getListView();
    }

    /** Opens the account of that row of the list. */
    private SipAccountActivity pick(SipMultiAccountsActivity accounts, String row) {
        tap(list(accounts), row);
        return follow(accounts, SipAccountActivity.class);
    }

    @Test
    public void theAccountListShowsTheActiveAndTheCachedAccounts() {
        ListView accounts = list(accounts());
        // Section rows Active and Inactive, then a blank separator and the add row, around the
        // accounts read as "name username".
        assertEquals(asList("Active", "Alpha Voix alice", "Inactive", "Delta Call dave", "", "Add SIP account"), rows(accounts));

        // An account the base caches later is listed with the username the base gives for it.
        mBase.console("set " + CACHE + "sip_accounts account_1=Alpha Voix,account_2=Delta Call,account_3=Gamma Fon");
        mBase.console("set " + CACHE + "account_3/sip/username erin");
        Idle.until(() -> rows(accounts).contains("Gamma Fon erin"));
    }

    @Test
    public void switchToAnotherAccount() {
        SipAccountActivity account = pick(accounts(), "Delta Call");
        SipAccountListFragment editor = editor(account);
        // The title comes from the cached name of account_2, and the fields from its cached keys.
        assertEquals("Delta Call", account.getTitle().toString());
        assertEquals(asList("", "Username dave", "Password *****", "Domain sip.delta.example", "", "Advanced parameters"),
                rows(editor.getListView()));
        signIn(editor).performClick();
        backTo(home);

        Idle.until(() -> homeAccount().equals("dave"));
        assertTrue(LemonDataExchange.isSipLoggedIn());
        assertEquals("sip.delta.example", mBase.console("get :system:/ep/sip/domain"));
        // Signing in with the cached account makes it the base's current one: sip_current_account
        // turns to account_2.
        assertEquals("account_2=Delta Call", mBase.console("get " + CACHE + "sip_current_account"));
    }

    @Test
    public void addAnAccountFromTheList() {
        SipAccountListFragment editor = editor(pick(accounts(), "Add SIP account"));
        enter(editor, "Username", "frank");
        enter(editor, "Password", "pw3");
        enter(editor, "Domain", "sip.avaya.example");
        signIn(editor).performClick();
        backTo(home);

        Idle.until(() -> homeAccount().equals("frank"));
        assertTrue(LemonDataExchange.isSipLoggedIn());
        // The new entry, expected as avaya_1=Avaya, is appended after the two seeded ones, where
        // changeTheAccount got account_1=Sip Account with an empty cache.
        assertEquals("account_1=Alpha Voix,account_2=Delta Call,avaya_1=Avaya", mBase.console("get " + CACHE + "sip_accounts"));
    }

    @Test
    public void deleteAnAccountAfterItsConfirmation() {
        SipAccountActivity account = pick(accounts(), "Delta Call");
        // Deleting is a menu item of the account screen, with android.R.id.button1 as its id.
        shadowOf(account).clickMenuItem(android.R.id.button1);
        // The confirmation names the account to delete, not the current one.
        assertEquals("dave", shadowOf(dialog()).getMessage().toString());
        ok();

        Idle.until(() -> !mBase.console("get " + CACHE + "sip_accounts").contains("Delta Call"));
        // The current account, alice, stays applied when another account is deleted.
        assertEquals("alice", mBase.console("get :system:/ep/sip/username"));
        assertTrue(account.isFinishing());
    }

    // ---- rules ----

    @Test
    public void aProviderLeavingTheDomainToTheUserAsksForIt() {
        catalogue = CatalogueServer.start(CatalogueServer.PORT);
        startApp();
        SipAccountActivity wizard = sipSettings("Add SIP account");
        tap(providers(wizard).getWrappedList(), "Beta Tel");
        SipAccountListFragment editor = editor(wizard);
        enter(editor, "Username", "gina");
        enter(editor, "Password", "pw4");
        // Beta Tel gives no domain, so after username and password the Domain row is still
        // required and the button stays disabled until it is filled.
        assertTrue(rows(editor.getListView()).contains("Domain Required"));
        assertFalse(signIn(editor).isEnabled());
        enter(editor, "Domain", "sip.beta.example");
        assertTrue(signIn(editor).isEnabled());
    }

    @Test
    public void theCatalogueIsLoadedAgainOnlyWhenItChanged() {
        catalogue = CatalogueServer.start(CatalogueServer.PORT);
        startApp();
        // Four rows, the enabled entries that addAccountFromTheCatalogue lists.
        assertEquals(4, count(IxoundContract.SipProviders.CONTENT_URI));
        // With the rows deleted and the stored :ixound:/sip/provider value unchanged, leaving and
        // coming back downloads again but loads nothing, so the count stays 0.
        IxoundApplication.getInstance().getContentResolver().delete(IxoundContract.SipProviders.CONTENT_URI, null, null);
        leave();
        comeBack();
        afterTasks();
        assertEquals(0, count(IxoundContract.SipProviders.CONTENT_URI));

        // Once the stored value differs, the next return reloads all four rows.
        IxoundApplication.getPrefs().edit().putString(":ixound:/sip/provider", "an older catalogue").commit();
        leave();
        comeBack();
        afterTasks();
        assertEquals(4, count(IxoundContract.SipProviders.CONTENT_URI));
    }

    @Test
    public void aCatalogueThatCannotBeReadKeepsTheProvidersAndIsReadAgainLater() {
        catalogue = CatalogueServer.start(CatalogueServer.PORT);
        startApp();
        // The stored value of the good catalogue, which each bad answer must leave as it was.
        String loaded = pref(":ixound:/sip/provider");
        // An error page, then a file with a block that is not flat JSON.
        for (String[] answer : new String[][] {{"500", "<html><body><h1>Internal Server Error</h1></body></html>"},
                {"200", "[{\"Country\":\"fr\",\"Name\":[\"Alpha\",\"Voix\"]}]"}}) {
            // From here on every request gets this answer, for the rest of the test.
            catalogue.answer(Integer.parseInt(answer[0]), answer[1]);
            leave();
            comeBack();
            afterTasks();
            assertEquals(answer[1], 4, count(IxoundContract.SipProviders.CONTENT_URI));
            // Rows and stored value are both kept, so the good catalogue still counts as new and
            // is loaded when it is served again.
            assertEquals(loaded, pref(":ixound:/sip/provider"));
        }
    }
}
