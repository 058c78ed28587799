/*
 * A preference that draws its own checkbox row and stores its state as a string. onSetInitialValue
 * reads or persists that string and converts it to mBoolValue with NVXUtils.booleanValue, flipped
 * when the inverse XML attribute is set. onBindView puts that state on the checkbox and enables
 * refresh. A click toggles the box, writes the value back through NVXUtils.booleanToString and
 * tells the lemon listener the key. refresh re-reads storage to pick up changes made elsewhere.
 */
package com.lanvalio.ixound.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvalio.ixound.Log;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.NVXUtils;
import com.lanvalio.ixound.lemon.OnLemonSettingsChangeListener;

/**
 * 
 * A {@link Preference} that displays a checkbox in its layout. When the 'inverse' attribute is
 * set, the stored value is the opposite of the checked state, hence the 'Inverse' appellation.
 * 
 */
public class InverseCheckBoxPreference extends Preference implements View.OnClickListener {

    private static final String LANVALIO_NS = "http://lanvalio.com";

    /**
     * The tag is the runtime class name, so subclasses log under their own name.
     */
    private final String TAG = getClass().getName();

    /**
     * When true, the checked state is the opposite of the stored value: a stored value that
     * converts to true shows an unchecked box.
     */
    boolean mInverse;
    String mCurrentValue;
    boolean mBoolValue;
    CheckBox mCheckBox;
    /**
     * Stays false until the first onBindView, so refresh does nothing before a view exists.
     */
    private boolean mAllowRefresh;
    private OnLemonSettingsChangeListener onLemonSettingsChangeListener;

    public InverseCheckBoxPreference(final Context context) {
        super(context);
    }

    public InverseCheckBoxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setValuesFromXml(context, attrs);
    }

    public InverseCheckBoxPreference(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        setValuesFromXml(context, attrs);
    }

    private void setValuesFromXml(final Context context, final AttributeSet attrs) {
        mInverse = attrs.getAttributeBooleanValue(LANVALIO_NS, "inverse", false);
    }

    @Override
    protected View onCreateView(final ViewGroup parent) {
        // If inflation fails, the error is logged and a null layout is returned.
        LinearLayout layout = null;
        try {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            layout = (LinearLayout) inflater.inflate(R.layout.check_box_preference, parent, false);
        } catch (final Exception e) {
            Log.e(TAG, "Error creating inverse checkbox preference", e);
        }
        return layout;
    }

    @Override
    public void onBindView(final View view) {
        super.onBindView(view);

        final TextView displayText = (TextView) view.findViewById(R.id.title);
        displayText.setText(getTitle());
        mCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
        // mBoolValue already has the inversion applied, so the box shows the displayed state, not
        // the raw stored value.
        mCheckBox.setChecked(mBoolValue);

        // The whole row handles the click, not just the checkbox.
        view.setOnClickListener(this);

        mAllowRefresh = true;
    }

    @Override
    protected void onSetInitialValue(final boolean restorePersistedValue,
            final Object defaultValue) {
        if (restorePersistedValue) {
            mCurrentValue = getPersistedString("");
        } else {
            mCurrentValue = (String) defaultValue;
            persistString(mCurrentValue);
        }

        // convert value
        mBoolValue = NVXUtils.booleanValue(mCurrentValue);
        // Example: stored "true" with inverse set gives mBoolValue false, an unchecked box.
        if (mInverse) {
            mBoolValue = !mBoolValue;
        }
    }

    /**
     * Set a {@link OnLemonSettingsChangeListener} to be notified when the
     * value changes.
     * 
     * @param newListener
     *            to be notified when the value changes.
     */
    public void setOnLemonSettingsChangeListener(final OnLemonSettingsChangeListener newListener) {
        onLemonSettingsChangeListener = newListener;
    }

    /**
     * Refresh inner state from preference storage. This is needed to notify change outside
     * preference panel.
     */
    public void refresh() {
        if (mAllowRefresh) {
            // get current value from preferences
            mCurrentValue = getPersistedString("");

            // convert value
            mBoolValue = NVXUtils.booleanValue(mCurrentValue);
            if (mInverse) {
                mBoolValue = !mBoolValue;
            }

            // update UI according to new value
            if (mCheckBox != null) {
                mCheckBox.setChecked(mBoolValue);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v) {
        mBoolValue = !mBoolValue;
        mCheckBox.setChecked(mBoolValue);

        // Inverts back before storing: with inverse set and the box now checked, false is
        // converted. mCurrentValue is passed as the second argument but is not updated here, so it
        // keeps the string read at start or at the last refresh.
        final String newValue = NVXUtils
                .booleanToString(mInverse ? !mBoolValue
                        : mBoolValue, mCurrentValue);
        persistString(newValue);

        if (onLemonSettingsChangeListener != null) {
            // The listener is called only after the new value has been persisted, so it reads the
            // updated value.
            onLemonSettingsChangeListener.onLemonSettingsChanged(getKey());
        }

    }

}
