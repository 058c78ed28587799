package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Switch;

import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.preferences.DebugPrefFragment;
import com.lanvalio.ixound.preferences.MainPreference;
import com.lanvalio.ixound.preferences.SystemPrefFragment;

import java.util.ArrayList;
import java.util.List;

import lemonbase.LemonBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Part 1 of the link to the base, over TCP against the base stand-in: handshake, settings, network, link loss. */
@RunWith(RobolectricTestRunner.class)
public class LemonLinkTest {

    private LemonBase base;
    private final LemonDataExchange lde = LemonDataExchange.getDefault();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startBase() throws InterruptedException {
        // The port is the app's own; another run on this machine may hold it for a while.
        for (int i = 0; base == null; i++) {
            try {
                base = LemonBase.start(LemonBase.PORT);
            } catch (java.io.UncheckedIOException e) {
                if (i == 300)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopBase() {
        // Screens left running would stay subscribed to the app's event bus for the next tests.
        for (ActivityController<?> screen : screens)
            screen.close();
        base.stop();
        Idle.until(() -> !lde.isConnected());
    }

    private <T extends android.app.Activity> ActivityController<T> open(Class<T> activity, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(activity, intent).setup();
        screens.add(screen);
        return screen;
    }

    private static String pref(String key) {
        return IxoundApplication.getPrefs().getString(key, "");
    }

    /** Starts the main screen, which opens the link; returns once the base's settings are in. */
    private ActivityController<IxoundActivity> startApp() {
        ActivityController<IxoundActivity> main = open(IxoundActivity.class, null);
        Idle.until(() -> lde.isConnected() && pref(":runtime:/board/mac").length() > 0);
        return main;
    }

    private ActivityController<MainPreference> openSettings(String fragment) {
        Intent intent = new Intent(IxoundApplication.getInstance(), MainPreference.class);
        if (fragment != null) {
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment);
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        }
        return open(MainPreference.class, intent);
    }

    private static boolean hasHeader(MainPreference settings, String fragment) {
        ListAdapter headers = settings.getListView().getAdapter();
        for (int i = 0; i < headers.getCount(); i++) {
            if (fragment.equals(((PreferenceActivity.Header) headers.getItem(i)).fragment))
                return true;
        }
        return false;
    }

    @Test
    public void appConnectsOverTcpAndShowsTheBaseOnHomeAndInSettings() {
        base.console("set :ixound:/debug_disable true");
        IxoundActivity main = startApp().get();

        assertEquals(11, lde.getApiVersion());
        assertFalse(lde.isDock());
        assertEquals("00:00:5e:00:53:01", pref(":runtime:/board/mac"));
        // Home lists the base's notifications (voicemail, firmware update, account to create).
        ViewGroup notifications = main.findViewById(R.id.notifParentLayout);
        Idle.until(() -> notifications.getChildCount() == 3);

        MainPreference settings = openSettings(null).get();
        assertTrue(hasHeader(settings, SystemPrefFragment.class.getName()));
        assertFalse(hasHeader(settings, DebugPrefFragment.class.getName()));
    }

    @Test
    public void systemScreenShowsTheBaseValuesAndSendsAChange() {
        startApp();
        MainPreference settings = openSettings(SystemPrefFragment.class.getName()).get();
        PreferenceFragment system = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        EditTextPreference name = (EditTextPreference) system.findPreference(":system:/iap/accessory_name");
        assertEquals("Lemon Base", name.getSummary());

        name.setText("Kitchen");

        Idle.until(() -> base.console("get :system:/iap/accessory_name").equals("Kitchen"));
        assertEquals("Kitchen", name.getSummary());
    }

    @Test
    public void aFlagFromTheBaseHidesItsOptionOnTheSystemScreen() {
        startApp();
        MainPreference settings = openSettings(SystemPrefFragment.class.getName()).get();
        PreferenceFragment system = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertNotNull(system.findPreference(":ixound:/firmware/factory_reset"));

        base.console("set :ixound:/firmware/factory_reset_disable true");

        Idle.until(() -> system.findPreference(":ixound:/firmware/factory_reset") == null);
        assertTrue(lde.shouldBeDisabled(":ixound:/firmware/factory_reset"));
    }

    private NetworkFragment openNetwork(ActivityController<NetworkActivity> network) {
        return (NetworkFragment) network.get().getFragmentManager().findFragmentByTag(NetworkActivity.NETWORK_TAG);
    }

    private void enterStatic(NetworkActivity network, String address) {
        ((Switch) network.findViewById(R.id.net_dhcp_nswitch)).setChecked(true);
        ((EditText) network.findViewById(R.id.edit_net_ip_address)).setText(address);
        ((EditText) network.findViewById(R.id.edit_net_sub_mask)).setText("255.255.255.0");
        ((EditText) network.findViewById(R.id.edit_net_router)).setText("192.0.2.254");
        network.findViewById(R.id.network_done).performClick();
    }

    @Test
    public void networkScreenShowsTheBaseAddressesAndSendsStaticSettingsWithNetworkSet() {
        startApp();
        ActivityController<MainPreference> settings = openSettings(SystemPrefFragment.class.getName());
        settings.pause();
        ActivityController<NetworkActivity> network = open(NetworkActivity.class, null);
        assertNotNull(openNetwork(network));
        assertEquals("192.0.2.10", ((EditText) network.get().findViewById(R.id.edit_net_ip_address)).getText().toString());

        enterStatic(network.get(), "192.0.2.77");
        assertTrue(network.get().isFinishing());
        network.pause().stop();
        settings.resume();

        Idle.until(() -> base.console("get :system:/netd/layers/ip/mode").equals("static"));
        assertEquals("192.0.2.77", base.console("get :system:/netd/layers/ip/address"));
        assertEquals("24", base.console("get :system:/netd/layers/ip/prefixlen"));
        Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(IxoundApplication.getInstance().getString(R.string.pref_system_network_reboot),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beforeApi11TheNetworkScreenSendsEachSettingAndRefusesAnInvalidAddress() {
        base.console("api 10");
        startApp();
        assertEquals(10, lde.getApiVersion());

        NetworkActivity refused = open(NetworkActivity.class, null).get();
        enterStatic(refused, "192.0.2.300");
        Idle.until(() -> true);
        assertEquals("dhcp", base.console("get :system:/netd/layers/ip/mode"));

        NetworkActivity network = open(NetworkActivity.class, null).get();
        enterStatic(network, "192.0.2.78");
        Idle.until(() -> base.console("get :system:/netd/layers/ip/address").equals("192.0.2.78"));
        assertEquals("static", base.console("get :system:/netd/layers/ip/mode"));
        assertEquals(IxoundApplication.getInstance().getString(R.string.pref_system_network_reboot),
                pref(":ixound:/network"));
    }

    @Test
    public void theLinkDroppingBringsTheScreensBackToTheMainOne() {
        startApp();
        MainPreference settings = openSettings(SystemPrefFragment.class.getName()).get();

        base.console("drop");

        Idle.until(() -> !lde.isConnected());
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(IxoundActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void messagesCutAcrossReadsOrSharingOneAreEachHandled() {
        startApp();

        lde.onIncomingData("{\"cmd\":\"param\",\"key\":\"a\",\"value\":\"x}{\\\"", 0);
        assertEquals("", pref("a"));
        lde.onIncomingData("\"}\n{\"cmd\":\"param\",\"key\":\"b\",\"value\":\"y\"}{\"cmd\":", 0);
        lde.onIncomingData("\"param\",\"key\":\"c\",\"value\":\"z\"}", 0);

        assertEquals("x}{\"", pref("a"));
        assertEquals("y", pref("b"));
        assertEquals("z", pref("c"));
    }
}
