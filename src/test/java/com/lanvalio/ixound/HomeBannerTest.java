/*
 * Checks Home's banners against notifications the base sends through its console: a count appears
 * in the voicemail text, an alert comes and goes, and tapping a banner opens a dialog or a
 * settings page. The second test follows a banner through a dialog and the tethering settings
 * screen back to the app's settings.
 */
package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import com.lanvalio.ixound.preferences.MainPreference;
import com.lanvalio.ixound.preferences.SystemPrefFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home's banners: what the base reports appears, a tap acts on it, and the base's clearing takes it away. */
@RunWith(RobolectricTestRunner.class)
public class HomeBannerTest extends OnBase {

    @Test
    public void bannersAppearAreTappedAndGoAway() {
        IxoundActivity main = startMain();
        Idle.until(() -> banner(main, HomeFragment.NOTIFICATION_VOICEMAIL) != null);
        // Kept so it can still be clicked after the alert banner has come and gone.
        TextView voicemail = banner(main, HomeFragment.NOTIFICATION_VOICEMAIL);
        // The base starts with two messages, which fill the count in the formatted text.
        assertEquals(main.getString(R.string.notification_you_have_messages, 2), voicemail.getText().toString());

        mBase.console("notif 7 Storm warning");
        Idle.until(() -> banner(main, HomeFragment.NOTIFICATION_ALERT) != null);
        assertEquals("Storm warning", banner(main, HomeFragment.NOTIFICATION_ALERT).getText().toString());
        // The same notification number with no text clears that banner.
        mBase.console("notif 7");
        Idle.until(() -> banner(main, HomeFragment.NOTIFICATION_ALERT) == null);

        // No voicemail number is set: the tap says so, and the base clears its banner.
        voicemail.performClick();
        Idle.until(() -> banner(main, HomeFragment.NOTIFICATION_VOICEMAIL) == null);
        assertEquals(main.getString(R.string.dialog_message_no_voicemail), shadowOf(dialog()).getMessage());

        // The update banner opens settings straight at the System page, named by the fragment
        // extra.
        banner(main, HomeFragment.NOTIFICATION_SWUP).performClick();
        Intent settings = started(main, MainPreference.class);
        assertEquals(SystemPrefFragment.class.getName(), settings.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
    }

    @Test
    public void updateSharedByThePhoneLeadsToTheFirmwarePage() {
        IxoundActivity main = startMain();
        mBase.console("notif 12 Downloading the update");
        Idle.until(() -> banner(main, HomeFragment.NOTIFICATION_TETHER_SWUP) != null);

        banner(main, HomeFragment.NOTIFICATION_TETHER_SWUP).performClick();
        // The negative button here leads to the tethering settings screen, started for a result.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Idle.until(() -> !dialog().isShowing());
        Intent tethering = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.settings.TetherSettings", tethering.getComponent().getClassName());
        // Only once that screen reports success does the banner go and the app's settings open.
        shadowOf(main).receiveResult(tethering, Activity.RESULT_OK, null);

        Idle.until(() -> banner(main, HomeFragment.NOTIFICATION_TETHER_SWUP) == null);
        assertNotNull(started(main, MainPreference.class));
    }
}
