/*
 * Confirms SIP sign-out with one "do not remember" checkbox. Clicking the box only changes an
 * in-memory flag. The flag is saved, and sipSignOut requested, only when the user accepts, so
 * cancelling drops the change.
 */
package com.lanvalio.ixound.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.LemonDataExchange;

public class SipSignOutPreference extends DialogPreference implements DialogInterface.OnMultiChoiceClickListener {
	/**
	 * Checkbox state, loaded in onSetInitialValue from storage (false if nothing is stored) or
	 * from the default.
	 */
	private boolean mCurrentValue;
	
	public SipSignOutPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			persistBoolean(mCurrentValue);
			LemonDataExchange.getDefault().sipSignOut();
		}
	}

	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		
		CharSequence[] entries = new CharSequence[] {getContext().getResources().getString(R.string.pref_do_not_remember)};
		// Each opening starts from the last saved or accepted value rather than from the last
		// click.
		boolean[] entryValues = new boolean[] {mCurrentValue};
		builder.setMultiChoiceItems(entries, entryValues, this);
		
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onSetInitialValue (boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			mCurrentValue = getPersistedBoolean(false);
		} else {
			mCurrentValue = (Boolean) defaultValue;
			// With no stored value the default is written at once, so later restores read it back.
			persistBoolean(mCurrentValue);
		}
	}

	@Override
	public void onClick (DialogInterface dialog, int which, boolean isChecked) {
		// Index 0 is the only entry in the list built in onPrepareDialogBuilder.
		if (which == 0) {
			mCurrentValue = isChecked;
		}
	}
}
