/*
 * Runs the app against the base over TCP, with the base driven by console commands. The tests
 * cover the handshake values, the settings and network screens sending changes, flags that hide
 * options, and a dropped link. A last test feeds split and merged messages straight into the
 * link's parser. Most tests start through startApp, so they begin only once the base's settings
 * have arrived.
 */
package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.lanvalio.ixound.preferences.SipPrefFragment;
import com.lanvalio.ixound.preferences.SystemPrefFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Part 1 of the link to the base, over TCP against the base stand-in: handshake, settings, network, link loss. */
@RunWith(RobolectricTestRunner.class)
public class LemonLinkTest extends OnBase {

    /**
     * Read when each test instance is created, before the app is started.
     */
    private final LemonDataExchange lde = LemonDataExchange.getDefault();

    /** Starts the main screen, which opens the link; returns once the base's settings are in. */
    private IxoundActivity startApp() {
        IxoundActivity main = startMain();
        // The board's MAC address is among the values the base sends; a non-empty value means the
        // settings exchange has happened.
        Idle.until(() -> pref(":runtime:/board/mac").length() > 0);
        return main;
    }

    @Test
    public void appConnectsOverTcpAndShowsTheBaseOnHomeAndInSettings() {
        // With this flag set, the debug settings header must not appear.
        mBase.console("set :ixound:/debug_disable true");
        IxoundActivity main = startApp();

        assertEquals(11, lde.getApiVersion());
        assertFalse(lde.isDock());
        assertEquals("00:00:5e:00:53:01", pref(":runtime:/board/mac"));
        // Home lists the base's notifications (voicemail, firmware update, account to create).
        ViewGroup notifications = main.findViewById(R.id.notifParentLayout);
        // Three banners are expected from the base's initial notifications.
        Idle.until(() -> notifications.getChildCount() == 3);

        MainPreference settings = open(MainPreference.class, null);
        assertNotNull(header(settings, SystemPrefFragment.class));
        assertNull(header(settings, DebugPrefFragment.class));
        // This build's one SIP header is the SIP account page; the account list is flavour aa's.
        assertNotNull(header(settings, SipPrefFragment.class));
        ListAdapter headers = settings.getListView().getAdapter();
        for (int i = 0; i < headers.getCount(); i++) {
            assertNotEquals(R.id.pref_header_sip, ((PreferenceActivity.Header) headers.getItem(i)).id);
        }
    }

    @Test
    public void systemScreenShowsTheBaseValuesAndSendsAChange() {
        startApp();
        PreferenceFragment system = settings(SystemPrefFragment.class);
        EditTextPreference name = (EditTextPreference) system.findPreference(":system:/iap/accessory_name");
        assertEquals("Lemon Base", name.getSummary());

        name.setText("Kitchen");

        // The change travels to the base asynchronously, so the test polls the console until the
        // base holds it.
        Idle.until(() -> mBase.console("get :system:/iap/accessory_name").equals("Kitchen"));
        assertEquals("Kitchen", name.getSummary());
    }

    @Test
    public void aFlagFromTheBaseHidesItsOptionOnTheSystemScreen() {
        startApp();
        PreferenceFragment system = settings(SystemPrefFragment.class);
        assertNotNull(system.findPreference(":ixound:/firmware/factory_reset"));

        // Setting the flag while connected must remove the option from a page that is already
        // open.
        mBase.console("set :ixound:/firmware/factory_reset_disable true");

        Idle.until(() -> system.findPreference(":ixound:/firmware/factory_reset") == null);
        assertTrue(lde.shouldBeDisabled(":ixound:/firmware/factory_reset"));
    }

    private NetworkFragment openNetwork(NetworkActivity network) {
        return (NetworkFragment) network.getFragmentManager().findFragmentByTag(NetworkActivity.NETWORK_TAG);
    }

    /**
     * Fills the static address form and presses done; the subnet mask has 24 leading one bits, so
     * the base is expected to store prefix length 24.
     */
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
        settings(SystemPrefFragment.class);
        NetworkActivity network = open(NetworkActivity.class, null);
        assertNotNull(openNetwork(network));
        assertEquals("192.0.2.10", ((EditText) network.findViewById(R.id.edit_net_ip_address)).getText().toString());

        enterStatic(network, "192.0.2.77");
        // Done closes the screen at once; the settings are sent in the background.
        assertTrue(network.isFinishing());
        back();

        Idle.until(() -> mBase.console("get :system:/netd/layers/ip/mode").equals("static"));
        assertEquals("192.0.2.77", mBase.console("get :system:/netd/layers/ip/address"));
        assertEquals("24", mBase.console("get :system:/netd/layers/ip/prefixlen"));
        Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(IxoundApplication.getInstance().getString(R.string.pref_system_network_reboot),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anInvalidAddressKeepsDhcpWhileTheVlanChangeIsSent() {
        startApp();
        NetworkActivity network = open(NetworkActivity.class, null);
        ((Switch) network.findViewById(R.id.net_vlan_switch)).setChecked(true);
        ((EditText) network.findViewById(R.id.edit_net_vlan_id)).setText("12");
        // The address's last part is over 255, so the static mode is not applied, but the VLAN
        // settings in the same form still reach the base.
        enterStatic(network, "192.0.2.300");

        Idle.until(() -> mBase.console("get :system:/netd/layers/eth0_vlan/id").equals("12"));
        // The VLAN layer becomes the IP layer's parent while the IP mode stays on DHCP.
        assertEquals("eth0_vlan", mBase.console("get :system:/netd/layers/ip/parents"));
        assertEquals("dhcp", mBase.console("get :system:/netd/layers/ip/mode"));
    }

    @Test
    public void beforeApi11TheNetworkScreenSendsEachSettingAndRefusesAnInvalidAddress() {
        // At API 10 the settings are sent one by one rather than all together.
        mBase.console("api 10");
        startApp();
        assertEquals(10, lde.getApiVersion());

        NetworkActivity refused = open(NetworkActivity.class, null);
        enterStatic(refused, "192.0.2.300");
        // A single loop step gives the refused form's work a chance to run before the base is
        // checked.
        Idle.until(() -> true);
        assertEquals("dhcp", mBase.console("get :system:/netd/layers/ip/mode"));

        NetworkActivity network = open(NetworkActivity.class, null);
        enterStatic(network, "192.0.2.78");
        Idle.until(() -> mBase.console("get :system:/netd/layers/ip/address").equals("192.0.2.78"));
        assertEquals("static", mBase.console("get :system:/netd/layers/ip/mode"));
        // The reboot notice is left in the app's network preference, not shown as a toast.
        assertEquals(IxoundApplication.getInstance().getString(R.string.pref_system_network_reboot),
                pref(":ixound:/network"));
    }

    @Test
    public void theLinkDroppingBringsTheScreensBackToTheMainOne() {
        startApp();
        Activity settings = settings(SystemPrefFragment.class).getActivity();

        // Dropping the link from the base side must return an open settings screen to the main
        // screen.
        mBase.console("drop");

        Idle.until(() -> !lde.isConnected());
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(IxoundActivity.class.getName(), back.getComponent().getClassName());
        // Clear-top means the screens above the main one are closed.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void messagesCutAcrossReadsOrSharingOneAreEachHandled() {
        startApp();

        // The first chunk stops inside a string value that holds a brace pair and an escaped
        // quote, so no message is complete yet and key a is still empty.
        lde.onIncomingData("{\"cmd\":\"param\",\"key\":\"a\",\"value\":\"x}{\\\"", 0);
        assertEquals("", pref("a"));
        // This chunk ends a's string and object, carries b whole after a newline, and starts c;
        // braces and quotes inside strings must not split or end a message.
        lde.onIncomingData("\"}\n{\"cmd\":\"param\",\"key\":\"b\",\"value\":\"y\"}{\"cmd\":", 0);
        // Completes c, so all three messages are handled in order.
        lde.onIncomingData("\"param\",\"key\":\"c\",\"value\":\"z\"}", 0);

        assertEquals("x}{\"", pref("a"));
        assertEquals("y", pref("b"));
        assertEquals("z", pref("c"));
    }
}
