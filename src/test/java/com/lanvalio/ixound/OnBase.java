/*
 * Base class for the Robolectric tests. Before each test it starts a LemonBase on its standard
 * port. After each test it closes every screen still open, stops the base, waits for
 * LemonDataExchange to see the link go down and clears the remembered dialer. Screens live on a
 * stack of ActivityControllers: open stops the current top before setting up the new one, back
 * destroys the top and resumes the one below, and follow turns an intent the app started into a
 * screen on that stack. The other helpers drive the base console, settings pages, dialogs, action
 * bar tabs and the content resolver, and most of them wait with Idle.until for the app to react.
 */
package com.lanvalio.ixound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.TelephoneAppIconTask;
import com.lanvalio.ixound.preferences.MainPreference;
import com.lanvalio.ixound.preferences.SkypeAccountPrefFragment;

import java.util.ArrayDeque;
import java.util.Deque;

import lemonbase.LemonBase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app against the base stand-in: screens are opened on top of each other as the app starts them,
 * the one below stopped, and all closed after each test (with the phone's dialer the app found forgotten).
 */
public abstract class OnBase {
    protected LemonBase mBase;
    /**
     * The top of the deque is the screen in front. Every controller pushed by open is popped and
     * closed in stopAll.
     */
    private final Deque<ActivityController<?>> mScreens = new ArrayDeque<>();

    @Before
    public void startBase() {
        mBase = LemonBase.start(LemonBase.PORT);
    }

    @After
    public void stopAll() {
        // Screens close top first, in reverse order of opening, so each one is torn down before
        // the screen it was opened over.
        while (!mScreens.isEmpty()) {
            mScreens.pop().close();
        }
        mBase.stop();
        // The next test's startMain waits for isConnected, so the link must be seen down here or
        // that wait could pass on the old connection.
        Idle.until(() -> !LemonDataExchange.getDefault().isConnected());
        // LemonDataExchange is a shared singleton that outlives the test. Clearing
        // telephoneAppInfo keeps a dialer set by installDialer from carrying into later tests.
        LemonDataExchange.getDefault().telephoneAppInfo = null;
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        if (!mScreens.isEmpty()) {
            // The screen below is paused and stopped, as Android does when a new activity covers
            // it, so its onStop and later onRestart run in tests.
            mScreens.peek().pause().stop();
        }
        // setup() drives the new activity through create, start, postCreate, resume and visible
        // before it is pushed.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        mScreens.push(screen);
        return screen.get();
    }

    /** Opens the screen of that class the activity starts (the latest, once it has). */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        // A one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] intent = new Intent[1];
        // started drains the queue of started intents on each poll, so the wait ends on the first
        // poll that finds one of that class.
        Idle.until(() -> (intent[0] = started(from, type)) != null);
        return open(type, intent[0]);
    }

    /** The latest intent the activity started for that class (the others are dropped), or null. */
    protected static Intent started(Activity from, Class<?> type) {
        Intent found = null;
        // getNextStartedActivity removes each intent it returns. The loop empties the queue, so
        // intents for other classes are lost and a later call sees only newer ones.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            // Intents without an explicit component, such as ACTION_CALL, never match.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                found = i;
            }
        }
        return found;
    }

    /** Closes the top screen and brings back the one below. */
    protected void back() {
        // Needs a screen left below the top, because comeBack then restarts and resumes whatever
        // is on top of the stack.
        mScreens.pop().pause().stop().destroy();
        comeBack();
    }

    /** Closes the screens above that one, one by one, as Back does. */
    protected void backTo(Activity screen) {
        // The screen must be on the stack, since the loop stops only when that very instance is on
        // top.
        while (mScreens.peek().get() != screen) {
            back();
        }
    }

    /** Sends the top screen to the background, as the Home key does. */
    protected void leave() {
        // The screen stays on the stack, so a later comeBack resumes this same one.
        mScreens.peek().pause().stop();
    }

    /** Brings the top screen back from the background. */
    protected void comeBack() {
        mScreens.peek().restart().resume(); // restart starts it too
        Idle.until(() -> true);
    }

    protected IxoundActivity startMain() {
        // A null intent opens IxoundActivity as a plain launch. The wait then holds until the
        // app's link to the base is up.
        IxoundActivity main = open(IxoundActivity.class, null);
        Idle.until(() -> LemonDataExchange.getDefault().isConnected());
        return main;
    }

    /** Accepts flavour aa's own licence, which the main screen shows first, in two pages. */
    protected static void acceptAaLicence() {
        // Each page is taken as the latest AlertDialog and confirmed with its negative button.
        // Waiting for it to close makes the next pass fetch the second page, not the first again.
        for (int page = 0; page < 2; page++) {
            AlertDialog licence = dialog();
            licence.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Idle.until(() -> !licence.isShowing());
        }
    }

    /** Gives the base a SIP account, which it signs in. */
    protected void sipAccount() {
        mBase.console("set :system:/ep/sip/username 100");
        mBase.console("set :system:/ep/sip/account_apply true");
    }

    /** The base ends the calls; waits until the app has none. */
    protected void hangUp() {
        mBase.console("hangup");
        // Waiting for CallIdle means the caller goes on with no call left in CallManager.
        Idle.until(() -> CallManager.state == CallManager.State.CallIdle);
    }

    /** Opens one settings page as the app's own links to it do. */
    protected PreferenceFragment settings(Class<?> page) {
        // EXTRA_SHOW_FRAGMENT together with EXTRA_NO_HEADERS makes PreferenceActivity show just
        // that fragment and no header list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPreference.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        // get(0) relies on the page being the only fragment of the new MainPreference.
        return (PreferenceFragment) open(MainPreference.class, intent).getFragmentManager().getFragments().get(0);
    }

    /** The header of the settings list that opens that page, or null. */
    protected static PreferenceActivity.Header header(MainPreference settings, Class<?> page) {
        // Each adapter item is a Header whose fragment field holds the class name of the page it
        // opens.
        ListAdapter headers = settings.getListView().getAdapter();
        for (int i = 0; i < headers.getCount(); i++) {
            if (page.getName().equals(((PreferenceActivity.Header) headers.getItem(i)).fragment)) {
                return (PreferenceActivity.Header) headers.getItem(i);
            }
        }
        return null;
    }

    /** Taps the row of that key on the page. */
    protected static void tap(PreferenceFragment page, String key) {
        PreferenceScreen screen = page.getPreferenceScreen();
        // The root adapter lists the preferences in order. onItemClick with that index acts as a
        // tap on the row, without the row's view having to be laid out.
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, 0);
                return;
            }
        }
        // A missing key fails the test at once instead of silently tapping nothing.
        throw new AssertionError("no row " + key);
    }

    protected static AlertDialog dialog() {
        // ShadowAlertDialog keeps the latest AlertDialog shown, so callers use this only after the
        // dialog they expect has been shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String summary(PreferenceFragment page, String key) {
        // String.valueOf turns a null summary into the text "null" rather than throwing.
        return String.valueOf(page.findPreference(key).getSummary());
    }

    /** Types a query in the search box of the screen's action bar. */
    protected static void search(Activity screen, String query) {
        // The action bar builds its menu through the activity's panel, with each fragment's items.
        RoboMenu menu = new RoboMenu(screen);
        // onCreatePanelMenu fills the RoboMenu as the action bar would. The search box is taken to
        // be the last item, and setQuery with false types the text without submitting it.
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        ((SearchView) menu.getItem(menu.size() - 1).getActionView()).setQuery(query, false);
    }

    /** A setting as the app has stored it, or empty. */
    protected static String pref(String key) {
        // Reads IxoundApplication's shared preferences. A missing key gives the empty string,
        // never null.
        return IxoundApplication.getPrefs().getString(key, "");
    }

    /** How many rows the app's provider holds under that address. */
    protected static int count(Uri uri) {
        // Every column and row is queried with no selection or order, and the cursor is closed
        // once counted.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The text of Home's banner of that tag, tapped to act on it, or null while there is none. */
    protected static TextView banner(Activity main, String tag) {
        // Banners are children of notifParentLayout, found by their tag. A banner with no child of
        // id text also gives null.
        View banner = main.findViewById(R.id.notifParentLayout).findViewWithTag(tag);
        return banner == null ? null : banner.findViewById(R.id.text);
    }

    /** Selects a tab of the screen's action bar; returns the fragment it shows. */
    protected static Fragment tab(Activity screen, int index) {
        // Selecting the item swaps the fragment in R.id.container, and shown reads it after the
        // wait.
        screen.getActionBar().setSelectedNavigationItem(index);
        Idle.until(() -> true);
        return shown(screen);
    }

    /** The fragment the screen shows in its container. */
    protected static Fragment shown(Activity screen) {
        // Gives null while the container holds no fragment.
        return screen.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Puts the phone's own dialer among the launcher's apps, where the app looks for it. */
    protected static void installDialer(Activity activity) {
        // The ResolveInfo is registered for MAIN with the LAUNCHER category, the query the shadow
        // package manager matches. It carries an ApplicationInfo as well as the class and package
        // names.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.name = "com.android.contacts.activities.DialtactsActivity";
        dialer.activityInfo.packageName = "com.android.contacts";
        dialer.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, dialer);
        // The task runs as the app would run it. The wait ends once the dialer has been stored in
        // LemonDataExchange, which stopAll clears again.
        new TelephoneAppIconTask(activity).execute();
        Idle.until(() -> LemonDataExchange.getDefault().telephoneAppInfo != null);
    }

    /** Accepts the Skype licence on the Skype page, which shows it until then. */
    protected PreferenceFragment skypePage() {
        PreferenceFragment page = settings(SkypeAccountPrefFragment.class);
        // Tapping the EULA row shows the licence dialog, and its positive button accepts it. The
        // wait holds until the base reports eula_disable as true.
        tap(page, ":ixound:/skype/eula_view");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> mBase.console("get :ixound:/skype/eula_disable").equals("true"));
        return page;
    }

    protected static void signIn(PreferenceFragment page, String user, String password) {
        // Tapping auto_login opens the form. This method only fills it in and submits it, so
        // callers wait for the sign-in outcome themselves.
        tap(page, ":ixound:/skype/auto_login");
        AlertDialog form = dialog();
        ((EditText) form.findViewById(R.id.edit_username)).setText(user);
        ((EditText) form.findViewById(R.id.edit_password)).setText(password);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
