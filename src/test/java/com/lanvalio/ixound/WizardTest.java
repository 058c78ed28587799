/*
 * Drives the app's wizards through Robolectric against the base that mBase answers for: each test
 * starts the main screen, follows the activity it launches, types into fields and clicks, then
 * waits with Idle.until until the base's console or the app's preferences show the expected value.
 * The setup wizard is four SetupWizardActivity screens, each followed from the one before; the SIP
 * and Skype screens it opens hand their result back to their step through receiveResult after
 * back(), which the test passes on by hand. Requests the base sends while the main screen is away
 * are checked to be kept in LemonDataExchange and acted on when it returns.
 */
package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.preferences.MainPreference;
import com.lanvalio.ixound.wizard.DockWizardActivity;
import com.lanvalio.ixound.wizard.ProvisioningWizardActivity;
import com.lanvalio.ixound.wizard.SetupWizardActivity;
import com.lanvalio.ixound.wizard.SkypeWizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The setup wizard the base asks for, with its Skype wizard; the dock wizard; the provisioning wizard. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest extends OnBase {

    /**
     * Sets the text straight on the field the wizard reads; an id with no view in that screen
     * gives a NullPointerException.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void setupWizardTakesTheEmailBothAccountsAndTheDefaultService() {
        IxoundActivity main = startMain();
        SetupWizardActivity step1 = follow(main, SetupWizardActivity.class);
        type(step1, R.id.edit_email, "me@example.com");
        step1.findViewById(R.id.wizard_next).performClick();
        // The email reaches the base asynchronously, so the test polls the base's key rather than
        // checking at once.
        Idle.until(() -> "me@example.com".equals(mBase.console("get :system:/ep/ixound/email")));

        SetupWizardActivity step2 = follow(step1, SetupWizardActivity.class);
        step2.findViewById(R.id.wizard_button).performClick();
        SipAccountActivity sip = follow(step2, SipAccountActivity.class);
        // With no provider catalogue to choose from, the blank SIP editor.
        Idle.until(() -> sip.getFragmentManager().findFragmentByTag(SipAccountActivity.SIP_ACCOUNT_TAG) != null);
        // Row 0 of the blank editor is the empty top row, so rows 1 to 3 take values[0] to
        // values[2]: username 100, password pw, domain sip.example.com.
        ListView fields = ((ListFragment) sip.getFragmentManager().findFragmentByTag(SipAccountActivity.SIP_ACCOUNT_TAG)).getListView();
        String[] values = {"100", "pw", "sip.example.com"};
        for (int row = 1; row <= 3; row++) {
            shadowOf(fields).performItemClick(row);
            ((EditText) shadowOf(dialog()).getView()).setText(values[row - 1]);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Idle.until(() -> true);
        }
        sip.findViewById(R.id.sip_signin).performClick();
        Idle.until(LemonDataExchange::isSipLoggedIn);
        // Leaving the SIP screen and handing its result code to step 2 is what moves the wizard on
        // to step 3.
        back();
        shadowOf(step2).receiveResult(sip.getIntent(), shadowOf(sip).getResultCode(), null);

        SetupWizardActivity step3 = follow(step2, SetupWizardActivity.class);
        // Step 3 is told apart from step 2 by its button label, since both are the same activity
        // class.
        assertEquals(step3.getString(R.string.wizard_step3_button), ((TextView) step3.findViewById(R.id.wizard_button)).getText());
        step3.findViewById(R.id.wizard_button).performClick();
        SkypeWizardActivity skype = follow(step3, SkypeWizardActivity.class);
        // The Skype licence dialog comes first and must be closed before the Skype fields are
        // filled.
        AlertDialog licence = dialog();
        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> !licence.isShowing());
        type(skype, R.id.edit_username, "echo123");
        type(skype, R.id.edit_password, "secret");
        skype.findViewById(R.id.wizard_signin).performClick();
        Idle.until(LemonDataExchange::isSkypeLoggedIn);
        // Accepting the licence is expected to leave the base's eula_disable key at "true".
        assertEquals("true", mBase.console("get :ixound:/skype/eula_disable"));
        back();
        shadowOf(step3).receiveResult(skype.getIntent(), shadowOf(skype).getResultCode(), null);

        SetupWizardActivity step4 = follow(step3, SetupWizardActivity.class);
        // Choosing Skype as the default service is checked through the base's dial_out key, which
        // must read "2".
        step4.findViewById(R.id.wizard_button_skype).performClick();
        Idle.until(() -> "2".equals(mBase.console("get :ixound:/voip/dial_out")));
        assertNotNull(started(step4, IxoundActivity.class));
    }

    @Test
    public void setupWizardLeftForGoodIsNotShownAgain() {
        IxoundActivity main = startMain();
        SetupWizardActivity step1 = follow(main, SetupWizardActivity.class);
        // Up on step 1 asks through a dialog; its first item and then the positive button leave
        // the wizard, which opens the main screen.
        shadowOf(step1).clickMenuItem(android.R.id.home);
        AlertDialog leave = dialog();
        shadowOf(leave).clickOnItem(0);
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> !leave.isShowing());
        assertNotNull(started(step1, IxoundActivity.class));

        back();
        // The base asks for the setup wizard again, then changes a key; waiting for that key in
        // the preferences gives the request, sent just before, its chance to be acted on before
        // the test checks that no wizard started.
        mBase.console("wizard setup");
        mBase.console("set :system:/iap/accessory_name Kitchen");
        Idle.until(() -> pref(":system:/iap/accessory_name").equals("Kitchen"));
        assertNull(started(main, SetupWizardActivity.class));
    }

    @Test
    public void dockWizardSendsTheEmail() {
        // With the base reporting a dock, the main screen opens the dock wizard in place of the
        // setup wizard.
        mBase.console("dock true");
        IxoundActivity main = startMain();
        DockWizardActivity wizard = follow(main, DockWizardActivity.class);
        View next = wizard.findViewById(R.id.wizard_next);
        // Next stays disabled until an email is typed.
        assertFalse(next.isEnabled());
        type(wizard, R.id.edit_email, "me@example.com");
        next.performClick();

        Idle.until(() -> "me@example.com".equals(mBase.console("get :system:/ep/ixound/email")));
        assertNotNull(started(wizard, IxoundActivity.class));
    }

    private static void confirm(ProvisioningWizardActivity wizard, String email) {
        type(wizard, R.id.edit_email, email);
        wizard.findViewById(R.id.button_confirm).performClick();
    }

    @Test
    public void provisioningWizardCreatesTheAccount() {
        IxoundActivity main = startMain();
        // The Home banner asking for the account opens the wizard while it is to be created.
        Idle.until(() -> banner(main, HomeFragment.NOTIFICATION_PROVISIONING) != null);
        banner(main, HomeFragment.NOTIFICATION_PROVISIONING).performClick();
        ProvisioningWizardActivity wizard = follow(main, ProvisioningWizardActivity.class);
        confirm(wizard, "new@example.com");

        // The Done button shows once the account is created; the SIP login, company state, domain
        // and phone number then come from the base's answer.
        Idle.until(() -> wizard.findViewById(R.id.button_done).getVisibility() == View.VISIBLE);
        Idle.until(LemonDataExchange::isSipLoggedIn);
        assertEquals("restricted", pref(":ixound:/provisioning/company_state"));
        assertEquals("sip.example.com", pref(":system:/ep/provisioning/lanvalio/sip/domain"));
        assertEquals("5550100", ((TextView) wizard.findViewById(R.id.phoneNumber)).getText().toString());
        wizard.findViewById(R.id.button_done).performClick();
        assertTrue(wizard.isFinishing());
        back();
        assertNull(banner(main, HomeFragment.NOTIFICATION_PROVISIONING));
    }

    @Test
    public void provisioningWizardSaysTheEmailIsAlreadyUsed() {
        IxoundActivity main = startMain();
        // Here the wizard is opened by the base's request rather than by the Home banner.
        mBase.console("wizard provisioning");
        confirm(follow(main, ProvisioningWizardActivity.class), "used@example.com");

        Idle.until(() -> dialog() != null && dialog().isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.provisioning_dialog_exist_account),
                shadowOf(dialog()).getMessage());
        // The address the base reports as used leaves the company state at pending.
        assertEquals("pending", pref(":ixound:/provisioning/company_state"));
    }

    @Test
    public void setupWizardAskedForWhileTheMainScreenIsAwayStartsOnItsReturn() {
        IxoundActivity main = startMain();
        // The first wizard is waited for here so that the one checked after back() can only come
        // from the later request.
        Idle.until(() -> started(main, SetupWizardActivity.class) != null);
        open(MainPreference.class, null);
        mBase.console("wizard setup");
        // While Settings covers the main screen, the request is only kept as a flag.
        Idle.until(LemonDataExchange::isDisplayWizard);

        back();
        // Back on the main screen, the kept request starts the wizard and the flag is cleared.
        assertNotNull(started(main, SetupWizardActivity.class));
        assertFalse(LemonDataExchange.isDisplayWizard());
    }

    @Test
    public void endOfTrialReportedWhileTheMainScreenIsAwayIsShownOnItsReturn() {
        Flavor.use("aa");
        IxoundActivity main = startMain();
        acceptAaLicence();
        open(MainPreference.class, null);
        mBase.console("dialog END_CFE");
        // As with the wizard request, the end of trial is only flagged while Settings is in front,
        // and shown as a dialog once the main screen returns.
        Idle.until(LemonDataExchange::isCfeEnd);

        back();
        assertEquals(main.getString(R.string.dialog_message_cfe), shadowOf(dialog()).getMessage());
        assertFalse(LemonDataExchange.isCfeEnd());
    }
}
