package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings pages: each opens with its settings; the network page and the seek bar preference. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends OnBase {

    @Before
    public void connect() {
        startMain();
    }

    @Test
    public void everySettingsPageOpensWithItsSettings() {
        Class<?>[] pages = {HomePrefFragment.class, SkypeAccountPrefFragment.class, SipPrefFragment.class,
                ProvisioningPrefFragment.class, VoIPPrefFragment.class, SoundPrefFragment.class, DebugPrefFragment.class,
                SystemPrefFragment.class, ApplicationPrefFragment.class, LicensePrefFragment.class,
                PartnerPrefFragment.class};
        for (Class<?> page : pages) {
            assertTrue(page.getSimpleName(), settings(page).getPreferenceScreen().getPreferenceCount() > 0);
            back();
        }
    }

    @Test
    public void networkItemOpensTheNetworkPage() {
        PreferenceFragment page = settings(SystemPrefFragment.class);
        tap(page, ":ixound:/network");
        Intent intent = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(NetworkActivity.class.getName(), intent.getComponent().getClassName());

        NetworkActivity network = open(NetworkActivity.class, intent);
        network.findViewById(R.id.network_done).performClick();
        assertTrue(network.isFinishing());
    }

    @Test
    public void seekBarSendsItsValueAndFollowsTheBase() {
        String key = ":system:/general/music_volume";
        PreferenceFragment page = settings(SoundPrefFragment.class);
        FrameLayout parent = new FrameLayout(page.getActivity());
        View row = page.findPreference(key).getView(null, parent);
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 400, row.getMeasuredHeight());
        SeekBar bar = seekBar(row);

        // The user drags the bar to its right end and lets go.
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth(), 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth(), 1, 0));
        assertEquals("10", pref(key));
        Idle.until(() -> "10".equals(mBase.console("get " + key)));

        mBase.console("set " + key + " 3");
        Idle.until(() -> bar.getProgress() == 3);
    }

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
