/*
 * Drives the System settings page against the base's console to check two flows. The firmware test
 * first reports an unchanged version, then a newer one. It records what the progress bar shows
 * while the update downloads, then reboots and waits for the new version. The reset test sends a
 * confirmation dialog both ways. Both tests end by waiting for the link to drop, then going back
 * and waiting for the reconnected values, because the base restarts after an install or reset.
 */
package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;
import com.lanvalio.ixound.preferences.SystemPrefFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Firmware update from the System settings page, with its progress and Home banners; factory reset. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest extends OnBase {

    /** What the screen's progress bar shows as each progress report has reached it. */
    public static class Progress {
        /**
         * One entry per event, in arrival order: a number for a progress report seen with the bar
         * visible, else "hidden", "shown" or "gone".
         */
        final List<String> shown = new ArrayList<>();
        /**
         * Must be set before the object is registered, since both handlers read it.
         */
        ProgressBar bar;

        /**
         * Called through the event bus's onEvent naming once registered; it reads the bar's state
         * as it is when the report arrives.
         */
        public void onEvent(NVXEvent.ProgressVisibleEvent event) {
            shown.add(bar.getVisibility() == View.VISIBLE ? "" + bar.getProgress() : "hidden");
        }

        public void onEvent(NVXEvent.ProgressGoneEvent event) {
            // A gone report that still finds the bar visible records "shown", so the final "gone"
            // in the expected list means the bar was really hidden.
            shown.add(bar.getVisibility() == View.VISIBLE ? "shown" : "gone");
        }
    }

    /**
     * Each banner on Home is one child of this layout, so the child count is the number of
     * banners.
     */
    private static int banners(Activity main) {
        return ((ViewGroup) main.findViewById(R.id.notifParentLayout)).getChildCount();
    }

    @Test
    public void updateIsCheckedDownloadedWithProgressAndInstalledByAReboot() {
        mBase.console("firmware 2.0.0");
        IxoundActivity main = startMain();
        PreferenceFragment page = settings(SystemPrefFragment.class);
        tap(page, ":ixound:/firmware/update_check");
        // With the same version reported, the check ends without offering an install option.
        Idle.until(() -> page.findPreference(":ixound:/firmware/update_start") == null);
        // Nothing is cached under key 2 while no update is known.
        assertNull(LemonDataExchange.notifCache.get(2));

        mBase.console("firmware 2.1.0");
        tap(page, ":ixound:/firmware/update_check");
        // A newer version makes the page offer the download and caches its banner text.
        Idle.until(() -> page.findPreference(":ixound:/firmware/update_start") != null);
        assertEquals("Firmware 2.1.0 is available", LemonDataExchange.notifCache.get(2));

        Progress progress = new Progress();
        // The bar is the window's built-in horizontal progress bar, looked up by its platform id
        // rather than an app id.
        progress.bar = page.getActivity().getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("progress_horizontal", "id", "android"));
        // Registered only around the download, so the list holds just this transfer's reports.
        EventBus.getDefault().register(progress);
        tap(page, ":ixound:/firmware/update_start");
        Idle.until(() -> page.findPreference(":ixound:/firmware/update_reboot") != null);
        EventBus.getDefault().unregister(progress);
        // Four reports at 0, 2500, 5000 and 7500 arrive with the bar visible, then one arrives
        // with it hidden, then the gone report.
        assertEquals("[0, 2500, 5000, 7500, hidden, gone]", progress.shown.toString());

        tap(page, ":ixound:/firmware/update_reboot");
        // The reboot drops the link; going back lets the app reconnect and reread the base's
        // values.
        Idle.until(() -> !LemonDataExchange.getDefault().isConnected());
        back();
        Idle.until(() -> "2.1.0".equals(pref(":release:/version/split/build")));
        Idle.until(() -> banners(main) == 2);
        assertEquals(null, LemonDataExchange.notifCache.get(3));
    }

    @Test
    public void factoryResetOnlyAfterItsConfirmation() {
        mBase.console("set :system:/iap/accessory_name Kitchen");
        startMain();
        PreferenceFragment page = settings(SystemPrefFragment.class);

        tap(page, ":ixound:/firmware/factory_reset");
        // Cancelling must leave the base untouched.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Idle.until(() -> !dialog().isShowing());
        assertEquals("Kitchen", mBase.console("get :system:/iap/accessory_name"));

        tap(page, ":ixound:/firmware/factory_reset");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming resets the base, which then drops the link; the name returns to its default.
        Idle.until(() -> !LemonDataExchange.getDefault().isConnected());
        assertEquals("Lemon Base", mBase.console("get :system:/iap/accessory_name"));
        back();
        // After reconnecting, the page shows the default name again.
        Idle.until(() -> "Lemon Base".equals(pref(":system:/iap/accessory_name")));
    }
}
