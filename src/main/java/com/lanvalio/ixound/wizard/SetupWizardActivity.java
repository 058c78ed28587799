/*
 * Runs a multi-step setup wizard in which each step is a separate instance of this activity. The
 * "step" string extra (STEP1 to STEP4) is mapped to mStep in onCreate, which also picks the layout
 * and wires the buttons. Step 1 saves and sends an email address, step 2 offers adding a SIP
 * account, and step 3 a Skype account. Step 4 is reached only after a Skype sign-in when a SIP
 * account exists, and it picks the preferred dial-out service. All buttons share onClick and are
 * told apart by mStep and the view tag. Account screens are started for a result, onActivityResult
 * moves forward, and leaving goes through selectEndDialog and finishWizard.
 */
package com.lanvalio.ixound.wizard;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvalio.ixound.IxoundActivity;
import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.Log;
import com.lanvalio.ixound.NVXBaseActivity;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.SipAccountActivity;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXUtils;

public class SetupWizardActivity extends NVXBaseActivity implements TextWatcher, View.OnClickListener,
        DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {

    /**
     * Values of the "step" extra that onCreate compares against; public so whoever starts this
     * activity can choose which step opens.
     */
    public static final String STEP1 = "com.lanvalio.ixound.wizard.step1";
    public static final String STEP2 = "com.lanvalio.ixound.wizard.step2";
    public static final String STEP3 = "com.lanvalio.ixound.wizard.step3";
    public static final String STEP4 = "com.lanvalio.ixound.wizard.step4";

    /**
     * Internal step numbers held in mStep; StepInvalid is used when the extra matches none of the
     * STEP strings, and then no layout is loaded and onClick matches no branch.
     */
    private static final int StepInvalid = -1;
    private static final int Step1 = 1;
    private static final int Step2 = 2;
    private static final int Step3 = 3;
    private static final int Step4 = 4;

    /**
     * Tags set on buttons so onClick can tell Next, add-SIP and add-Skype apart; steps 2 and 3 use
     * the same wizard_button ID for different actions, so the ID alone would not do.
     */
    private static final String TAG_NEXT = "next";
    private static final String TAG_SIP = "sip";
    private static final String TAG_SKYPE = "skype";

    /**
     * Request codes that onActivityResult uses to tell the SIP account screen from the Skype
     * sign-in screen.
     */
    private static final int REQUEST_CODE_SIP = 1011;
    private static final int REQUEST_CODE_SKYPE = 1012;

    /**
     * Set once per instance in onCreate; every click, menu and refresh handler branches on it.
     */
    private int mStep;

    /**
     * Assigned only on step 1, so checkEnableNext has nothing to do on the other steps.
     */
    private TextView mNextButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        final Intent newIntent = getIntent();
        final Bundle extras = newIntent.getExtras();
        final String step = extras.getString("step");

        if (NVXUtils.safeEquals(step, STEP1)) {
            mStep = Step1;

            setContentView(R.layout.setup_wizard_1);

            final View view = findViewById(android.R.id.content).getRootView();

            final EditText editText = (EditText) view.findViewById(R.id.edit_email);
            // The watcher fires on the setText below while mNextButton is still null, so the check
            // is skipped there and repeated explicitly after the button is found.
            editText.addTextChangedListener(SetupWizardActivity.this);

            editText.setText(IxoundApplication.getPrefs().getString(":system:/ep/ixound/email", ""));

            mNextButton = (TextView) view.findViewById(R.id.wizard_next);
            mNextButton.setOnClickListener(SetupWizardActivity.this);
            mNextButton.setTag(TAG_NEXT);

            final TextView stepTxtView = (TextView) view.findViewById(R.id.wizard_step);
            // Concatenates the wizard_step string with " 1", so the step number always follows
            // whatever that resource holds.
            stepTxtView.setText(getResources().getText(R.string.wizard_step) + " 1");

            checkEnableNext(editText.getText());

        } else if (NVXUtils.safeEquals(step, STEP2)) {
            mStep = Step2;

            setContentView(R.layout.setup_wizard_2);

            final View view = findViewById(android.R.id.content).getRootView();

            // On step 2, wizard_button opens the SIP account screen; on step 3 the same ID is
            // tagged for Skype.
            final TextView addSipButton = (TextView) view.findViewById(R.id.wizard_button);
            addSipButton.setOnClickListener(SetupWizardActivity.this);
            addSipButton.setTag(TAG_SIP);

            final TextView nextBtnTxtView = (TextView) view.findViewById(R.id.wizard_next);
            nextBtnTxtView.setOnClickListener(SetupWizardActivity.this);
            nextBtnTxtView.setTag(TAG_NEXT);

            final TextView stepTxtView = (TextView) view.findViewById(R.id.wizard_step);
            stepTxtView.setText(getResources().getText(R.string.wizard_step) + " 2");

        } else if (NVXUtils.safeEquals(step, STEP3)) {
            mStep = Step3;

            setContentView(R.layout.setup_wizard_3);

            final View view = findViewById(android.R.id.content).getRootView();

            final TextView addSkypeButton = (TextView) view.findViewById(R.id.wizard_button);
            addSkypeButton.setOnClickListener(SetupWizardActivity.this);
            addSkypeButton.setTag(TAG_SKYPE);

            final TextView nextBtnTxtView = (TextView) view.findViewById(R.id.wizard_next);
            nextBtnTxtView.setOnClickListener(SetupWizardActivity.this);
            nextBtnTxtView.setTag(TAG_NEXT);

            final TextView stepTxtView = (TextView) view.findViewById(R.id.wizard_step);
            stepTxtView.setText(getResources().getText(R.string.wizard_step) + " 3");

        } else if (NVXUtils.safeEquals(step, STEP4)) {
            mStep = Step4;

            setContentView(R.layout.setup_wizard_4);

            final View view = findViewById(android.R.id.content).getRootView();

            final TextView sipButton = (TextView) view.findViewById(R.id.wizard_button_sip);
            sipButton.setOnClickListener(SetupWizardActivity.this);
            sipButton.setTag(TAG_SIP);

            final TextView skypeButton = (TextView) view.findViewById(R.id.wizard_button_skype);
            skypeButton.setOnClickListener(SetupWizardActivity.this);
            skypeButton.setTag(TAG_SKYPE);

            final TextView nextBtnTxtView = (TextView) view.findViewById(R.id.wizard_next);
            nextBtnTxtView.setOnClickListener(SetupWizardActivity.this);
            nextBtnTxtView.setTag(TAG_NEXT);

            final TextView stepTxtView = (TextView) view.findViewById(R.id.wizard_step);
            stepTxtView.setText(getResources().getText(R.string.wizard_step) + " 4");

        } else {
            mStep = StepInvalid;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs in onStart rather than onCreate so the Next/Skip labels are re-evaluated each time
        // the step becomes visible again, for example after returning from the SIP or Skype
        // screen.
        checkSkipOrNext();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Step 2 shows Next once hasSip is true and Skip otherwise. Step 3 shows Skip while
     * isSkypeBlank is true, and it also adjusts the Skype button text and footer from the EULA
     * flag. Steps 1 and 4 are left unchanged.
     */
    private void checkSkipOrNext() {
        if (mStep == Step2) {
            final View view = findViewById(android.R.id.content).getRootView();
            final TextView skip;
            skip = (TextView) view.findViewById(R.id.wizard_next);

            if (LemonDataExchange.getDefault().hasSip()) {
                skip.setText(R.string.wizard_next);
            } else {
                skip.setText(R.string.wizard_skip);
            }
        } else if (mStep == Step3) {
            final View view = findViewById(android.R.id.content).getRootView();
            final TextView skip = (TextView) view.findViewById(R.id.wizard_next);
            if (LemonDataExchange.getDefault().isSkypeBlank()) {
                skip.setText(R.string.wizard_skip);
            } else {
                skip.setText(R.string.wizard_next);
            }

            final TextView skype = (TextView) view.findViewById(R.id.wizard_button);
            final TextView footer = (TextView) view.findViewById(R.id.wizard_footer);
            // When the EULA key reports disabled, the footer is hidden and the button reads as a
            // plain add-account action; otherwise the step-3 button text and footer are shown.
            if (LemonDataExchange.getDefault().shouldBeDisabled(":ixound:/skype/eula")) {
                footer.setVisibility(View.INVISIBLE);
                skype.setText(R.string.wizard_add_skype_account);
            } else {
                skype.setText(R.string.wizard_step3_button);
                footer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void checkEnableNext(final CharSequence s) {
        // The step check keeps a stray watcher callback from touching the button outside step 1.
        if (mNextButton != null && mStep == Step1) {
            mNextButton.setEnabled(NVXUtils.isEmailValid(s.toString()));
        }
    }

    private void finishWizard() {
        // CLEAR_TOP with NEW_TASK returns to IxoundActivity and, if it is already in the task,
        // closes every wizard step stacked above it.
        final Intent newActIntent = new Intent(this, IxoundActivity.class);
        newActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newActIntent);
    }

    /**
     * hasSkype means a non-empty stored Skype username. With neither account, a dialog with a
     * "never" checkbox is shown; with one missing, a dialog names it; with both, the wizard
     * finishes without asking. In each dialog No only dismisses and Yes calls finishWizard.
     */
    private void selectEndDialog() {

        final boolean hasSip = LemonDataExchange.getDefault().hasSip();
        final boolean hasSkype = !IxoundApplication.getPrefs().getString(":ixound:/skype/username", "").equals("");

        if (!hasSip && !hasSkype) {
            // The checkbox starts as the inverse of ":ixound:/setup_wizard", which defaults to
            // true: unset or true gives an unchecked box, false gives a checked one.
            final boolean[] isChecked = { IxoundApplication.getPrefs().getBoolean(":ixound:/setup_wizard", true) ? false
                    : true };

            new AlertDialog.Builder(this).setTitle(R.string.wizard_skip_wizard)
                    .setMultiChoiceItems(R.array.dialog_wizard_never, isChecked, this)
                    .setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, this).show();
        } else if (!hasSip) {
            new AlertDialog.Builder(this).setTitle(R.string.wizard_skip_sip).setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, this).show();
        } else if (!hasSkype) {
            new AlertDialog.Builder(this).setTitle(R.string.wizard_skip_skype).setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, this).show();
        } else {
            finishWizard();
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

        // On step 1 the only registered button is Next, so the clicked view is not inspected.
        if (mStep == Step1) {
            // Step 1
            final View view = findViewById(android.R.id.content).getRootView();

            final EditText editText = (EditText) view.findViewById(R.id.edit_email);
            final String value = editText.getText().toString();

            // commit writes synchronously before the address is sent through setParameter and step
            // 2 is opened.
            SharedPreferences.Editor prefEditor = IxoundApplication.getPrefs().edit();
            prefEditor.putString(":system:/ep/ixound/email", value);
            prefEditor.commit();

            // Send the message
            LemonDataExchange.getDefault().setParameter(":system:/ep/ixound/email", value);

            // Step 2 opens as a new instance on top of this one, so step 1 stays on the back stack
            // and home on step 2 returns to it.
            final Intent newIntent = new Intent(this, SetupWizardActivity.class);
            newIntent.putExtra("step", STEP2);
            startActivity(newIntent);

        } else if (mStep == Step2) {
            // Step 2
            final String tag = (String) v.getTag();

            if (NVXUtils.safeEquals(tag, TAG_NEXT)) {
                // Launch Step3
                final Intent newIntent = new Intent(this, SetupWizardActivity.class);
                newIntent.putExtra("step", STEP3);
                startActivity(newIntent);

            } else if (NVXUtils.safeEquals(tag, TAG_SIP)) {
                // Add SIP Account
                final Intent newIntent = new Intent(this, SipAccountActivity.class);
                newIntent.putExtra("com.lanvalio.ixound.sipaccount.TITLE",
                        getResources().getString(R.string.pref_add_sip_account));
                newIntent.putExtra("com.lanvalio.ixound.sipaccount.WIZARD", "true");
                // onActivityResult opens step 3 only on RESULT_OK; a cancelled SIP screen leaves
                // the user on step 2.
                startActivityForResult(newIntent, REQUEST_CODE_SIP);
            }

        } else if (mStep == Step3) {
            // Step 3
            final String tag = (String) v.getTag();

            if (NVXUtils.safeEquals(tag, TAG_SKYPE)) {
                // Add Skype Account
                final Intent newIntent = new Intent(this, SkypeWizardActivity.class);
                // On RESULT_OK, onActivityResult opens step 4 if a SIP account exists and shows
                // the end dialog otherwise.
                startActivityForResult(newIntent, REQUEST_CODE_SKYPE);

            } else if (NVXUtils.safeEquals(tag, TAG_NEXT)) {
                // Request END
                selectEndDialog();
            }

        } else if (mStep == Step4) {
            // Step 4
            final String tag = (String) v.getTag();

            // The dial-out preference is stored as a string, "1" for SIP and "2" for Skype, and
            // settingsDidChange then names the changed key. Any click on step 4, Next included,
            // ends in selectEndDialog; Next leaves the preference unchanged.
            if (NVXUtils.safeEquals(tag, TAG_SIP)) {
                // Preferred Dial Out SIP
                IxoundApplication.storeInSharedPreference(":ixound:/voip/dial_out", Integer.toString(1));

                // Send the message
                LemonDataExchange.getDefault().settingsDidChange(":ixound:/voip/dial_out");

            } else if (NVXUtils.safeEquals(tag, TAG_SKYPE)) {
                // Preferred Dial Out SKYPE
                IxoundApplication.storeInSharedPreference(":ixound:/voip/dial_out", Integer.toString(2));

                // Send the message
                LemonDataExchange.getDefault().settingsDidChange(":ixound:/voip/dial_out");
            }

            // Request END
            selectEndDialog();
        }
    }

    public void onClick(final DialogInterface dialog, final int which) {

        // Only the positive button reaches finishWizard; the negative buttons were given a null
        // listener, and checkbox toggles go to the three-argument onClick.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            finishWizard();
        }
    }

    public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
        SharedPreferences.Editor prefEditor = IxoundApplication.getPrefs().edit();
        // Stores the inverse of the checkbox, matching how selectEndDialog derives its initial
        // state: checking writes false and unchecking writes true. The write happens on each
        // toggle, even if the dialog is then closed with No.
        prefEditor.putBoolean(":ixound:/setup_wizard", !isChecked);
        prefEditor.commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // On step 1 home asks for confirmation through selectEndDialog; on later steps it finishes
        // this instance and returns to the activity below it.
        if (mStep == Step1) {
            // Request END
            selectEndDialog();
        } else {
            finish();
        }
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult");

        // Any result other than RESULT_OK leaves the user on the current step.
        if (requestCode == REQUEST_CODE_SIP) {
            // coming back from SIP accounts
            if (resultCode == RESULT_OK) {
                // Launch Step3
                final Intent newIntent = new Intent(this, SetupWizardActivity.class);
                newIntent.putExtra("step", STEP3);
                startActivity(newIntent);
            }
        } else if (requestCode == REQUEST_CODE_SKYPE) {
            // coming back from Skype accounts
            if (resultCode == RESULT_OK) {
                // Step 4 chooses between SIP and Skype dial-out, so it is shown only when a SIP
                // account exists; otherwise the end dialog follows the Skype sign-in directly.
                if (LemonDataExchange.getDefault().hasSip()) {
                    // Launch Step4
                    final Intent newIntent = new Intent(this, SetupWizardActivity.class);
                    newIntent.putExtra("step", STEP4);
                    startActivity(newIntent);
                } else {
                    // Request END
                    selectEndDialog();
                }
            }
        }
    }
}
