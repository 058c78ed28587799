/*
 * Collects an email address, stores it and asks LemonDataExchange to create an account for it,
 * then reveals the resulting phone number. onCreate prefills the field from the provisioning email
 * preference and hides every result view. Confirm is enabled only while NVXUtils.isEmailValid
 * accepts the text. Pressing Confirm hides the keyboard, saves the address, calls
 * provisioningCreateAccount and provisioningNotification, and swaps the button for a progress bar.
 * A Handler then shows the labels, number and Done button one second later. Done or the home
 * button finishes the activity.
 */
package com.lanvalio.ixound.wizard;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.NVXBaseActivity;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXUtils;

public class ProvisioningWizardActivity extends NVXBaseActivity implements TextWatcher, View.OnClickListener {

    /**
     * Enabled only for a valid email; made invisible once pressed, so it cannot be pressed a
     * second time from this screen.
     */
    private TextView mConfirmButton;
    /**
     * Starts INVISIBLE and appears only in the delayed reveal; its click just finishes the
     * activity.
     */
    private TextView mDoneButton;

    private View mTryLabel;
    private View mPhoneLabel;
    private View mPhoneNumber;

    private ProgressBar mProgress;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.provisioning_wizard);

        View view = findViewById(android.R.id.content).getRootView();

        final EditText editText = (EditText) view.findViewById(R.id.edit_email);
        // The watcher is attached before setText, so the prefill fires afterTextChanged while
        // mConfirmButton is still null and the check is skipped.
        editText.addTextChangedListener(ProvisioningWizardActivity.this);

        editText.setText(IxoundApplication.getPrefs().getString(":ixound:/provisioning/lanvalio_account_email", ""));

        final TextView sipNumber = (TextView) view.findViewById(R.id.phoneNumber);
        // sipNumber and mPhoneNumber are the same view (R.id.phoneNumber), hidden until the delayed
        // reveal, which sets the number of the account just created.
        sipNumber.setText(LemonDataExchange.getSipName());

        mConfirmButton = (TextView) view.findViewById(R.id.button_confirm);
        mConfirmButton.setOnClickListener(ProvisioningWizardActivity.this);

        mDoneButton = (TextView) view.findViewById(R.id.button_done);
        mDoneButton.setOnClickListener(ProvisioningWizardActivity.this);
        mDoneButton.setVisibility(View.INVISIBLE);

        // Needed because the afterTextChanged call triggered by setText above ran before
        // mConfirmButton was assigned.
        checkEnableNext(editText.getText());

        // The try label, phone label and number stay hidden until the delayed Runnable shows them
        // after Confirm.
        mTryLabel = findViewById(R.id.tryLabel);
        mTryLabel.setVisibility(View.INVISIBLE);

        mPhoneLabel = findViewById(R.id.phoneLabel);
        mPhoneLabel.setVisibility(View.INVISIBLE);

        mPhoneNumber = findViewById(R.id.phoneNumber);
        mPhoneNumber.setVisibility(View.INVISIBLE);

        mProgress = (ProgressBar) findViewById(R.id.progressBar1);
        mProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void checkEnableNext(final CharSequence s) {
        if (mConfirmButton != null) {
            mConfirmButton.setEnabled(NVXUtils.isEmailValid(s.toString()));
        }
    }

    public void afterTextChanged(final Editable s) {
        checkEnableNext(s);
    }

    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    public void onClick(final View v) {

        // Only the Confirm and Done buttons register this listener; any other ID matches no case
        // and does nothing.
        switch (v.getId()) {
        case R.id.button_confirm: {
            // Hide keyboard
            final EditText editText = (EditText) findViewById(android.R.id.content).getRootView()
                    .findViewById(R.id.edit_email);
            final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            // The address is used as typed; Confirm could only be pressed if it passed
            // isEmailValid.
            final String value = editText.getText().toString();
            // Saved under the same key onCreate reads, so reopening the screen shows this address
            // again.
            IxoundApplication.storeInSharedPreference(":ixound:/provisioning/lanvalio_account_email", value);

            // Launch Account creation
            LemonDataExchange.getDefault().provisioningCreateAccount(value);

            // Send Notification
            LemonDataExchange.getDefault().provisioningNotification();

            // Animate the UI
            mConfirmButton.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.VISIBLE);

            // Created inside a click handler on the UI thread, so the posted Runnable runs on the
            // main looper and may touch the views.
            final Handler handler = new Handler();

            // After 1000 ms the progress bar is hidden and Done and the labels are shown. The
            // number is re-read from getSipName at that moment instead of reusing the value set in
            // onCreate. The reveal is timed and does not wait on a result from
            // provisioningCreateAccount.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgress.setVisibility(View.INVISIBLE);
                    mDoneButton.setVisibility(View.VISIBLE);

                    mTryLabel.setVisibility(View.VISIBLE);

                    mPhoneLabel.setVisibility(View.VISIBLE);
                    ((TextView) mPhoneNumber).setText(LemonDataExchange.getSipName());
                    mPhoneNumber.setVisibility(View.VISIBLE);
                }
            }, 1000);

        }
            break;

        case R.id.button_done:
            // Finishes without setResult, so a caller that started this for a result receives
            // RESULT_CANCELED.
            finish();
            break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        finish();
        return true;
    }
}
