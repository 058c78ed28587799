package com.lanvalio.ixound.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.OnLemonSettingsChangeListener;
import com.lanvalio.ixound.view.IconListAdapter;

/**
 * A list preference whose summary and icon can come from optional entrySummaries and entryImages
 * arrays. Both are indexed in parallel with the entry values.
 */
public class IconListPreference extends ListPreference {
    private static final String LANVALIO_NS = "http://lanvalio.com";

    public TypedArray entryImages;
    public TypedArray entrySummaries;

    private boolean mNoDismiss;
    private IconListAdapter listAdapter;

    private String mCurrentEntry;

    private OnLemonSettingsChangeListener onLemonSettingsChangeListener;

    /*
     * Allows to create such a ListPreference from XML.
     */
    public IconListPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setValuesFromXml(context, attrs);
    }

    /*
     * Allows to create such a ListPreference
     * programmatically.
     */
    public IconListPreference(final Context context) {
        super(context);
    }

    private void setValuesFromXml(final Context context, final AttributeSet attrs) {
        // Returns -1 when the attribute is absent. The array then stays null, and the code below
        // falls back to the entry text and sets no icon.
        int resourceID = attrs.getAttributeResourceValue(LANVALIO_NS, "entryImages", -1);
        if (resourceID > -1) {
            // The cast requires the inflating context to be an Activity; any other Context throws
            // ClassCastException.
            entryImages = ((Activity) context).getResources().obtainTypedArray(
                    resourceID);
        }

        resourceID = attrs.getAttributeResourceValue(LANVALIO_NS, "entrySummaries", -1);
        if (resourceID > -1) {
            entrySummaries = ((Activity) context).getResources().obtainTypedArray(
                    resourceID);
        }

        // With noDismiss, a pick keeps the dialog open and only moves the highlight.
        mNoDismiss = attrs.getAttributeBooleanValue(LANVALIO_NS, "noDismiss", false);
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        final SharedPreferences sharedPreferences = getSharedPreferences();
        int value = 0;
        if (sharedPreferences != null) {
            // With nothing stored, "1" is looked up. If no entry matches, the adapter gets -1 as
            // the selection. With no shared preferences at all, it gets 0.
            value = findIndexOfValue(getSharedPreferences().getString(getKey(), "1"));
        }

        listAdapter = new IconListAdapter(getContext(),
                R.layout.icon_list_row_preference,
                getEntryValues(),
                value,
                this);
        builder.setAdapter(listAdapter, this);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onSetInitialValue(final boolean restorePersistedValue,
            final Object defaultValue) {
        String currentValue;
        if (restorePersistedValue) {
            currentValue = getPersistedString("");
        } else {
            // The default is stored at once, so later reads of the persisted string see it.
            currentValue = (String) defaultValue;
            persistString(currentValue);
        }

        final CharSequence[] entryValues = getEntryValues();
        final CharSequence[] entries = getEntries();
        if (entryValues == null || entries == null) {
            return;
        }

        // The loop does not break. With duplicate values, the last match sets the summary and
        // icon. With no match, both stay unchanged and mCurrentEntry stays null.
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].equals(currentValue)) {
                if (entrySummaries != null) {
                    // use resource ID for the summary
                    mCurrentEntry = entries[i].toString();
                    setSummary(entrySummaries.getResourceId(i, -1));
                } else {
                    // use the current entry string as description
                    mCurrentEntry = entries[i].toString();
                    setSummary(mCurrentEntry);
                }
                if (entryImages != null) {
                    setIcon(entryImages.getResourceId(i, -1));
                }
            }
        }
    }

    /**
     * Persists the value at the given position and updates the summary.
     * 
     * @param which
     *            position of the selected entry.
     */
    public void setResult(final int which) {
        // which must be a valid index into the entry values and into entrySummaries or entryImages
        // when those are set.
        final CharSequence[] entryValues = getEntryValues();
        final CharSequence[] entries = getEntries();
        if (entryValues != null && entries != null) {
            final CharSequence clickedValue = entryValues[which];
            persistString(clickedValue.toString());

            if (entrySummaries != null) {
                // use resource ID for the summary
                mCurrentEntry = entries[which].toString();
                setSummary(entrySummaries.getResourceId(which, -1));
            } else {
                // use the current entry string as description
                mCurrentEntry = entries[which].toString();
                setSummary(mCurrentEntry);
            }

            // listAdapter exists only after onPrepareDialogBuilder, so this branch relies on the
            // dialog having been built.
            if (mNoDismiss) {
                listAdapter.setSelected(which);
                listAdapter.notifyDataSetChanged();
            } else {
                final Dialog currentDialog = getDialog();
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
            }
            // Notified after the value is persisted, so the listener reads the new value.
            if (onLemonSettingsChangeListener != null) {
                onLemonSettingsChangeListener.onLemonSettingsChanged(getKey());
            }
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
    void refresh() {
        // nothing to do if there's no current entry
        if (mCurrentEntry == null) {
            // mCurrentEntry is set once a stored value matched an entry. Preferences that never
            // matched a value are never refreshed here.
            return;
        }

        // get current value from preferences
        final String currentValue = getPersistedString("");

        // update UI according to new value
        final CharSequence[] entryValues = getEntryValues();
        final CharSequence[] entries = getEntries();
        if (entryValues == null || entries == null) {
            return;
        }

        // iterate on all preference values and check change
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].equals(currentValue)) {
                if (entrySummaries != null) {
                    // use resource ID for the summary
                    setSummary(entrySummaries.getResourceId(i, -1));
                } else {
                    // use the current entry string as description
                    mCurrentEntry = entries[i].toString();
                    setSummary(mCurrentEntry);
                }
                if (entryImages != null) {
                    setIcon(entryImages.getResourceId(i, -1));
                }
            }
        }
    }
}
