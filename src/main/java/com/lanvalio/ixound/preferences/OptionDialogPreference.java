/*
 * Dialog preference that calls its OnLemonSettingsChangeListener with its own key when the dialog
 * closes through the positive button, and that removes that button except in one case.
 */
package com.lanvalio.ixound.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXUtils;
import com.lanvalio.ixound.lemon.OnLemonSettingsChangeListener;

/**
 * Dialog preference that notifies its listener when the dialog
 * is closed with a positive result.
 */
public class OptionDialogPreference extends DialogPreference {

    /**
     * Null until set; with no listener, a positive close does nothing beyond the base handling.
     */
    private OnLemonSettingsChangeListener onLemonSettingsChangeListener;

    public OptionDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            if (onLemonSettingsChangeListener != null) {
                onLemonSettingsChangeListener.onLemonSettingsChanged(getKey());
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The positive button is cleared unless the key is ':ixound:/skype/eula_view' and
        // ':ixound:/skype/account' is disabled, so only that case can close positively and reach
        // the listener.
        if (!NVXUtils.safeEquals(getKey(), ":ixound:/skype/eula_view") ||
                !LemonDataExchange.getDefault().shouldBeDisabled(":ixound:/skype/account")) {
            builder.setPositiveButton(null, null);
        }
        super.onPrepareDialogBuilder(builder);
    }

    public void setOnLemonSettingsChangeListener(OnLemonSettingsChangeListener listener) {
        onLemonSettingsChangeListener = listener;
    }
}
