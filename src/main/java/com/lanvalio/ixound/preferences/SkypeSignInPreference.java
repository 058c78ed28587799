/*
 * Shows a sign-in dialog with username, password and a checkbox, pre-filled from shared
 * preferences. On accept it saves the checkbox value and passes all three values to skypeSignIn.
 * The view fields are bound again each time the dialog is built, so onDialogClosed reads the views
 * of the dialog just shown.
 */
package com.lanvalio.ixound.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.LemonDataExchange;

public class SkypeSignInPreference extends DialogPreference {
	/**
	 * Checkbox value, persisted as this preference's own boolean; this class never writes the
	 * credentials.
	 */
	private boolean mCurrentValue;
	private EditText mUsername;
	private EditText mPassword;
	private CheckBox mCheck;
	
	public SkypeSignInPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; the builder takes the view through setView below.
		View inView = inflater.inflate(R.layout.login_dialog, null);
		
		mUsername = (EditText) inView.findViewById(R.id.edit_username);
		mPassword = (EditText) inView.findViewById(R.id.edit_password);
		mCheck = (CheckBox)inView.findViewById(R.id.checkbox);
		mCheck.setChecked(mCurrentValue);
		
		// Both fields start empty when these keys have never been stored.
		String userName = getPreferenceManager().getSharedPreferences().getString(":ixound:/skype/username", "");
		String password = getPreferenceManager().getSharedPreferences().getString(":ixound:/skype/password", "");
		
		mUsername.setText(userName);
		mPassword.setText(password);
		
		builder.setView(inView);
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
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			String username= mUsername.getText().toString();
			String password= mPassword.getText().toString();
			// The checkbox is read only on accept, so cancelling keeps the earlier value for the
			// next opening.
			mCurrentValue = mCheck.isChecked();
			
			persistBoolean(mCurrentValue);
			LemonDataExchange.getDefault().skypeSignIn(username, password, mCurrentValue);
		}
	}
}
