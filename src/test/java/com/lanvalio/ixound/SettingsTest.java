/*
 * Opens each settings page through OnBase.settings and checks its content, the network link, the
 * Sound page kept in step with the base in both directions, and the failure paths of the bug
 * report upload. row maps the laid-out children of a page's list back to their Preference keys,
 * and seekBar finds the volume bar inside a row by searching its views. Base values are set and
 * read through mBase.console and app values through pref, and each change is awaited rather than
 * assumed immediate.
 */
package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.preferences.ApplicationPrefFragment;
import com.lanvalio.ixound.preferences.DebugPrefFragment;
import com.lanvalio.ixound.preferences.HomePrefFragment;
import com.lanvalio.ixound.preferences.LicensePrefFragment;
import com.lanvalio.ixound.preferences.PartnerPrefFragment;
import com.lanvalio.ixound.preferences.ProvisioningPrefFragment;
import com.lanvalio.ixound.preferences.SipPrefFragment;
import com.lanvalio.ixound.preferences.SkypeAccountPrefFragment;
import com.lanvalio.ixound.preferences.SoundPrefFragment;
import com.lanvalio.ixound.preferences.SystemPrefFragment;
import com.lanvalio.ixound.preferences.VoIPPrefFragment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings pages: each opens with its settings; the network page; the Sound page against the base. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends OnBase {

    @Test
    public void everySettingsPageOpensWithItsSettings() {
        startMain();
        Class<?>[] pages = {HomePrefFragment.class, SkypeAccountPrefFragment.class, SipPrefFragment.class,
                ProvisioningPrefFragment.class, VoIPPrefFragment.class, SoundPrefFragment.class, DebugPrefFragment.class,
                SystemPrefFragment.class, ApplicationPrefFragment.class, LicensePrefFragment.class,
                PartnerPrefFragment.class};
        for (Class<?> page : pages) {
            // The class name is the failure message, so an empty page names itself. back closes
            // the page before the next one opens over the main screen.
            assertTrue(page.getSimpleName(), settings(page).getPreferenceScreen().getPreferenceCount() > 0);
            back();
        }
    }

    @Test
    public void networkItemOpensTheNetworkPage() {
        startMain();
        PreferenceFragment page = settings(SystemPrefFragment.class);
        tap(page, ":ixound:/network");
        // Tapping the network row starts NetworkActivity by intent, and the test opens that
        // activity itself from the same intent.
        Intent intent = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(NetworkActivity.class.getName(), intent.getComponent().getClassName());

        NetworkActivity network = open(NetworkActivity.class, intent);
        network.findViewById(R.id.network_done).performClick();
        // The done button finishes the activity.
        assertTrue(network.isFinishing());
    }

    @Test
    public void soundPageFollowsTheBaseAndSendsItsSettings() {
        String volume = ":system:/general/music_volume", voice = ":ixound:/sound_voice_disable";
        // A new install meets a base that already holds Voice prompts (off): the box shows it unticked.
        mBase.console("set " + voice + " true");
        // The voice value was set before the app connected, so the page must show what the base
        // reported on connecting.
        startMain();
        PreferenceFragment page = settings(SoundPrefFragment.class);
        // Rows exist only once laid out, hence the wait before reading the checkbox.
        Idle.until(() -> row(page, voice) != null);
        assertFalse(((CheckBox) row(page, voice).findViewById(R.id.checkbox)).isChecked());

        // The base takes the FMAT filter away: the page is rebuilt without it, the bar still there.
        mBase.console("set :runtime:/alsa/plugins/sabf/5/use_fmat_disable true");
        // The page drops the FMAT preference when the base disables it. The volume row is looked
        // up again afterwards because the list was rebuilt.
        Idle.until(() -> page.findPreference(":runtime:/alsa/plugins/sabf/5/use_fmat") == null);
        Idle.until(() -> row(page, volume) != null);
        SeekBar bar = seekBar(row(page, volume));

        // The user drags the bar to its right end and lets go.
        long now = SystemClock.uptimeMillis();
        // A touch at x equal to the bar's width lands at its right end. A down and an up at the
        // same time make a tap that moves progress to the maximum.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth(), 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth(), 1, 0));
        // The maximum is stored as "10" at once, before the base has echoed the same value.
        assertEquals("10", pref(volume));
        Idle.until(() -> "10".equals(mBase.console("get " + volume)));

        mBase.console("set " + volume + " 3");
        // A value set on the base moves the bar to 3 without any touch.
        Idle.until(() -> bar.getProgress() == 3);

        // Voice prompts on, then off again; the base echoes each value.
        row(page, voice).performClick();
        // The setting is stored inverted: ticking Voice prompts sends false for
        // sound_voice_disable, and unticking it sends true.
        Idle.until(() -> "false".equals(mBase.console("get " + voice)));
        row(page, voice).performClick();
        Idle.until(() -> "true".equals(mBase.console("get " + voice)));
        Idle.until(() -> "true".equals(pref(voice)));

        // The link drops and another phone turns Voice prompts on; the main screen opens the link
        // again on its next start, and the base reports the value again: the page still opens.
        back();
        // drop cuts the link from the base's side. While the link is down, the base takes a value
        // the app has not seen.
        mBase.console("drop");
        Idle.until(() -> !LemonDataExchange.getDefault().isConnected());
        mBase.console("set " + voice + " false");
        // leave and comeBack stop and restart the main screen, which opens the link again.
        leave();
        comeBack();
        Idle.until(() -> LemonDataExchange.getDefault().isConnected());
        mBase.console("set " + volume + " 4"); // reaches the app after all the base reported on connecting
        // Once this later volume value is stored, the values the base sent on connecting, the
        // voice one included, have been handled too.
        Idle.until(() -> "4".equals(pref(volume)));
        PreferenceFragment again = settings(SoundPrefFragment.class);
        Idle.until(() -> row(again, voice) != null);
        // false for voice on the base means prompts on, so the box is ticked.
        assertTrue(((CheckBox) row(again, voice).findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void aFailedBugReportUploadEndsTheSpinnerAndSaysSo() throws Exception {
        // The report address is stored before the app starts, and the test expects an upload to it
        // to fail.
        IxoundApplication.storeInSharedPreference(":ixound:/pref/report_url", "http://127.0.0.1:9/?mac=");
        startMain();
        ApplicationPrefFragment page = (ApplicationPrefFragment) settings(ApplicationPrefFragment.class);
        // The spinner is the framework's progress_circular view in the window, looked up by name
        // because the app's R has no id for it.
        View spinner = page.getActivity().getWindow().getDecorView()
                .findViewById(page.getResources().getIdentifier("progress_circular", "id", "android"));
        // The page has no bug report row; its listener is told as the row would tell it.
        page.onLemonSettingsChanged(":ixound:/bug_report_send");
        // The spinner shows at once, before the upload has finished.
        assertEquals(View.VISIBLE, spinner.getVisibility());

        Idle.until(() -> spinner.getVisibility() != View.VISIBLE);
        String failed = page.getString(R.string.dialog_message_bug_report_nack);
        // A failure ends with the spinner hidden and the bug_report_nack message as the latest
        // toast.
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        // A report server that answers with an error status has not taken the report either.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Status 500 with a length of -1 sends headers and no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        IxoundApplication.storeInSharedPreference(":ixound:/pref/report_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/?mac=");
        page.onLemonSettingsChanged(":ixound:/bug_report_send");
        Idle.until(() -> spinner.getVisibility() != View.VISIBLE);
        // The server is stopped only after the spinner is hidden, so the upload has ended by then.
        server.stop(0);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }

    /** The row of that key in the page's list, or null while it is not laid out. */
    private static View row(PreferenceFragment page, String key) {
        // Only laid-out children are searched. Each child index is offset by the first visible
        // position to find its adapter item, and items that are not a Preference are skipped.
        ListView list = page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Searches the view tree depth first and returns the first SeekBar found, or null.
     */
    private static SeekBar seekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar bar = seekBar(((ViewGroup) view).getChildAt(i));
                if (bar != null) {
                    return bar;
                }
            }
        }
        return null;
    }
}
