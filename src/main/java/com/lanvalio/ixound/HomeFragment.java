/*
 * Builds the home screen: an optional recent-calls panel hosted as a child HomeRecentsFragment,
 * and a stack of tagged notification rows, each switched on or off by a shared preference. While
 * the fragment is resumed it listens on the default EventBus: notification events add or remove
 * single rows, and a connect event rebuilds the screen from LemonDataExchange.notifCache. Each
 * integer notification type maps to a tag string, and that tag finds a row to update or remove.
 * When a row is tapped, the tag selects the action: a preference screen, tethering settings, the
 * provisioning wizard or dialog, or a call into LemonDataExchange.
 */
package com.lanvalio.ixound;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;
import com.lanvalio.ixound.lemon.NVXUtils;
import com.lanvalio.ixound.preferences.MainPreference;
import com.lanvalio.ixound.preferences.ProvisioningPrefFragment;
import com.lanvalio.ixound.preferences.SipPrefFragment;
import com.lanvalio.ixound.preferences.SkypeAccountPrefFragment;
import com.lanvalio.ixound.preferences.SystemPrefFragment;
import com.lanvalio.ixound.wizard.ProvisioningWizardActivity;

import de.greenrobot.event.EventBus;

/**
 * Main activity Home Page
 */

public class HomeFragment extends Fragment implements View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Log tag used by removeAllHomeNotif and onActivityResult.
     */
    public static final String TAG = HomeFragment.class.getName();

    public static final String PRESENCE_TAG = "Presence_Tag";
    public static final String NOT_CONNECTED_TAG = "NotConnected_Tag";

    /**
     * Tag values that onClick checks; a view tagged with SIP_BUTTON or SKYPE_BUTTON opens the
     * matching account preference screen.
     */
    public static final String SIP_BUTTON = "com.lanvalio.ixound.home.SIP";
    public static final String SKYPE_BUTTON = "com.lanvalio.ixound.home.SKYPE";
    /**
     * Notification tags: notificationString and notificationType convert between these strings and
     * integer types, and each string becomes the tag of its notification row so findViewWithTag
     * can locate it. NOTIFICATION_NONE is the fallback for unmapped types.
     */
    public static final String NOTIFICATION_VOICEMAIL = "com.lanvalio.ixound.home.notification.voicemail";
    public static final String NOTIFICATION_REBOOT_SWUP = "com.lanvalio.ixound.home.notification.software_reboot";
    public static final String NOTIFICATION_SWUP = "com.lanvalio.ixound.home.notification.software_update";
    public static final String NOTIFICATION_MISSED_CALLS = "com.lanvalio.ixound.home.notification.missed_calls";
    public static final String NOTIFICATION_ALERT = "com.lanvalio.ixound.home.notification.alert";
    public static final String NOTIFICATION_AD = "com.lanvalio.ixound.home.notification.ad";
    public static final String NOTIFICATION_NONE = "com.lanvalio.ixound.home.notification.none";
    public static final String NOTIFICATION_PROVISIONING = "com.lanvalio.ixound.home.notification.provisioning";
    public static final String NOTIFICATION_RECENTS = "com.lanvalio.ixound.home.notification.recents";
    public static final String NOTIFICATION_NO_CONNECTION ="com.lanvalio.ixound.home.notification.no_connection";
    public static final String NOTIFICATION_SIP_ERROR = "com.lanvalio.ixound.home.notification.sip.error";
    public static final String NOTIFICATION_TETHER_SWUP="com.lanvalio.ixound.home.notification.software_tether";
    public static final String NOTIFICATION_SIP_ALERT="com.lanvalio.ixound.home.notification.sip.alert";

    /**
     * Child fragment currently showing recents; removeHomeRecentView sets it back to null, which
     * turns reloadRecents into a no-op.
     */
    private HomeRecentsFragment mHomeRecent;

    /**
     * Both dialogs use this fragment as their button listener, so onClick(DialogInterface, int)
     * compares against these references to tell which dialog was answered.
     */
    private AlertDialog mUpdate;
    private AlertDialog mProvisioning;

    // Request code for tethered update startup
    private final static int REQUEST_CODE_TETHER = 1003;

    /**
     * Under the EventBus onEvent naming convention this runs on the posting thread; a connect
     * event re-runs the whole home screen refresh.
     */
    public void onEvent(NVXEvent.onConnectEvent event) {
        updateHomeScreen(getView());
    }

    /**
     * This method will be called when a HomeNotifEvent is posted
     */
    public void onEventMainThread(NVXEvent.HomeNotifEvent event) {
        // While the home notification preference is off, incoming notifications are dropped rather
        // than queued; updateHomeScreen redraws whatever LemonDataExchange.notifCache holds when
        // it next runs with the preference on.
        SharedPreferences prefs = IxoundApplication.getPrefs();
        boolean isHomeNotifications = prefs.getBoolean(":ixound:/home/notification/enable",true);
        if (isHomeNotifications)
            addHomeNotifView(event.text,event.type);
    }

    /**
     * This method will be called when a RemoveHomeNotifEvent is posted
     */
    public void onEvent(NVXEvent.RemoveHomeNotifEvent event) {
        // Removes only the row whose tag matches this type; nothing changes when no such row is
        // shown.
        removeHomeNotif(event.type);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Inflate the view
        View view = inflater.inflate(R.layout.home_view, container, false);
        // The recents panel is added at inflation only when its preference is on, with true as the
        // default; later changes to the preference are applied by updateHomeScreen.
        SharedPreferences prefs = IxoundApplication.getPrefs();
        boolean isHomeRecent = prefs.getBoolean(":ixound:/home/recents/enable",true);
        if (isHomeRecent)
            addHomeRecentView(view, inflater);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are received only while the fragment is resumed, so anything posted during a
        // pause is missed; the updateHomeScreen call right after registering rebuilds the
        // notification rows from the cache to catch up.
        EventBus.getDefault().register(this);
        updateHomeScreen(getView());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume; otherwise the bus would keep this fragment as
        // a subscriber.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Show or hide account(sip/skype) and network status
     * Add or remove the Recents view
     * Add or remove all notifications.
     */
    private void updateHomeScreen(View parentView) {

        // A non-null result means the recents panel is attached; together with the preference
        // below, it decides whether the panel is added, removed or left alone.
        View homeRecent = parentView.findViewById(R.id.homeRecentLayout);
        SharedPreferences prefs = IxoundApplication.getPrefs();
        boolean isHomeRecent = prefs.getBoolean(":ixound:/home/recents/enable",true);
        boolean isHomeNotifications = prefs.getBoolean(":ixound:/home/notification/enable",true);
        Activity activity = getActivity();
        // Nothing changes while the fragment is not attached to an activity.
        if (activity != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            // When connected, the recents panel follows its preference and the notification rows
            // are rebuilt; when not connected, all notification rows are cleared.
            if (LemonDataExchange.getDefault().isConnected()) {
                removeNetworkStatusView();
                if (homeRecent != null && !isHomeRecent) {
                    removeHomeRecentView(parentView, homeRecent);
                }
                else if (homeRecent == null && isHomeRecent) {
                    addHomeRecentView(parentView, inflater);
                }
                // Clearing first keeps the rows in step with the cache, so entries no longer
                // cached disappear. Each add inserts at index 0: with cached types 1 and 4 in that
                // order, the type 4 row ends up above the type 1 row.
                removeAllHomeNotif();
                if (LemonDataExchange.notifCache.size() > 0 && isHomeNotifications) {
                    for (int i = 0; i < LemonDataExchange.notifCache.size(); ++i) {
                        // The cache key is used as the notification type and the value as its
                        // text.
                        addHomeNotifView(LemonDataExchange.notifCache.valueAt(i),
                                         LemonDataExchange.notifCache.keyAt(i), parentView, inflater);
                    }
                }
            }
            else {
                removeAllHomeNotif();
                removeAccountView();
            }
        }
    }

    /**
     * The inflated panel goes to the top of recentParentLayout, and a new HomeRecentsFragment is
     * committed into the homeRecentFragment container. The fragment is created only when a
     * FragmentManager is available.
     */
    private void addHomeRecentView(View parentView, LayoutInflater inflater) {
        View homeRecentView = inflater.inflate(R.layout.home_recents_view, null);
        if(homeRecentView != null) {
            LinearLayout layout = (LinearLayout) parentView.findViewById(R.id.recentParentLayout);
            layout.addView(homeRecentView,0);

            //add a fragment
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null)
            {
                mHomeRecent = new HomeRecentsFragment();
                fragmentManager.beginTransaction()
                        .add(R.id.homeRecentFragment,mHomeRecent)
                        .commit();
            }
        }
    }

    /**
     * The child fragment is removed while mHomeRecent still holds it; the reference is then
     * cleared and the panel view detached from recentParentLayout.
     */
    private void removeHomeRecentView(View parentView, View recentView) {
        if(recentView != null) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null)
            {
                fragmentManager.beginTransaction().remove(mHomeRecent).commit();
            }
            mHomeRecent = null;
            LinearLayout layout = (LinearLayout) parentView.findViewById(R.id.recentParentLayout);
             layout.removeView(recentView);
        }
    }

    /**
     * Clear all home notifications
     */
    public void removeAllHomeNotif() {
        Log.d(TAG, "removeAllHomeNotif");
        View view = getView();
        if (view != null) {
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.notifParentLayout);
            // Walks types 1 through 13, converts each to its tag and removes the matching row if
            // one is present; addHomeNotifView keeps at most one row per tag.
            for (int t=1;t<14;++t) {
            	String notif = notificationString(t);
                View previous = layout.findViewWithTag(notif);
                if (previous != null) {
                     layout.removeView(previous);
                }
            }
        }
    }

    /**
     * Remove a home notification
     * @param type notification type
     */
    public void removeHomeNotif(int type) {
        // Does nothing before the view exists or after it is destroyed, because getView() then
        // returns null.
        View view = getView();
        if (view != null) {
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.notifParentLayout);
            String notif = notificationString(type);
            View previous = layout.findViewWithTag(notif);
            if (previous != null) {
                layout.removeView(previous);
            }
        }
    }

    /**
     * Add a Home notification
     * @param text text to be displayed
     * @param type notification type
     */
    public void addHomeNotifView(String text, int type) {
        // Convenience form for event callers: it builds an inflater from the activity and targets
        // this fragment's own view, and does nothing while detached.
        Activity activity = getActivity();
        if (activity != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            addHomeNotifView(text,type,getView(),inflater);
        }
    }

    /**
     * Add a Home notification
     * @param textIn text to be displayed
     * @param type notification type
     * @param parentView parent view
     * @param inflater inflater
     */
    public void addHomeNotifView(String textIn, int type, View parentView, LayoutInflater inflater) {

        LinearLayout layout = (LinearLayout) parentView.findViewById(R.id.notifParentLayout);

        // Only voicemail text (type 1) is rewritten; every other type shows textIn unchanged.
        String text = textIn;
        // The voicemail text carries a count. "any" gives the generic message and "1" the singular
        // string; anything else is parsed as a number, so "5" gives the plural string formatted
        // with 5.
        if (type == 1) {
            if (NVXUtils.safeEquals(textIn, "any")) {
                text = getString(R.string.notification_you_have_a_message);
            }
            else if (NVXUtils.safeEquals(textIn,"1")) //singular
                    {
                text = getString(R.string.notification_you_have_1_message);
            }
            else
            {
                int unread = NVXUtils.safeParseInt(textIn);
                text = getString(R.string.notification_you_have_messages, unread);
            }
        }

        // One row per type: if a row with this tag already exists, its text is updated and it is
        // moved back to the top, so no duplicate is created.
        String notif = notificationString(type);
        View previous = layout.findViewWithTag(notif);
        if (previous != null)
        {
            layout.removeView(previous);
            TextView textView = (TextView) previous.findViewById(R.id.text);
            textView.setText(text);
            layout.addView(previous, 0);
        }
        else
        {
            View notifView = inflater.inflate(R.layout.home_notif_view, null);
            if(notifView != null) {
                TextView textView = (TextView) notifView.findViewById(R.id.text);

                textView.setText(text);
                // The tag goes on the row so findViewWithTag returns the whole row for removal. It
                // also goes on the text view, because that is the clicked view whose tag onClick
                // reads.
                notifView.setTag(notif);
                textView.setTag(notif);
                textView.setOnClickListener(this);
                layout.addView(notifView, 0);
            }
        }
    }

    /**
     * Remove Account connection status, aka "SIP presence"
     */
    private void removeAccountView() {

    }

    /**
     * Remove network connectivity status
     */
    private void removeNetworkStatusView() {
    }

    /**
     * Convert notification type
     */
    private String notificationString(int type) {

        // Maps a type to its tag; any unlisted type, such as 0, 5 or 14, yields NOTIFICATION_NONE.
        String str;
        switch(type) {
            case 1: str = NOTIFICATION_VOICEMAIL; break;
            case 2: str = NOTIFICATION_SWUP; break;
            case 3: str = NOTIFICATION_REBOOT_SWUP; break;
            case 8: str = NOTIFICATION_PROVISIONING; break;
            case 9: str = NOTIFICATION_RECENTS; break;
            case 10: str = NOTIFICATION_NO_CONNECTION; break;
            case 11: str = NOTIFICATION_SIP_ERROR; break;
            case 13: str = NOTIFICATION_SIP_ALERT; break;
            case 12: str = NOTIFICATION_TETHER_SWUP; break;
            case 4: str = NOTIFICATION_MISSED_CALLS; break;
            case 7: str = NOTIFICATION_ALERT; break;
            case 6: str = NOTIFICATION_AD; break;
            default:str = NOTIFICATION_NONE; break;
        }
        return str;
    }

    /**
     * Convert notification string
     * @param notif notification string
     * @return notification type
     */
    private int notificationType(String notif) {

        // Reverse of notificationString. Null, NOTIFICATION_NONE and any unknown string give 0;
        // for example, NOTIFICATION_MISSED_CALLS gives 4.
        int type = 0;
        if (notif != null)
        {
            if (notif.equals(NOTIFICATION_VOICEMAIL))
                type = 1;
            else if (notif.equals(NOTIFICATION_SWUP))
                type = 2;
            else if (notif.equals(NOTIFICATION_REBOOT_SWUP))
                type = 3;
            else if (notif.equals(NOTIFICATION_TETHER_SWUP))
                type = 12;
            else if (notif.equals(NOTIFICATION_MISSED_CALLS))
                type = 4;
            else if (notif.equals(NOTIFICATION_AD))
                type = 6;
            else if (notif.equals(NOTIFICATION_ALERT))
                type = 7;
            else if (notif.equals(NOTIFICATION_PROVISIONING))
                type = 8;
            else if (notif.equals(NOTIFICATION_RECENTS))
                type = 9;
            else if (notif.equals(NOTIFICATION_NO_CONNECTION))
                type = 10;
            else if (notif.equals(NOTIFICATION_SIP_ERROR))
                type = 11;
            else if (notif.equals(NOTIFICATION_SIP_ALERT))
                type = 13;
        }
        return type;
    }

    /**
     * reload recents
     */
    public void reloadRecents() {
        // Refreshes only when a recents panel exists; otherwise the call is ignored.
        if (mHomeRecent != null)
            mHomeRecent.reloadData();
    }

    /**
     * Handle click events
     * @param v view
     */
    @Override
    public void onClick(View v) {
        // The tag is either a notification string set by addHomeNotifView or a button tag; a view
        // whose tag matches no branch is ignored.
        String tag = (String)v.getTag();
        if (NVXUtils.safeEquals(tag, NOTIFICATION_VOICEMAIL))
        {
            // Voicemail and reboot notifications are passed back to LemonDataExchange as their
            // integer types, 1 and 3.
            LemonDataExchange.getDefault().presentNotified(notificationType(tag));
        }
        else if (NVXUtils.safeEquals(tag, NOTIFICATION_REBOOT_SWUP))
        {
            LemonDataExchange.getDefault().presentNotified(notificationType(tag));
        }
        else if (NVXUtils.safeEquals(tag, NOTIFICATION_SWUP))
        {
            // A plain software update opens MainPreference directly on the system preference
            // fragment, without the header list.
            Intent intent = new Intent(getActivity(), MainPreference.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SystemPrefFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
        }
        else if (NVXUtils.safeEquals(tag, NOTIFICATION_TETHER_SWUP)) {
            Activity activity = getActivity();
            if (activity != null)
            {
                // This dialog has only a negative button, with this fragment as its listener;
                // storing the dialog in mUpdate lets the dialog callback open the tethering
                // settings.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.update_share_title)
                        .setMessage(R.string.update_share_body)
                        .setNegativeButton(R.string.iknow, this);
                mUpdate = builder.show();
            }
        }
        else if (NVXUtils.safeEquals(tag, NOTIFICATION_PROVISIONING))
        {
            presentProvisioning();
        }
        else if (NVXUtils.safeEquals(tag, SIP_BUTTON))
        {
            // open SIP pref window
            Intent intent = new Intent(getActivity(), MainPreference.class);
            // While provisioning is active the SIP button leads to the provisioning preferences;
            // otherwise it leads to the SIP preferences.
            if (LemonDataExchange.getDefault().isProvisioning())
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ProvisioningPrefFragment.class.getName());
            else
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SipPrefFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
        }
        else if (NVXUtils.safeEquals(tag, SKYPE_BUTTON))
        {
            // open Skype account menu
            Intent intent = new Intent(getActivity(), MainPreference.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SkypeAccountPrefFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // Runs on return from the tethering settings started by the update dialog. The result code
        // is not checked, so returning in any way continues to the firmware update screen.
        if (requestCode == REQUEST_CODE_TETHER)
        {
            LemonDataExchange.getDefault().tetherUpdateFirmwareMenu();

            // tether update: go to ixound firmware update screen
            Intent intent = new Intent(getActivity(), MainPreference.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SystemPrefFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == mUpdate)
        {
            Intent intent = new Intent();
            // Explicit component of the system tethering screen. It is started for a result so
            // that onActivityResult can continue the tether update under REQUEST_CODE_TETHER.
            intent.setClassName("com.android.settings","com.android.settings.TetherSettings");
            startActivityForResult(intent,REQUEST_CODE_TETHER);
        }
        else if (dialog == mProvisioning)
        {
            // Dismissing the trial-period dialog leads to the provisioning preferences.
            Intent intent = new Intent(getActivity(), MainPreference.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ProvisioningPrefFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
        }
    }

    /**
     * Kick off the Provisioning sequence
     */
    public void presentProvisioning() {
        // present provisioning wizard
        if (LemonDataExchange.getDefault().presentProvisioningWizard())
        {
            // When LemonDataExchange reports that the wizard should be presented, the wizard
            // activity starts and no dialog is shown.
            Intent intent = new Intent(getActivity(), ProvisioningWizardActivity.class);
            startActivity(intent);
        }
        // display provisioning dlg
        else
        {
            // present trial period dlg if restricted
            String val = IxoundApplication.getPrefs().getString(":ixound:/provisioning/company_state","");
            // Only the stored value "restricted" shows the trial-period dialog; any other value,
            // including an unset preference, shows nothing.
            if (val.equals("restricted"))
            {
                Activity activity = getActivity();
                if (activity != null)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.provisioning_trial_period)
                            .setMessage(R.string.provisioning_check_mail)
                            .setNegativeButton(R.string.dismiss, this);
                    mProvisioning = builder.show();
                }
            }
        }
    }
}
