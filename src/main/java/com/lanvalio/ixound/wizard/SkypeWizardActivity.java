/*
 * Collects a Skype username, password and auto-login choice and passes them to
 * LemonDataExchange.skypeSignIn. onCreate first shows a EULA dialog unless shouldBeDisabled
 * reports the EULA key as disabled. In that dialog, Dismiss finishes the activity and Accept calls
 * skypeAgreementAccepted. The fields are prefilled from the stored Skype preferences, and each
 * edit re-runs checkEnableSignin, so Sign in is enabled only when both fields have text. Sign in
 * returns RESULT_OK, which SetupWizardActivity's REQUEST_CODE_SKYPE branch acts on.
 */
package com.lanvalio.ixound.wizard;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.NVXBaseActivity;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.LemonDataExchange;

public class SkypeWizardActivity extends NVXBaseActivity implements View.OnClickListener, DialogInterface.OnClickListener,
        TextWatcher {

    private TextView mSignin;
    private CheckBox mCheck;
    private EditText mUsername;
    private EditText mPassword;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.skype_wizard);

        final View view = findViewById(android.R.id.content).getRootView();

        // The dialog appears over the form, and this activity is passed as the listener, so both
        // buttons arrive in onClick(DialogInterface, int).
        if (!LemonDataExchange.getDefault().shouldBeDisabled(":ixound:/skype/eula")) {

            new AlertDialog.Builder(this).setTitle(R.string.dialog_title_eula)
                    .setMessage(R.string.pref_skype_eula_message).setNegativeButton(R.string.dismiss, this)
                    .setPositiveButton(R.string.pref_skype_accept, this).show();
        }

        mUsername = (EditText) view.findViewById(R.id.edit_username);
        // The watchers are attached before mSignin is assigned, but the prefill setText calls come
        // after it, so those edits already run the check against the real button.
        mUsername.addTextChangedListener(SkypeWizardActivity.this);

        mPassword = (EditText) view.findViewById(R.id.edit_password);
        mPassword.addTextChangedListener(SkypeWizardActivity.this);

        mCheck = (CheckBox) view.findViewById(R.id.checkbox);

        mSignin = (TextView) view.findViewById(R.id.wizard_signin);
        mSignin.setOnClickListener(SkypeWizardActivity.this);

        // Retrieve Skype user options
        final String username = IxoundApplication.getPrefs().getString(":ixound:/skype/username", "");
        final String password = IxoundApplication.getPrefs().getString(":ixound:/skype/password", "");
        final boolean isChecked = IxoundApplication.getPrefs().getBoolean(":ixound:/skype/auto_login", false);

        mUsername.setText(username);
        mPassword.setText(password);
        mCheck.setChecked(isChecked);

        // Sets the button state from the final field contents after all three stored values have
        // been restored.
        checkEnableSignin();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home/up finishes without setResult, so the caller receives RESULT_CANCELED and stays on
        // its step.
        finish();
        return true;
    }

    private void checkEnableSignin() {
        if (mSignin != null) {
            // Only the lengths are checked: any non-empty username and password, even a single
            // space each, enable Sign in.
            if (mUsername.getText().length() > 0 && mPassword.getText().length() > 0) {
                mSignin.setEnabled(true);
            } else {
                mSignin.setEnabled(false);
            }
        }
    }

    public void onClick(final DialogInterface dialog, final int which) {

        // Declining the EULA finishes without setResult, so the setup wizard sees RESULT_CANCELED
        // and does not advance.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            finish();
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            LemonDataExchange.getDefault().skypeAgreementAccepted();
        }
    }

    /**
     * Only mSignin registers this listener, so every view click here is a sign-in.
     */
    public void onClick(final View v) {
        // Skype Sign In
        final String username = mUsername.getText().toString();
        final String password = mPassword.getText().toString();
        final boolean autoLogin = mCheck.isChecked();

        LemonDataExchange.getDefault().skypeSignIn(username, password, autoLogin);

        // RESULT_OK is returned as soon as skypeSignIn has been called; the outcome of the sign-in
        // is not awaited here.
        setResult(RESULT_OK);
        finish();
    }

    public void afterTextChanged(final Editable s) {
        checkEnableSignin();
    }

    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }
}
