package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.preferences.MainPreference;
import com.lanvalio.ixound.preferences.SoundPrefFragment;
import com.lanvalio.ixound.preferences.SystemPrefFragment;

import lemonbase.LemonBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Settings pages this branch supplies parts of: the network page and the seek bar preference. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private LemonBase mBase;
    private ActivityController<IxoundActivity> mMain;
    private ActivityController<MainPreference> mSettings;

    @Before
    public void connect() {
        mBase = LemonBase.start(LemonBase.PORT);
        mMain = Robolectric.buildActivity(IxoundActivity.class).setup();
        Idle.until(() -> LemonDataExchange.getDefault().isConnected());
    }

    @After
    public void stopAll() {
        mSettings.pause().stop().destroy();
        mMain.pause().stop().destroy();
        mBase.stop();
        Idle.until(() -> !LemonDataExchange.getDefault().isConnected());
    }

    /** Opens one settings page as the header list does. */
    private PreferenceScreen open(Class<?> page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPreference.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        mSettings = Robolectric.buildActivity(MainPreference.class, intent).setup();
        return ((PreferenceFragment) mSettings.get().getFragmentManager().getFragments().get(0)).getPreferenceScreen();
    }

    @Test
    public void networkItemOpensTheNetworkPage() {
        PreferenceScreen screen = open(SystemPrefFragment.class);
        ListAdapter items = screen.getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (":ixound:/network".equals(((Preference) items.getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        Intent intent = shadowOf(mSettings.get()).getNextStartedActivity();
        assertEquals(NetworkActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<NetworkActivity> network = Robolectric.buildActivity(NetworkActivity.class, intent).setup();
        network.get().findViewById(R.id.network_done).performClick();
        assertTrue(network.get().isFinishing());
        network.pause().stop().destroy();
    }

    @Test
    public void seekBarSendsItsValueAndFollowsTheBase() {
        String key = ":system:/general/music_volume";
        PreferenceScreen screen = open(SoundPrefFragment.class);
        FrameLayout parent = new FrameLayout(mSettings.get());
        View row = screen.findPreference(key).getView(null, parent);
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 400, row.getMeasuredHeight());
        SeekBar bar = seekBar(row);

        // The user drags the bar to its right end and lets go.
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth(), 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth(), 1, 0));
        assertEquals("10", IxoundApplication.getPrefs().getString(key, ""));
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
