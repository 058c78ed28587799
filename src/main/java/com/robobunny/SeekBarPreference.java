/*
 * Keeps an integer from 0 to max in the shared preferences as a decimal string, parsed through
 * NVXUtils.safeParseInt into mCurrentValue. onCreateView stacks the platform title view over a row
 * holding the bar and a value text, and onBindView finds those children by index, so the two
 * methods must stay in step. Dragging only updates the field and the text; the string is written
 * and the listener told when the touch ends, while refresh reloads the stored value without
 * notifying anyone.
 */
package com.robobunny;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvalio.ixound.lemon.NVXUtils;
import com.lanvalio.ixound.lemon.OnLemonSettingsChangeListener;

/**
 * A preference showing a seek bar under its title. The value, from 0 to max, is stored as a String
 * like every lemon setting; the listener is told after the user lets go of the bar.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private int mMax;
    private int mCurrentValue;
    private SeekBar mSeekBar;
    private TextView mValueText;
    private OnLemonSettingsChangeListener onLemonSettingsChangeListener;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read from the android:max attribute, 100 when absent; the bar then runs from 0 to this
        // value.
        mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The platform's title and summary, then a row with the bar and the value.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));
        LinearLayout row = new LinearLayout(getContext());
        // Width 0 with weight 1 lets the bar take all the width the value text leaves.
        row.addView(new SeekBar(getContext()), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView valueText = new TextView(getContext());
        valueText.setPadding(16, 0, 16, 0);
        row.addView(valueText);
        layout.addView(row);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The list may hand over a row that another instance created: the bar is the one in it.
        ViewGroup row = (ViewGroup) ((ViewGroup) view).getChildAt(1);
        mSeekBar = (SeekBar) row.getChildAt(0);
        mValueText = (TextView) row.getChildAt(1);
        // The listener is cleared while max and progress are set, so a reused bar's old progress,
        // or clamping by setMax, cannot reach onProgressChanged and overwrite mCurrentValue.
        mSeekBar.setOnSeekBarChangeListener(null);
        mSeekBar.setMax(mMax);
        mSeekBar.setProgress(mCurrentValue);
        mSeekBar.setOnSeekBarChangeListener(this);
        updateValueText();
    }

    private void updateValueText() {
        mValueText.setText(String.valueOf(mCurrentValue));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Kept as a String because the value is stored as one; it is parsed in onSetInitialValue.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // "0" is the fallback when nothing is stored under the key.
            mCurrentValue = NVXUtils.safeParseInt(getPersistedString("0"));
        } else {
            mCurrentValue = NVXUtils.safeParseInt((String) defaultValue);
            // The default is stored right away, so refresh later reads the same value.
            persistString(String.valueOf(mCurrentValue));
        }
    }

    public void setOnLemonSettingsChangeListener(OnLemonSettingsChangeListener newListener) {
        onLemonSettingsChangeListener = newListener;
    }

    /**
     * Re-reads the stored value, changed outside the preference panel, without telling the
     * listener.
     */
    public void refresh() {
        // The current value is the default, so a missing key leaves it unchanged.
        mCurrentValue = NVXUtils.safeParseInt(getPersistedString(String.valueOf(mCurrentValue)));
        // Null until the first bind; in that case only the field changes and the next onBindView
        // shows it.
        if (mSeekBar != null) {
            mSeekBar.setOnSeekBarChangeListener(null);
            mSeekBar.setProgress(mCurrentValue);
            mSeekBar.setOnSeekBarChangeListener(this);
            updateValueText();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and programmatic setProgress alike while this is the listener;
        // nothing is stored here.
        mCurrentValue = progress;
        updateValueText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Only here is the value written, so a drag is stored once, on release, not at every step.
        persistString(String.valueOf(mCurrentValue));
        // Notified after persisting, so the listener sees the new value.
        if (onLemonSettingsChangeListener != null) {
            onLemonSettingsChangeListener.onLemonSettingsChanged(getKey());
        }
    }
}
