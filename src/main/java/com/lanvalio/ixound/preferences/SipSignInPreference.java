/*
 * Shows a dialog for a sign-in setting that usually has no accept button. Only for the Skype EULA
 * key, and only while the Skype account setting should be disabled, can the user accept.
 * Acceptance then reports this preference's key to the listener given to
 * setOnLemonSettingsChangeListener, if one is set.
 */
package com.lanvalio.ixound.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.OnLemonSettingsChangeListener;

public class SipSignInPreference extends DialogPreference {
	private OnLemonSettingsChangeListener onLemonSettingsChangeListener;

	public SipSignInPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if(positiveResult && onLemonSettingsChangeListener!=null) onLemonSettingsChangeListener.onLemonSettingsChanged(getKey());
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// accept button is hidden except for one special case
		if(!getKey().equals(":ixound:/skype/eula_view") || !LemonDataExchange.getDefault().shouldBeDisabled(":ixound:/skype/account")) {
			// A null label removes the accept button, so onDialogClosed can only see a positive
			// result in the special case above.
			builder.setPositiveButton(null, null);
		}
		
		super.onPrepareDialogBuilder(builder);
	}

	public void setOnLemonSettingsChangeListener(OnLemonSettingsChangeListener listener) {
		this.onLemonSettingsChangeListener = listener;
	}

}
