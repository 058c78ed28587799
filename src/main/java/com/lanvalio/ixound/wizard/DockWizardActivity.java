/*
 * Shows a one-field screen that asks for an email address, prefilled from the
 * ":system:/ep/ixound/email" preference. The Next button stays enabled only while
 * NVXUtils.isEmailValid accepts the text. The activity is its own TextWatcher and click listener,
 * so every edit re-runs checkEnableNext. Pressing Next hands the typed address to
 * LemonDataExchange.dismissedDockWizard and then brings up IxoundActivity through finishWizard.
 */
package com.lanvalio.ixound.wizard;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvalio.ixound.IxoundActivity;
import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.NVXBaseActivity;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXUtils;

public class DockWizardActivity extends NVXBaseActivity implements TextWatcher, View.OnClickListener {

    /**
     * Stays null until onCreate finds it, and checkEnableNext does nothing while it is null.
     */
    private TextView mNextButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.dock_wizard);

        final View view = findViewById(android.R.id.content).getRootView();
        if (view != null) {

            final EditText editText = (EditText) view.findViewById(R.id.edit_email);
            // The watcher is attached before the saved address is written, so the setText below
            // already fires afterTextChanged while mNextButton is still null and the check is
            // skipped; that is why checkEnableNext is called once more after the button is found.
            editText.addTextChangedListener(DockWizardActivity.this);

            editText.setText(IxoundApplication.getPrefs().getString(":system:/ep/ixound/email", ""));

            mNextButton = (TextView) view.findViewById(R.id.wizard_next);
            mNextButton.setOnClickListener(DockWizardActivity.this);

            checkEnableNext(editText.getText());
        }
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
        if (mNextButton != null) {
            mNextButton.setEnabled(NVXUtils.isEmailValid(s.toString()));
        }
    }

    private void finishWizard() {
        final Intent newActIntent = new Intent(this, IxoundActivity.class);
        // CLEAR_TOP with NEW_TASK brings up IxoundActivity, and if an instance is already in the
        // task, the activities above it are closed, this wizard included.
        newActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newActIntent);
    }

    public void afterTextChanged(final Editable s) {
        checkEnableNext(s);
    }

    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    public void onClick(final View v) {

        // Stays empty if the field has no Editable; in that case dismissedDockWizard is skipped
        // but finishWizard still runs.
        String value = "";

        final View view = findViewById(android.R.id.content).getRootView();
        if (view != null) {
            final EditText editText = (EditText) view.findViewById(R.id.edit_email);
            final Editable editable = editText.getText();
            if (editable != null) {
                value = editable.toString();

                LemonDataExchange.getDefault().dismissedDockWizard(value);
            }
        }

        finishWizard();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home/up, or any other action item, closes this screen without calling
        // dismissedDockWizard.
        finish();
        return true;
    }
}
