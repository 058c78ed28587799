/*
 * Runs the app's main screen: four action bar tabs (Home, Recents, Contacts, Keypad) that swap
 * fragments into R.id.container, plus a custom action bar view showing either network status or
 * account presence. Handler methods named onEvent and onEventMainThread follow the greenrobot
 * EventBus convention; they select tabs, refresh views and open call-choice or information
 * dialogs. A dialog event stores the target in mUsername and mDisplayname, and onClick later reads
 * them to place a Skype, SIP or cellular call through LemonDataExchange. onClick identifies which
 * dialog was answered by comparing its reference with the dialog fields. The lifecycle methods run
 * the EULA or connection screen, the Bluetooth checks, the idle timeout reset, the wizard and the
 * recents refresh.
 */
package com.lanvalio.ixound;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.lanvalio.ixound.ads.AdsPagerActivity;
import com.lanvalio.ixound.lemon.CallLogTask;
import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;
import com.lanvalio.ixound.lemon.NVXPhoneUtils;
import com.lanvalio.ixound.lemon.RematchTask;
import com.lanvalio.ixound.preferences.MainPreference;
import com.lanvalio.ixound.preferences.ProvisioningPrefFragment;
import com.lanvalio.ixound.preferences.SipPrefFragment;
import com.lanvalio.ixound.preferences.SkypeAccountPrefFragment;
import com.lanvalio.ixound.sip.SipMultiAccountsActivity;
import com.lanvalio.ixound.usb.UsbService;
import com.lanvalio.ixound.wizard.DockWizardActivity;
import com.lanvalio.ixound.wizard.ProvisioningWizardActivity;
import com.lanvalio.ixound.wizard.SetupWizardActivity;

import de.greenrobot.event.EventBus;

/*
 * Represents the main screen of application Various info to display are present on 2 parts of the
 * screen <br/> - the navigation bar on top. Display the connection state of network and NVX. When
 * connected, display also the sip account displayed if any <br/> - the screen described in XML
 * with layout and components
 */
public class IxoundActivity
        extends NVXBaseActivity
        implements
        ActionBar.TabListener,
        DialogInterface.OnClickListener
{

    public static final String EXTRA_USERNAME = "com.lanvalio.ixound.USERNAME";

    public static final String EXTRA_DISPLAYNAME = "com.lanvalio.ixound.DISPLAYNAME";

    /**
     * Preference key that stores which fragment the contacts tab shows. onCreate reads it into
     * mSkypeSelected. The SelectSkype handler writes true and selectContacts writes false.
     */
    public static final String SKYPE_SELECTED = "com.lanvalio.ixound.SKYPE_SELECTED";

    private final static String TAG = "IxoundActivity";

    /**
     * Bundle key for the tab position. onSaveInstanceState writes it and onRestoreInstanceState
     * reads it back.
     */
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

    /**
     * Only onActivityResult sets this, when the connection screen started with REQUEST_CONNECTION
     * returns. Once it is true, onStart stops launching that screen for the rest of this activity
     * instance.
     */
    private boolean fromConnectionView;

    private final static int TAB_INDEX = 0;

    private final static int HOME_INDEX = 0;

    private final static int RECENT_INDEX = 1;

    private final static int SKYPE_INDEX = -1;

    /**
     * The contacts tab is the only tab whose content alternates between two fragments.
     * mSkypeSelected decides between skypeFragment and contactsFragment.
     */
    private final static int CONTACT_INDEX = 2;

    private final static int KEYPAD_INDEX = 3;

    /**
     * Request codes for startActivityForResult. onActivityResult acts only on REQUEST_CONNECTION,
     * so the result of the Bluetooth enable request reaches the default branch and has no effect.
     */
    private final static int REQUEST_ENABLE_BT = 1012;

    private final static int REQUEST_CONNECTION = 1013;

    /**
     * The only assignment is the reset to 0 in onTabSelected, and the field starts at 0. So
     * onSaveInstanceState always takes its branch that reads the action bar index.
     */
    private int actionIndex;

    /**
     * Dialog offering three call types. onClick matches the answered dialog to this field by
     * reference, so the field must hold the shown dialog until a click arrives. It is set to null
     * after any click.
     */
    private AlertDialog mCall;

    /**
     * The two EULA steps. Each is set while showing, dismissed in onStop, and set to null when its
     * accept button is clicked.
     */
    private AlertDialog mEula1;

    private AlertDialog mEula2;

    /**
     * Yes/no dialog shown for DIALOG_SIP_FALLBACK. A yes answer switches the default dial-out and
     * places a SIP call.
     */
    private AlertDialog mCallSipFallback;

    /**
     * Shared by the DIALOG_SIP_SKYPE and DIALOG_SIP_SKYPEOUT dialogs. onClick maps item 0 to
     * makeSkypeCall and item 1 to makeSipCall for either of them.
     */
    private AlertDialog mCallSipSkype;

    private AlertDialog mCallGsm;

    /**
     * Not null while the end-of-CFE dialog is showing. The DIALOG_END_CFE branch checks it so the
     * dialog is not opened twice, and onClick clears it when the dismiss button is pressed.
     */
    private AlertDialog mCustomerBetaAlert;

    /**
     * The tab fragments are created once in onCreate and reused by every replace, so each tab
     * switch reattaches the same instance rather than a new one.
     */
    public Fragment homeFragment;

    public Fragment contactsFragment;

    /**
     * True when the contacts tab shows skypeFragment, false for contactsFragment.
     */
    private boolean mSkypeSelected;

    public Fragment recentsFragment;

    public Fragment keypadFragment;

    public Fragment skypeFragment;

    public static final String PRESENCE_TAG = "com.lanvalio.ixound.Presence_Tag";

    public static final String NOT_CONNECTED_TAG = "com.lanvalio.ixound.NotConnected_Tag";

    /**
     * Runs on the main thread, as the onEventMainThread name requests. It moves to Home only when
     * another tab is selected, so a timeout while already on Home changes nothing.
     */
    public void onEventMainThread(NVXEvent.TimeOutEvent event)
    {
        /*
         * Called when a time out is triggered Select the home fragment if a different fragment is
         * displayed
         */
        ActionBar actionBar = getActionBar();
        if (actionBar != null && actionBar.getSelectedNavigationIndex() != HOME_INDEX)
        {
            actionBar.setSelectedNavigationItem(HOME_INDEX);
        }
    }

    /*
     * Called when user requests to see skype contacts
     * Works only when the Skype fragment is not selected
     */
    public void onEventMainThread(NVXEvent.SelectSkype event) {

        // skypeFragment replaces the contacts fragment directly instead of going through a tab
        // change, because the contacts tab stays selected.
        ActionBar actionBar = getActionBar();

        // If another tab is showing, or Skype is already displayed, the event is ignored and
        // neither the flag nor the preference changes.
        if (actionBar != null &&
                actionBar.getSelectedNavigationIndex() == CONTACT_INDEX &&
                !mSkypeSelected) {

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, skypeFragment).commit();

            mSkypeSelected = true;
            // The choice is persisted so that onCreate restores it for the next activity instance.
            IxoundApplication.storeInSharedPreference(SKYPE_SELECTED, true);
        }
    }

    /**
     * Delegates to selectContacts, which onResume also calls.
     */
    public void onEventMainThread(NVXEvent.SelectContacts event) {

        selectContacts();
    }

    /**
     * Rebuilds the action bar custom view. It shows the account view when connected and the
     * network view otherwise.
     */
    public void onEventMainThread(NVXEvent.onConnectEvent event) {

        updateNavBarView();
    }

    /**
     * Unlike the onEventMainThread handlers, onEvent handlers are delivered on whichever thread
     * posted the event.
     */
    public void onEvent(NVXEvent.HomeAccountEvent event)
    {
        /*
         * Called when the list of account or provisioning infos changes
         * Used to update the navigation bar
         */
        addAccountView();
    }

    /**
     * The inverse of the SelectSkype handler. It puts contactsFragment back only when the contacts
     * tab is showing the Skype fragment, then persists false. onResume calls it when Skype is
     * unavailable.
     */
    private void selectContacts() {

        ActionBar actionBar = getActionBar();

        if (actionBar != null &&
                actionBar.getSelectedNavigationIndex() == CONTACT_INDEX &&
                mSkypeSelected) {

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, contactsFragment).commit();

            mSkypeSelected = false;
            IxoundApplication.storeInSharedPreference(SKYPE_SELECTED, false);
        }
    }

    public void onEventMainThread(NVXEvent.PowerEvent event)
    {
        // Nothing to do on a power push
    }

    /**
     * Selecting the tab triggers onTabSelected, which replaces the fragment. The idle timer is
     * reset only when a switch actually happens.
     */
    public void onEvent(NVXEvent.SelectKeypadFragmentEvent event)
    {
        /*
         * Called when the user request to switch to keypad fragment Display it if not done before
         */
        ActionBar actionBar = getActionBar();
        if (actionBar != null && actionBar.getSelectedNavigationIndex() != KEYPAD_INDEX)
        {
            actionBar.setSelectedNavigationItem(KEYPAD_INDEX);
            IxoundApplication.resetIdleTimer(); // reset idle timer
        }
    }

    /**
     * Call target shared between a dialog event and onClick. Every DialogEvent overwrites both
     * fields, whatever its type, and onClick or the GSM activity branch clears them afterwards.
     */
    String mUsername;

    String mDisplayname;

    /**
     * Walks an if-chain over event.type. A type with no branch shows nothing, although the two
     * target fields have already been overwritten. Dialogs given this as a listener send their
     * clicks to onClick; those given a null listener simply close.
     */
    @Override
    public void onEvent(NVXEvent.DialogEvent event)
    {
        // Event related to dialog
        // Configure and show the dialog if event to show or close
        mUsername = event.username;
        mDisplayname = event.displayname;
        // Both the items and the Cancel button use this as the listener. For an item, onClick
        // receives the item index (0, 1, 2…). For Cancel it receives BUTTON_NEGATIVE (-2), which
        // matches no case, so Cancel only clears the stored fields.
        if (event.type == NVXEvent.type.DIALOG_SIP_SKYPEOUT_GSM)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(mUsername)
                    .setNegativeButton(R.string.cancel, this)
                    .setItems(R.array.dialog_call_skypeout_sip_gsm, this);
            // The reference is kept so onClick can tell this dialog apart from the others.
            mCall = builder.show();
        }
        else if (event.type == NVXEvent.type.DIALOG_SIP_SKYPE)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(mUsername)
                    .setNegativeButton(R.string.cancel, this)
                    .setItems(R.array.dialog_call_skype_sip, this);
            // The same field as the SKYPEOUT/SIP branch below, because onClick treats both
            // two-item dialogs the same way.
            mCallSipSkype = builder.show();
        }
        else if (event.type == NVXEvent.type.DIALOG_SIP_SKYPEOUT)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(mUsername)
                    .setNegativeButton(R.string.cancel, this)
                    .setItems(R.array.dialog_call_skypeout_sip, this);
            mCallSipSkype = builder.show();
        }
        else if (event.type == NVXEvent.type.DIALOG_GSM)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(mUsername)
                    .setNegativeButton(R.string.cancel, this)
                    .setItems(R.array.dialog_call_gsm, this);
            mCallGsm = builder.show();
        }
        else if (event.type == NVXEvent.type.DIALOG_NO_ACCOUNT)
        {
            // With a null listener the button only dismisses, and onClick is never involved.
            new AlertDialog.Builder(this).setTitle(R.string.dialog_title_no_account)
                    .setNegativeButton(R.string.dismiss, null)
                    .setMessage(R.string.dialog_message_no_account).show();
        }
        else if (event.type == NVXEvent.type.DIALOG_LOGGED_OUT)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_skype_loggedout)
                    .setNegativeButton(R.string.dismiss, null)
                    .setMessage(R.string.dialog_message_skype_nodial)
                    .show();
        }
        else if (event.type == NVXEvent.type.DIALOG_SIP_FALLBACK)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_skype_loggedout)
                    .setNegativeButton(R.string.no, this)
                    .setPositiveButton(R.string.yes, this)
                    .setMessage(R.string.dialog_message_sip_default);
            // Yes delivers BUTTON_POSITIVE (-1), which onClick handles. No delivers -2, which only
            // clears the fields.
            mCallSipFallback = builder.show();
        }
        else if (event.type == NVXEvent.type.DIALOG_GSM_FAILURE)
        {
            // The resource text is followed directly by the username with no separator added, so
            // any spacing must be part of the string resource.
            String message = getString(R.string.dialog_message_cellular_failure_with) + mUsername;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(mUsername)
                    .setNegativeButton(R.string.dismiss, null)
                    .setMessage(message)
                    .show();
        }
        else if (event.type == NVXEvent.type.DIALOG_GSM_ACTIVITY)
        {
            // No dialog here: the call starts at once through the system dialer. For a username of
            // 0123 the URI is tel:0123. ACTION_CALL requires the CALL_PHONE permission.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + mUsername));
            startActivity(intent);
            // Cleared here because no onClick will follow to clear them.
            mUsername = null;
            mDisplayname = null;
        }
        else if (event.type == NVXEvent.type.DIALOG_BUG_REPORT_ACK)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_bug_report)
                    .setMessage(R.string.dialog_message_bug_report_ack)
                    .setNegativeButton(R.string.dismiss, null)
                    .show();
        }
        else if (event.type == NVXEvent.type.DIALOG_BUG_REPORT_NACK)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_bug_report)
                    .setMessage(R.string.dialog_message_bug_report_nack)
                    .setNegativeButton(R.string.dismiss, null)
                    .show();
        }
        else if (event.type == NVXEvent.type.DIALOG_NO_VOICEMAIL)
        {
            new AlertDialog.Builder(this).setMessage(R.string.dialog_message_no_voicemail)
                    .setNegativeButton(R.string.dismiss, null).show();
        }
        else if (event.type == NVXEvent.type.DIALOG_END_CFE)
        {
            Log.d(TAG, "dialog end cfe " + this);
            if (mCustomerBetaAlert == null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dialog_title_cfe)
                        .setMessage(R.string.dialog_message_cfe)
                        .setNegativeButton(R.string.dismiss, this);
                // The listener is this so that pressing dismiss reaches onClick, which nulls the
                // field and lets a later event show the dialog again.
                mCustomerBetaAlert = builder.show();
            }
            else
            {
                Log.d(TAG, "dialog end cfe already displayed do nothing " + this);
            }
            // Runs in both branches, so the flag that onResume checks is reset and the event is
            // not posted again on every resume.
            LemonDataExchange.clearCfeEnd();
        }
        else if (event.type == NVXEvent.type.DIALOG_DUPLICATE_IP)
        {
            new AlertDialog.Builder(this).setTitle(R.string.pref_network_ip_address)
                    .setMessage(R.string.dialog_ip_already_in_use)
                    .setNegativeButton(R.string.dismiss, null).show();
        }
    }

    /**
     * invalidateOptionsMenu makes the framework call onCreateOptionsMenu again.
     */
    public void onEvent(NVXEvent.RefreshMenuEvent event)
    {
        /*
         * Called when a parameter is modified to refresh the action bar menu
         */
        invalidateOptionsMenu();
    }

    public void onEvent(NVXEvent.RefreshRecentsEvent event)
    {
        /*
         * Called when the list of recents elements needs to be refreshed Receives an event when
         * something changes in recents
         */
        refreshRecents();
    }

    /**
     * The progress window feature is requested in onCreate. setProgress expects 0 to 10000, so
     * event.progress should use that scale; for example, 5000 shows half.
     */
    public void onEvent(NVXEvent.ProgressVisibleEvent event)
    {
        /*
         * Called when a long task is in progress. Display the progress bar and refresh it with
         * argument values
         */
        setProgressBarVisibility(true);
        setProgress(event.progress);
    }

    public void onEvent(NVXEvent.ProgressGoneEvent event)
    {
        /*
         * Called when the long task is finished. Remove the progress bar
         */
        setProgressBarVisibility(false);
    }

    /**
     * startWizard does nothing outside the "regular" flavor.
     */
    public void onEvent(NVXEvent.ShowSetupWizardEvent event)
    {
        /*
         * Called when the manual Wizard must be displayed
         */
        startWizard();
    }

    /**
     * Unlike startWizard, this opens the provisioning wizard without any flavor check.
     */
    public void onEvent(NVXEvent.ShowProvisioningWizardEvent event) {
        /*
         * Called when the provisioning Wizard must be displayed
         */
        Intent intent = new Intent(this, ProvisioningWizardActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Crashlytics is started before any setString, so the keys attach to the running reporter.
        Crashlytics.start(this);
        Crashlytics.setString("hw_manufacturer", Build.MANUFACTURER);
        Crashlytics.setString("hw_model", Build.MODEL);

        // getDefaultAdapter returns null on hardware without Bluetooth, so the name is added only
        // when both the adapter and its name exist.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter != null) {
            String deviceName = btAdapter.getName();
            if (deviceName != null) {
                Crashlytics.setString("device_name", deviceName);
            }
        }

        // The stored value defaults to an empty string when it is absent, so the crash key is
        // always set.
        String macAddress = IxoundApplication.getPrefs().
                getString(":runtime:/board/mac", "");

        Crashlytics.setString("citrus_hw_mac", macAddress);

        // Window features must be requested before setContentView; a later call throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        final ActionBar actionBar = getActionBar();

        if (actionBar != null)
        {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // DISPLAY_SHOW_CUSTOM is needed for the views set through setCustomView in
            // addAccountView and addNetworkStatusView to appear.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        }

        // The fragments must exist before the first addTab, because that call selects Home and
        // onTabSelected replaces the container with homeFragment.
        homeFragment = new HomeFragment();
        recentsFragment = new RecentsFragment();
        keypadFragment = new KeypadFragment();
        contactsFragment = new ContactsFragment();
        skypeFragment = new SkypeSimpleFragment();

        // Read before the tabs are added, so a later selection of the contacts tab shows the
        // remembered fragment.
        mSkypeSelected = IxoundApplication.getPrefs().getBoolean(SKYPE_SELECTED, false);

        if (actionBar != null)
        {
            // Tabs are added in the order Home, Recents, Contacts, Keypad to match
            // HOME_INDEX..KEYPAD_INDEX, which the event handlers also use. Adding
            // the first tab also selects it, which calls onTabSelected while fewer than four tabs
            // exist.
            actionBar.addTab(actionBar.newTab().setIcon(R.drawable.ic_menu_home).setTabListener(this));
            actionBar.addTab(actionBar.newTab().setIcon(R.drawable.ic_menu_recents).setTabListener(this));
            actionBar.addTab(actionBar.newTab().setIcon(R.drawable.ic_menu_contacts).setTabListener(this));
            actionBar.addTab(actionBar.newTab().setIcon(R.drawable.ic_menu_keypad).setTabListener(this));
        }

        // Provides R.id.container, the target of every fragment replace.
        setContentView(R.layout.activity_main);

        CallManager.getDefault();

        // With readAgain set to false, defaults are applied only on the first run, and existing
        // values are never overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preference_defaults, false);

        // Check the Intent
        Intent intent = getIntent();
        // The app was launched by a USB accessory attach. The accessory is opened only if the
        // UsbService instance already exists.
        if (intent != null &&
            UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction()))
        {
            Log.i(TAG, "Application launched because of USB attached");
            UsbAccessory ua = (UsbAccessory) getIntent().getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

            if (UsbService.getInstance() != null)
            {
                UsbService.getInstance().openAccessory(ua);
            }
        }
    }

    /**
     * Runs on every start. It cancels this app's notifications, refreshes the menu, then shows
     * either the EULA or the connection screen, then checks Bluetooth, and finally applies a
     * pending timeout.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Log.i("MainActivity", "onStart " + this);
        LemonDataExchange.getDefault().onStart();
        CallLogTask.start();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        invalidateOptionsMenu();

        // check EULA acceptance
        boolean eulaAccepted = true;
        // Only the "aa" flavor has the two-step EULA. Other flavors leave eulaAccepted true.
        if (Configurator.productFlavor("aa"))
        {
            if (!IxoundApplication.getPrefs().getBoolean(":ixound:/eula_accepted", false))
            {
                eulaAccepted = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String title = getString(R.string.dialog_title_eula) + " " + "1/2";
                // The only button is accept, placed in the negative slot with this as its
                // listener, so clicking it reaches the mEula1 branch of onClick. The key listener
                // returns true for BACK, which consumes it so the dialog cannot be cancelled.
                builder.setTitle(title)
                        .setMessage(R.string.pref_eula1_flavored)
                        .setNegativeButton(R.string.pref_skype_accept, this)
                        .setOnKeyListener(new DialogInterface.OnKeyListener()
                        {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                            {
                                // sorry we don't want to hear about Back button
                                return keyCode == KeyEvent.KEYCODE_BACK;
                            }
                        });
                mEula1 = builder.show();
            }
        }
        else
        {
            // Flavors that are not customer flavors show the connection screen unless a preference
            // disables it or its result has already come back.
            if (!Configurator.customerFlavor())
            {
                boolean connectionDisabled = IxoundApplication.getPrefs()
                        .getBoolean(":ixound:/connection_view_disabled", false);
                if (!connectionDisabled)
                {
                    if (!fromConnectionView)
                    {
                        Intent AdsIntent = new Intent(this, AdsPagerActivity.class);
                        AdsIntent.putExtra("option", "com.lanvalio.ixound.AdsPagerActivity.Helper");
                        // The result returns to onActivityResult under REQUEST_CONNECTION, which
                        // sets fromConnectionView.
                        startActivityForResult(AdsIntent, REQUEST_CONNECTION);
                    }
                }
            }
        }

        // Skipped while the EULA is pending, so the Bluetooth prompts do not stack over it. The
        // check runs on the first onStart after acceptance.
        if (eulaAccepted)
        {
            BluetoothAdapter mBluetoothAdapter;
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // A null adapter means no Bluetooth hardware. This alert has no buttons and is shown
            // again on every start.
            if (mBluetoothAdapter == null)
            {
                // Device does not support Bluetooth
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("You need bluetooth to use this Application").setTitle(
                        "Bluetooth needed");
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            else
            {
                if (!mBluetoothAdapter.isEnabled())
                {
                    UsbService usbService = UsbService.getInstance();
                    // If USB is connected, it is used
                    if (usbService == null || !usbService.isConnected())
                    {
                        // No USB plugged on, we enable Bluetooth
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    }
                }
            }
        }
        // A timeout flagged elsewhere while the activity was away is consumed here. The flag is
        // cleared, then the same Home selection as the TimeOutEvent handler is applied.
        if (IxoundApplication.isTimeout())
        {
            IxoundApplication.clearTimeout();
            ActionBar actionBar = getActionBar();
            if (actionBar != null && actionBar.getSelectedNavigationIndex() != HOME_INDEX)
            {
                actionBar.setSelectedNavigationItem(HOME_INDEX);
            }
        }
    }

    /**
     * Handles accessory attaches while the activity already exists. It neither calls super nor
     * setIntent, so getIntent still returns the launch intent. Unlike onCreate, it checks the
     * accessory for null.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        // Check the Intent
        if (intent != null && UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction()))
        {
            Log.i(TAG, "New intent launched because of USB attached");

            UsbAccessory ua = (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

            if (UsbService.getInstance() != null && ua != null)
            {
                UsbService.getInstance().openAccessory(ua);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.i("MainActivity", "onStop" + this);

        // The EULA dialogs are dismissed so they do not outlive the stopped activity. The accepted
        // flag is written only after step 2, so the next onStart begins again at step 1.
        if (mEula1 != null)
        {
            mEula1.dismiss();
        }

        if (mEula2 != null)
        {
            mEula2.dismiss();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.i("MainActivity", "onPause");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.i("MainActivity", "onResume");
        // Any call state other than the two idle states brings CallActivity forward, so an ongoing
        // call takes over the screen.
        if (CallManager.state != CallManager.State.CallIdle && CallManager.state != CallManager.State.CallOutIdle)
        {
            Log.d(TAG, "start CallActivity");
            Intent intent = new Intent(this, CallActivity.class);
            startActivity(intent);
        }
        // A negative result from checkBluetooth shows a restart hint. Zero or positive shows
        // nothing.
        if (IxoundApplication.getInstance().checkBluetooth() < 0)
        {
            Toast.makeText(this, R.string.ioerror_restart_bluetooth, Toast.LENGTH_LONG).show();
        }
        updateNavBarView();
        // The address book rematch runs asynchronously, and the flag is cleared so it runs once
        // per request.
        if (IxoundApplication.getABookRefresh())
        {
            RematchTask task = new RematchTask();
            task.execute(true);
            IxoundApplication.setABookRefresh(false);
        }
        // The wizard request is reset after starting, so it fires once.
        if (LemonDataExchange.isDisplayWizard())
        {
            startWizard();
            LemonDataExchange.resetDisplayWizard();
        }
        if (LemonDataExchange.getDefault().isRefreshRecentsNeeded())
            refreshRecents();

        // Without Skype, the contacts tab falls back to the plain contacts list.
        if (!LemonDataExchange.getDefault().hasSkype())
        {
            selectContacts();
        }

        // Posted through the bus so it takes the DIALOG_END_CFE branch, with its check against a
        // second dialog.
        if (Configurator.productFlavor("aa") && LemonDataExchange.isCfeEnd())
        {
            NVXEvent.DialogEvent event = new NVXEvent.DialogEvent();
            event.type = NVXEvent.type.DIALOG_END_CFE;
            EventBus.getDefault().post(event);
        }
        LemonDataExchange.getDefault().clearMissedCallsIndicator();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * setSelectedNavigationItem triggers onTabSelected, which loads the tab's fragment. A saved
     * value of -1, which getSelectedNavigationIndex returns when nothing is selected, is skipped.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Restore the previously serialized current tab position.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM))
        {
            int index = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM);
            if (index >= 0)
            {
                ActionBar actionBar = getActionBar();
                if (actionBar != null)
                {
                    actionBar.setSelectedNavigationItem(index);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Serialize the current tab position.
        super.onSaveInstanceState(outState);
        if (actionIndex != 0)
        {
            outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, actionIndex);
        }
        else
        {
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
            {
                outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, actionBar.getSelectedNavigationIndex());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        return true;
    }

    /**
     * menu_customer is reported as handled in every flavor, but it opens WebActivity only in one
     * flavor. For other flavors the item does nothing and super is not called.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean done = false;
        switch (item.getItemId())
        {
            case R.id.menu_settings:
                // Open the preference activity
                Intent intent = new Intent(this, MainPreference.class);
                startActivity(intent);
                done = true;
                break;
            case R.id.menu_customer:
                if (Configurator.productFlavor("keyyo"))
                {
                    Intent intentCustomer = new Intent(this, WebActivity.class);
                    intentCustomer.putExtra("com.lanvalio.ixound.WebActivity.URL", "http://www.operator.example");
                    startActivity(intentCustomer);
                }
                done = true;
                break;
            default:
                break;
        }
        // Items that no case handles go to the superclass.
        return done ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The framework's fragmentTransaction parameter is not used; each branch commits its own
     * transaction. In the "aa" flavor, all four icons are reset and the selected tab then gets its
     * _hi icon. The getTabCount check covers the call made during onCreate.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
        actionIndex = 0;
        boolean iconsHi = false;
        if (Configurator.productFlavor("aa"))
        {
            iconsHi = true;
        }
        if (iconsHi)
        {
            ActionBar actionBar = getActionBar();
            if (actionBar != null && actionBar.getTabCount() >= 4)
            {
                actionBar.getTabAt(HOME_INDEX).setIcon(R.drawable.ic_menu_home);
                actionBar.getTabAt(RECENT_INDEX).setIcon(R.drawable.ic_menu_recents);
                actionBar.getTabAt(CONTACT_INDEX).setIcon(R.drawable.ic_menu_contacts);
                actionBar.getTabAt(KEYPAD_INDEX).setIcon(R.drawable.ic_menu_keypad);
            }
        }

        Fragment fragment;
        if (tab.getPosition() == HOME_INDEX)
        {
            if (iconsHi)
            {
                tab.setIcon(R.drawable.ic_menu_home_hi);
            }
            fragment = homeFragment;
        } else if (tab.getPosition() == RECENT_INDEX) {
            if (iconsHi) {
                tab.setIcon(R.drawable.ic_menu_recents_hi);
            }
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction1 = fragmentManager.beginTransaction();
            fragmentTransaction1.replace(R.id.container, recentsFragment).commit();
            return;
        } else if (tab.getPosition() == CONTACT_INDEX) {
            if (iconsHi) {
                tab.setIcon(R.drawable.ic_menu_contacts_hi);
            }
            // When Skype is unavailable the flag is reset in memory but not persisted, so the
            // stored choice stays as it was.
            if (!LemonDataExchange.getDefault().hasSkype()) {
                mSkypeSelected = false;
            }
            if (mSkypeSelected) {
                fragment = skypeFragment;
            } else {
                fragment = contactsFragment;
            }
        }
        else
        {
            if (iconsHi) {
                tab.setIcon(R.drawable.ic_menu_keypad_hi);
            }
            fragment = keypadFragment;
        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction1 = fragmentManager.beginTransaction();
        fragmentTransaction1.replace(R.id.container, fragment).commit();
        // Refreshing the menu lets options depend on the newly shown fragment.
        invalidateOptionsMenu();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
    }

    /**
     * Every dialog created with this as its listener ends up here. It finds the source by
     * reference equality with the fields, acts on which, and nulls the matching field. For
     * example, item 2 in mCall places a cellular call to mUsername.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (dialog == mCall)
        {
            switch (which)
            {
                case 0:
                    LemonDataExchange.getDefault().makeSkypeCall(mUsername, mDisplayname);
                    break;
                case 1:
                    LemonDataExchange.getDefault().makeSipCall(mUsername, mDisplayname);
                    break;
                case 2:
                    LemonDataExchange.getDefault().makeCellularCall(mUsername);
                    break;
            }
            mCall = null;
            mUsername = null;
            mDisplayname = null;
        }
        else if (dialog == mCallSipSkype)
        {
            switch (which)
            {
                case 0:
                    LemonDataExchange.getDefault().makeSkypeCall(mUsername, mDisplayname);
                    break;
                case 1:
                    LemonDataExchange.getDefault().makeSipCall(mUsername, mDisplayname);
                    break;
            }
            mCallSipSkype = null;
            mUsername = null;
            mDisplayname = null;
        }
        else if (dialog == mCallGsm)
        {
            switch (which)
            {
                case 0:
                    // For item 0 the GSM dialog prefers SIP when a SIP account exists and
                    // otherwise uses Skype. The break inside the if stops execution from falling
                    // into the Skype call.
                    if (LemonDataExchange.getDefault().hasSip())
                    {
                        LemonDataExchange.getDefault().makeSipCall(mUsername, mDisplayname);
                        break;
                    }
                    LemonDataExchange.getDefault().makeSkypeCall(mUsername, mDisplayname);
                    break;
                case 1:
                    LemonDataExchange.getDefault().makeCellularCall(mUsername);
                    break;
            }
            mCallGsm = null;
            mUsername = null;
            mDisplayname = null;
        }
        else if (dialog == mCallSipFallback)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    Log.d(TAG, "Change dialout account to SIP");
                    // Stores 1 as a string in the dial-out preference and passes the same 1 to
                    // setDefaultDialOut, keeping both in step before the SIP call is placed.
                    IxoundApplication.storeInSharedPreference(":ixound:/voip/dial_out",
                                                              Integer.toString(1));
                    LemonDataExchange.getDefault().setDefaultDialOut(1, true);
                    LemonDataExchange.getDefault().makeSipCall(mUsername, mDisplayname);
                    break;
            }
            mCallSipFallback = null;
            mUsername = null;
            mDisplayname = null;
        }
        else if (dialog == mEula1)
        {
            // Accepting step 1 opens step 2, which has the same accept-only button and the same
            // BACK blocking. Step 2's accept reaches the mEula2 branch.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String title = getString(R.string.dialog_title_eula) + " " + "2/2";
            builder.setTitle(title)
                    .setMessage(R.string.pref_eula2_flavored)
                    .setNegativeButton(R.string.pref_skype_accept, this)
                    .setOnKeyListener(new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                        {
                            // sorry we don't want to hear about Back button
                            return keyCode == KeyEvent.KEYCODE_BACK;
                        }
                    });
            mEula2 = builder.show();
            mEula1 = null;
        }
        else if (dialog == mEula2)
        {
            // Only the step 2 accept writes the flag that onStart checks. Until then the EULA
            // reappears on each start.
            IxoundApplication.storeInSharedPreference(":ixound:/eula_accepted", true);
            mEula2 = null;
        }
        else if (dialog == mCustomerBetaAlert)
        {
            mCustomerBetaAlert = null;
        }
    }

    /**
     * Works only in the "regular" flavor. A dock device gets DockWizardActivity; otherwise
     * SetupWizardActivity starts at the step named in the extra.
     */
    private void startWizard()
    {
        /*
         * Starts the Wizard.
         * The wizard flavor may vary depending on different conditions
         */
        if (Configurator.productFlavor("regular"))
        {
            if (LemonDataExchange.getDefault().isDock())
            {
                Intent intent = new Intent(this, DockWizardActivity.class);
                startActivity(intent);
            }
            else
            {
                Intent intent = new Intent(this, SetupWizardActivity.class);
                intent.putExtra("step", "com.lanvalio.ixound.wizard.step1");
                startActivity(intent);
            }
        }
    }

    /**
     * resultCode and data are ignored, so any return from the connection screen, including a
     * cancel, sets fromConnectionView.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult");
        //Check which request we're responding to
        switch (requestCode)
        {
            case REQUEST_CONNECTION:
                //request for AdsPager at startup
                fromConnectionView = true;
                break;
            default:
                break;
        }
    }

    private void refreshRecents()
    {
        // Both fragments are created in onCreate, so these checks matter only if the method runs
        // before that. LemonDataExchange is told afterwards that the refresh is done.
        if (homeFragment != null)
        {
            ((HomeFragment)homeFragment).reloadRecents();
        }
        if (recentsFragment != null)
        {
            ((RecentsFragment)recentsFragment).reloadData();
        }
        LemonDataExchange.getDefault().recentsRefreshDone();
    }

    /**
     * Chooses the custom action bar view from the connection state. onResume and onConnectEvent
     * call it.
     */
    private void updateNavBarView()
    {
        if (LemonDataExchange.getDefault().isConnected())
        {
            addAccountView();
        }
        else
        {
            addNetworkStatusView();
        }
    }

    private void addNetworkStatusView()
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            // setCustomView with a layout id inflates a fresh view each time, replacing the
            // previous one.
            actionBar.setCustomView(R.layout.actionbar_network);
        }
    }

    private void addAccountView() {
        LayoutInflater li = getLayoutInflater();
        // With neither account configured, the account layout is shown as inflated, without
        // configuring its buttons or setting PRESENCE_TAG.
        if (!LemonDataExchange.getDefault().hasSip() &&
                !LemonDataExchange.getDefault().hasSkype()) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setCustomView(li.inflate(R.layout.actionbar_account, null));
            }
        }
        else {
            // Inflated with a null root, so the root's layout parameters from the XML are not
            // applied.
            View view = li.inflate(R.layout.actionbar_account, null);
            if (view != null) {

                int idPresence;
                SharedPreferences prefs = IxoundApplication.getPrefs();
                View sipButton = view.findViewById(R.id.sip_button);
                if (sipButton != null) {
                    if (LemonDataExchange.getDefault().hasSip()) {
                        idPresence = R.drawable.ic_sip_presence_offline;
                        // The offline icon is the default. The online icon is used only when the
                        // icon_on preference is true.
                        if (prefs.getBoolean(":ixound:/sip/icon_on", false)) {
                            idPresence = R.drawable.ic_sip_presence_online;
                        }
                        ImageView imageView = (ImageView) view.findViewById(R.id.sip_presence);
                        imageView.setImageResource(idPresence);
                        TextView textView = (TextView) view.findViewById(R.id.sip_name);
                        String username = LemonDataExchange.getSipName();
                        // Usernames that look like phone numbers are shown in national format;
                        // other usernames are shown unchanged.
                        if (NVXPhoneUtils.isPhoneNumber(username)) {
                            /*
                             * Convert the username if it is a phone number
                             */
                            textView.setText(NVXPhoneUtils.getDefault().convert(
                                    username, NVXPhoneUtils.convertType.NATIONAL, false));
                        }
                        else {
                            textView.setText(username);
                        }
                        sipButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        sipButton.setVisibility(View.INVISIBLE);
                    }
                }
                View skypeButton = view.findViewById(R.id.skype_button);
                if (skypeButton != null) {
                    if (LemonDataExchange.getDefault().hasSkype()) {
                        // Availability is stored as a string, defaulting to "0". parseInt throws
                        // on a non-numeric value. For example, "7" shows the away icon, while a
                        // logged-out account is forced to 1 and gets the offline icon.
                        String presence = prefs.getString(":ixound:/skype/availability", "0");
                        int i = Integer.parseInt(presence);
                        if (!LemonDataExchange.isSkypeLoggedIn()) {
                            // shown as offline when not logged in
                            i = 1;
                        }
                        switch (i) {
                            case 4:
                                idPresence = R.drawable.ic_skype_presence_invisible;
                                break;
                            case 6:
                                idPresence = R.drawable.ic_skype_presence_donotdisturb;
                                break;
                            case 7:
                                idPresence = R.drawable.ic_skype_presence_away;
                                break;
                            case 8:
                                idPresence = R.drawable.ic_skype_presence_online;
                                break;
                            default:
                                idPresence = R.drawable.ic_skype_presence_offline;
                        }
                        TextView textView = (TextView) view.findViewById(R.id.skype_name);
                        textView.setText(LemonDataExchange.getSkypeName());
                        ImageView imageView = (ImageView) view.findViewById(R.id.skype_presence);
                        imageView.setImageResource(idPresence);
                        skypeButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        skypeButton.setVisibility(View.INVISIBLE);
                    }
                }
                // Tags the view as the presence view.
                view.setTag(PRESENCE_TAG);
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.setCustomView(view);
                }
            }
        }
    }

    /**
     * Opens MainPreference on the Skype account fragment alone. EXTRA_NO_HEADERS hides the header
     * list.
     */
    public void onSkypeClick(View view)
    {
        /*
         * Called when the user click on the skype presence part from actionbar
         * Open the preference with the account part displayed
         */
        Intent intent = new Intent(this, MainPreference.class);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SkypeAccountPrefFragment.class.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        startActivity(intent);
    }

    /**
     * Picks the destination in priority order: provisioning preferences when provisioning, then
     * the multi-account SIP screen in the "aa" flavor, and otherwise the SIP preferences fragment.
     */
    public void onSipClick(View view)
    {
        /*
         * Called when the user click on the sip presence part from actionbar
         * Open the preference with the account part displayed
         */
        if (LemonDataExchange.getDefault().isProvisioning())
        {
            Intent intent = new Intent(this, MainPreference.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ProvisioningPrefFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
        }
        else if (Configurator.productFlavor("aa"))
        {
            Intent intent = new Intent(this, SipMultiAccountsActivity.class);
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(this, MainPreference.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SipPrefFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
        }
    }

}
