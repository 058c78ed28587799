package com.lanvalio.ixound.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.lanvalio.ixound.lemon.OnLemonSettingsChangeListener;

/**
 * Preference that displays its persisted value as summary and notifies
 * its listener when clicked.
 */
public class PreferenceValue extends Preference implements Preference.OnPreferenceClickListener {

    private OnLemonSettingsChangeListener onLemonSettingsChangeListener;

    /**
     * Last known persisted string, also shown as the summary.
     */
    String mCurrentValue;

    public PreferenceValue(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceClickListener(this);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restoring reads storage, with "" when nothing is stored. Otherwise the XML default is
        // persisted and must be a String, or the cast throws.
        if (restoreValue) {
            mCurrentValue = this.getPersistedString("");
        } else {
            mCurrentValue = (String) defaultValue;
            persistString(mCurrentValue);
        }
        // Set the summary to reflect the new value.
        this.setSummary(mCurrentValue);
    }

    public void setOnLemonSettingsChangeListener(OnLemonSettingsChangeListener listener) {
        onLemonSettingsChangeListener = listener;
    }

    /**
     * Re-reads storage without notifying the listener.
     */
    public void refresh() {
        mCurrentValue = this.getPersistedString("");
        setSummary(mCurrentValue);
    }

    /**
     * Called when a preference has been clicked.
     *
     * @param preference The preference that was clicked.
     * @return True if the click was handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {

        if (onLemonSettingsChangeListener != null) {
            onLemonSettingsChangeListener.onLemonSettingsChanged(getKey());
        }

        // Returning false lets the framework continue its default click handling.
        return false;
    }
}
