/*
 * Lets the user edit one SIP account as a list of labelled settings and then saves it, signs out
 * of it or deletes it. The style set before creation picks the fill method that seeds
 * mDataSource.mSipDict from a provider, the cache, provisioning preferences or empty values.
 * Toggles and dialogs write into that map, rebuild mDataSource's items and re-check whether the
 * sign-in button may be enabled. commitChanges pushes every non-local key to LemonDataExchange and
 * the shared preferences, keeps the per-template cache and the comma-separated account list, then
 * finishes the activity. The static helpers decide on, and perform, auto-registration from that
 * cache.
 */
package com.lanvalio.ixound.sip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvalio.ixound.Configurator;
import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.Log;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXUtils;

import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the click listener for the sign-in button and the certificate delete button, as the
 * listener for every choice dialog, and as the text watcher of the certificate field.
 */
public class SipAccountListFragment extends ListFragment implements View.OnClickListener, DialogInterface.OnClickListener, TextWatcher {
	private static final String TAG = "SALF";
	private SipProvider mSipProvider;
	/**
	 * Created in onActivityCreated over mDataSource.mItems; refreshList refills it after every
	 * change to the sections.
	 */
	public ArrayAdapter<SipAccountItem> mAdapter;
	private SipAccountDataSource mDataSource;
	private Map<String, String> mSupported;
	private TextView mSipSignIn;
	/**
	 * Hides the Advanced toggle when true: a system preference sets it and an override preference
	 * forces it back to false.
	 */
	boolean mAdvancedDisabled;
	
	/**
	 * Selects which fill method onActivityCreated runs; mStyle stays 0 (CURRENT_STYLE) unless
	 * setStyle is called first or saved state restores it.
	 */
	public static final int CURRENT_STYLE = 0;
	public static final int CACHE_STYLE = 1;
	public static final int WIZARD_STYLE = 2;
	public static final int NEW_STYLE = 3;
	public static final int PROVISIONING_STYLE = 4;
	public static final int CACHE_TEMPLATE_STYLE = 5;
	private int mStyle;
	private static final String STYLE_STATE = "sa_style_state";
	
	/**
	 * The specifier key that the open choice or certificate dialog edits; all of them share this
	 * fragment as listener, so the shared onClick reads the key from here.
	 */
	private int mDialogKey;
	private AlertDialog mCertificateDialog;
	private EditText mCertificateEditText;
	/**
	 * Built once by showCountryNames, holding a "none" entry at index 0 followed by the sorted
	 * country names.
	 */
	private ArrayList<String> mCountryNames;

	/**
	 * Each list below holds the specifier keys of one section, which refillAdvancedDetails adds in
	 * order.
	 */
	private static final ArrayList<Integer> ADVANCED_SECTION = new ArrayList<Integer>();
	static {
		ADVANCED_SECTION.add(SipAccountDataSource.ADVANCED_KEY);		
	}
	private static final ArrayList<Integer> VOICEMAIL_SECTION = new ArrayList<Integer>();
	static {
		VOICEMAIL_SECTION.add(SipAccountDataSource.VOICEMAIL_KEY);		
		VOICEMAIL_SECTION.add(SipAccountDataSource.MWI_ENABLED_KEY);
		VOICEMAIL_SECTION.add(SipAccountDataSource.PREFIX_KEY);
		VOICEMAIL_SECTION.add(SipAccountDataSource.DIALPLAN_KEY);
	}
	private static final ArrayList<Integer> VOICEMAIL_PLUS_SECTION = new ArrayList<Integer>();
	static {
		VOICEMAIL_PLUS_SECTION.add(SipAccountDataSource.VOICEMAIL_KEY);		
		VOICEMAIL_PLUS_SECTION.add(SipAccountDataSource.MWI_ENABLED_KEY);
		VOICEMAIL_PLUS_SECTION.add(SipAccountDataSource.PREFIX_KEY);
		VOICEMAIL_PLUS_SECTION.add(SipAccountDataSource.DIALPLAN_KEY);
		VOICEMAIL_PLUS_SECTION.add(SipAccountDataSource.E164_SUPPORT_KEY);
	}
	private static final ArrayList<Integer> DISPLAY_NAME_SECTION = new ArrayList<Integer>();
	static {
		DISPLAY_NAME_SECTION.add(SipAccountDataSource.DISPLAYNAME_KEY);		
		DISPLAY_NAME_SECTION.add(SipAccountDataSource.AUTH_USERNAME_KEY);
	}
	private static final ArrayList<Integer> DOMAIN_SECTION = new ArrayList<Integer>();
	static {
		DOMAIN_SECTION.add(SipAccountDataSource.DOMAIN_KEY);		
		DOMAIN_SECTION.add(SipAccountDataSource.PROXY_KEY);
		DOMAIN_SECTION.add(SipAccountDataSource.REGISTRAR_KEY);
		DOMAIN_SECTION.add(SipAccountDataSource.AUTO_UPDATE_NAT_KEY);
		DOMAIN_SECTION.add(SipAccountDataSource.DNS_SRV_KEY);
		DOMAIN_SECTION.add(SipAccountDataSource.RTP_PORT_KEY);
	}
	private static final ArrayList<Integer> STUN_SECTION = new ArrayList<Integer>();
	static {
		STUN_SECTION.add(SipAccountDataSource.STUN_KEY);		
		STUN_SECTION.add(SipAccountDataSource.STUN_SERVER_KEY);
	}
	private static final ArrayList<Integer> REGISTRATION_SECTION = new ArrayList<Integer>();
	static {
		REGISTRATION_SECTION.add(SipAccountDataSource.SIP_REGISTRATION_TIMEOUT_KEY);
		REGISTRATION_SECTION.add(SipAccountDataSource.SIP_SESSION_TIMER_KEY);		
		REGISTRATION_SECTION.add(SipAccountDataSource.SIP_SESSION_EXPIRATION_KEY);
		REGISTRATION_SECTION.add(SipAccountDataSource.AUTO_UNREGISTRATION_TIMER_KEY);
	}
	/**
	 * UDP, TCP and TLS sections all start with TRANSPORT_KEY, which lets
	 * replaceExtendedSectionContaining swap one for another when the transport changes.
	 */
	private static final ArrayList<Integer> UDP_SECTION = new ArrayList<Integer>();
	static {
		UDP_SECTION.add(SipAccountDataSource.TRANSPORT_KEY);	
		UDP_SECTION.add(SipAccountDataSource.UDP_PORT_KEY);
	}
	private static final ArrayList<Integer> TCP_SECTION = new ArrayList<Integer>();
	static {
		TCP_SECTION.add(SipAccountDataSource.TRANSPORT_KEY);	
		TCP_SECTION.add(SipAccountDataSource.TCP_PORT_KEY);
	}
	private static final ArrayList<Integer> TLS_SECTION = new ArrayList<Integer>();
	static {
		TLS_SECTION.add(SipAccountDataSource.TRANSPORT_KEY);	
		TLS_SECTION.add(SipAccountDataSource.TLS_PORT_KEY);
	}
	private static final ArrayList<Integer> SRTP_SECTION = new ArrayList<Integer>();
	static {
		SRTP_SECTION.add(SipAccountDataSource.SRTP_KEY);
		SRTP_SECTION.add(SipAccountDataSource.ENCRYPT_AUDIO_KEY);	
		SRTP_SECTION.add(SipAccountDataSource.REQUIRE_SECURE_KEY);
		SRTP_SECTION.add(SipAccountDataSource.UNENCTRYPTED_SRTCP_KEY);
	}
	private static final ArrayList<Integer> CERTIFICATE_SECTION = new ArrayList<Integer>();
	static {
		CERTIFICATE_SECTION.add(SipAccountDataSource.CA_CERTIFICATE_KEY);	
		CERTIFICATE_SECTION.add(SipAccountDataSource.CERTIFICATE_KEY);
		CERTIFICATE_SECTION.add(SipAccountDataSource.PRIVATE_KEY);
		CERTIFICATE_SECTION.add(SipAccountDataSource.VERIFY_SERVER_KEY);
		CERTIFICATE_SECTION.add(SipAccountDataSource.VERIFY_CLIENT_KEY);	
	}
	private static final ArrayList<Integer> QOS_SECTION = new ArrayList<Integer>();
	static {
		QOS_SECTION.add(SipAccountDataSource.DSCP_SIG_KEY);
		QOS_SECTION.add(SipAccountDataSource.DSCP_AUD_KEY);	
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mDataSource = new SipAccountDataSource();

		mAdvancedDisabled = NVXUtils.booleanValue(IxoundApplication.getPrefs().getString(":system:/ep/ixound/sip_advanced_disabled", "false"));
		boolean override = NVXUtils.booleanValue(IxoundApplication.getPrefs().getString(":ixound:/override/sip_advanced_disabled", "false"));
		// The override preference wins: when it is true, the advanced section is shown whatever
		// the system value says.
		if (override)
			mAdvancedDisabled = false;
		
		// A restored style replaces the one from setStyle, so a rotated screen refills the same
		// way it was first filled.
		if (savedInstanceState != null && savedInstanceState.containsKey(STYLE_STATE)) {
			mStyle = savedInstanceState.getInt(STYLE_STATE);
		}
		boolean checkSignInEnable = false;
		switch (mStyle) {
			case CURRENT_STYLE: fillCurrentDetail(); break;
			case CACHE_STYLE: fillCachedDetail(); break;
			case WIZARD_STYLE: fillWizardDetail(); break;
			case NEW_STYLE: fillManualDetail(); break;
			case PROVISIONING_STYLE: checkSignInEnable = fillProvisioningDetail(); break;
			case CACHE_TEMPLATE_STYLE: fillTemplateCachedDetail(); break;
			default: fillCurrentDetail(); break;
		}

		// Restore values saved before a rotation
		if (savedInstanceState != null) {
			// Restored values overwrite what the fill method just seeded, so edits made before a
			// rotation survive.
			for (int i = 0, size = SipAccountDataSource.mapKeyToLemonKey.size(); i < size; i++) {
				int key = SipAccountDataSource.mapKeyToLemonKey.keyAt(i);
				String lemonKey = SipAccountDataSource.mapKeyToLemonKey.get(key);
				if (savedInstanceState.containsKey(lemonKey)) {
					mDataSource.mSipDict.put(lemonKey, savedInstanceState.getString(lemonKey));
				}
			}
			String advanced_status = mDataSource.mSipDict.get(SipAccountDataSource.lemonKeyForKey(SipAccountDataSource.ADVANCED_KEY));
			if (NVXUtils.booleanValue(advanced_status)) {
				// Runs before mAdapter exists; refreshList skips itself while mAdapter is null,
				// and buildItems below creates the items instead.
				refillAdvancedDetails();
			}
		}
		
		mDataSource.buildItems();
		
		mAdapter = new SipAccountAdapter(getActivity().getApplicationContext(), mDataSource.mItems, mDataSource, this);
		setListAdapter(mAdapter);

		boolean logged_out = !IxoundApplication.getPrefs().getBoolean(":ixound:/sip/icon_on", false);

		// Wizard, manual, provisioning and template-cache styles are new accounts; only the
		// template-cache one starts with its button enabled.
		boolean newAccount = (mStyle != CACHE_STYLE && mStyle != CURRENT_STYLE);
		if (newAccount) {
			mSipSignIn.setText(R.string.pref_sign_in);
			if (mStyle != CACHE_TEMPLATE_STYLE) {
				mSipSignIn.setEnabled(false);		
			}
		} else {
			// For an existing account the label is sign in when logged out, save when the API
			// version is below 9, and sign out otherwise.
			if (logged_out)
				mSipSignIn.setText(R.string.pref_sign_in);
			else 
			if (LemonDataExchange.getDefault().getApiVersion() < 9)
				mSipSignIn.setText(R.string.pref_save);
			else
				mSipSignIn.setText(R.string.pref_sign_out);
			if (mStyle == CURRENT_STYLE) {		
				if (LemonDataExchange.getDefault().getApiVersion() < 9) {
					mSipSignIn.setEnabled(false);
				} else {
					if (logged_out) {					
						mSipSignIn.setEnabled(false);
					}
				}
			}
		}
		
		// Check if the Sign In button should be enabled
		if ((mStyle == CURRENT_STYLE && logged_out) || checkSignInEnable) {
			// Enables the button only when every mandatory field has a value, which can also
			// relabel it for the current account.
			checkSignInEnable();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stores the sign-in button reference that onActivityCreated and checkSignInEnable both
		// use.
		View view = inflater.inflate(R.layout.sip_account_list, null);
		mSipSignIn = (TextView) view.findViewById(R.id.sip_signin);
		mSipSignIn.setOnClickListener(this);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Adds the delete item, under android.R.id.button1, only for API version 9 or more and
		// only for the current or template-cache style; onOptionsItemSelected handles it.
		if (LemonDataExchange.getDefault().getApiVersion() >= 9) {
			if (mStyle == CURRENT_STYLE || mStyle == CACHE_TEMPLATE_STYLE) {
				menu.add(0, android.R.id.button1, 0, R.string.menu_delete).setIcon(android.R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
	}
	
	private void fillCurrentDetail() {
		// The current account template sets the path and title that commitChanges and the delete
		// action use.
		mMultiTemplate = IxoundApplication.getPrefs().getString(":system:/ep/ixound/cache/sip_current_account", "");
		// For the "aa" flavor the voicemail field becomes mandatory, so sign-in stays disabled
		// until it is filled.
		if (Configurator.productFlavor("aa")) {
			mDataSource.mMandatories.add(SipAccountDataSource.VOICEMAIL_KEY);
		}
		mDataSource.addSectionByMandatories();
		autoFillUsernamePassword();
		if (!mAdvancedDisabled)
			mDataSource.addSectionBySpecifierKeys(ADVANCED_SECTION);
	}
	private void fillWizardDetail() {
		// Each mapped key takes the provider's value, and mSipProvider must already be set by
		// setValues. "Mandatory" gives an empty value and marks the key mandatory; null gives an
		// empty value. A mandatory domain only sets is_variable_domain.
		boolean is_variable_domain = false;
		for (int i = 0, size = SipAccountDataSource.mapKeyToLemonKey.size(); i < size; i++) {
			int key = SipAccountDataSource.mapKeyToLemonKey.keyAt(i);
			String value = mSipProvider.matchKey(key);
			if (value != null) {
				if (NVXUtils.safeEquals(value, "Mandatory")) {
					if (key == SipAccountDataSource.DOMAIN_KEY)
						is_variable_domain = true;
					else
						mDataSource.mMandatories.add(key);
					mDataSource.mSipDict.put(SipAccountDataSource.lemonKeyForKey(key), "");
				} else {
					mDataSource.mSipDict.put(SipAccountDataSource.lemonKeyForKey(key), value);
				}
			} else {
				mDataSource.mSipDict.put(SipAccountDataSource.lemonKeyForKey(key), "");
			}
		}
		// With a fixed domain the DOMAIN_KEY field is left out of the sections; a variable domain
		// excludes NIL_KEY instead, so the domain field is shown for the user to fill.
		mDataSource.addSectionByMandatoriesExcluding(is_variable_domain ? SipAccountDataSource.NIL_KEY : SipAccountDataSource.DOMAIN_KEY);
		if (!mAdvancedDisabled)
			mDataSource.addSectionBySpecifierKeys(ADVANCED_SECTION);
	}

	private void fillManualDetail() {
		// Every mapped key starts empty for a manual account.
		for (int i = 0, size = SipAccountDataSource.mapKeyToLemonKey.size(); i < size; i++) {
			int key = SipAccountDataSource.mapKeyToLemonKey.keyAt(i);
			mDataSource.mSipDict.put(SipAccountDataSource.lemonKeyForKey(key), "");
		}
		mDataSource.addSectionByMandatories();
		fixNewE164();
		if (!mAdvancedDisabled)
			mDataSource.addSectionBySpecifierKeys(ADVANCED_SECTION);
	}
	private void fillCachedDetail() {
		// Cache that includes Advanced settings
		for (int i = 0, size = SipAccountDataSource.mapKeyToLemonKey.size(); i < size; i++) {
			int key = SipAccountDataSource.mapKeyToLemonKey.keyAt(i);
			String lemonKey = SipAccountDataSource.lemonKeyForKey(key);
			// Keys with no entry in cacheSipParams get an empty value instead of a preference
			// read.
			String cacheKey = SipAccountDataSource.cacheSipParams.get(lemonKey);
			String value = "";
			if (cacheKey != null)
				value = IxoundApplication.getPrefs().getString(cacheKey, "");
			mDataSource.mSipDict.put(lemonKey, value);
		}
		mDataSource.addSectionByMandatories();
		if (!mAdvancedDisabled)
			mDataSource.addSectionBySpecifierKeys(ADVANCED_SECTION);
	}
	private boolean fillProvisioningDetail() {
		boolean checkSignInEnable = false;
		Activity activity = getActivity();
		if (activity != null) {
			// The title comes from the template's title part, which getMultiTitle also parses and
			// caches.
			getActivity().setTitle(getMultiTitle());
		}
		// Provisioning is used only when the template has a path and a provisioned domain exists
		// under that path; otherwise the code falls back to a manual account.
		if (!NVXUtils.stringEmpty(getMultiPath()) && !NVXUtils.stringEmpty(IxoundApplication.getPrefs().getString(String.format(":system:/ep/provisioning/%1$s/sip/domain", getMultiPath()), ""))) {
			for (int i = 0, size = SipAccountDataSource.mapKeyToLemonKey.size(); i < size; i++) {
				int key = SipAccountDataSource.mapKeyToLemonKey.keyAt(i);
				String value = SipAccountDataSource.matchProvisioning(getMultiPath(), key);
				mDataSource.mSipDict.put(SipAccountDataSource.lemonKeyForKey(key), value);
			}
			// Derives the SRTP toggle from the provisioned encryption value before the sections
			// are built.
			setUseSrtpToggle();
			checkSignInEnable = autoFillUsernamePassword();
			mDataSource.addSectionByMandatoriesExcluding(SipAccountDataSource.DOMAIN_KEY);
			fixNewE164();
			if (!mAdvancedDisabled)
				mDataSource.addSectionBySpecifierKeys(ADVANCED_SECTION);
		} else {
			// No provisioning configuration found, revert to manual account
			if (NVXUtils.safeEquals(mMultiTemplate, "avaya_aura=Avaya"))
				mMultiTemplate = String.format("avaya_%1$d=Avaya", SipMultiAccountsListFragment.nextAvayaSlot());
			else
				mMultiTemplate = String.format("avaya_%1$d=Avaya", SipMultiAccountsListFragment.nextAccountSlot());
			mMultiPath = null;
			mMultiTitle = null;
			getMultiTitle();
			fillManualDetail();
		}
		return checkSignInEnable;
	}
	private void fillTemplateCachedDetail() {
		// Cache that includes Advanced settings
		for (int i = 0, size = SipAccountDataSource.mapKeyToLemonKey.size(); i < size; i++) {
			int key = SipAccountDataSource.mapKeyToLemonKey.keyAt(i);
			String lemonKey = SipAccountDataSource.lemonKeyForKey(key);
			String templateCacheKey = SipAccountDataSource.cacheTemplateSipParams.get(lemonKey);
			String value = "";
			if (templateCacheKey != null) {
				// Template cache entries are format strings that take the template path as their
				// argument.
				value = IxoundApplication.getPrefs().getString(String.format(templateCacheKey, getMultiPath()), "");
			}
			mDataSource.mSipDict.put(lemonKey, value);
		}
		autoFillUsernamePassword();
		setUseSrtpToggle();
		mDataSource.addSectionByMandatories();
		if (!mAdvancedDisabled)
			mDataSource.addSectionBySpecifierKeys(ADVANCED_SECTION);
	}
	
	/**
	 * Builds the extended sections in the order the user sees them, and picks the transport
	 * section from the stored transport value. Example: value "2" swaps the UDP section for TLS,
	 * "1" for TCP; any other number keeps UDP.
	 */
	private void refillAdvancedDetails() {
		if (Configurator.productFlavor("aa")) {
			mDataSource.addExtendedSectionBySpecifierKeys(VOICEMAIL_PLUS_SECTION);
		} else {
			mDataSource.addExtendedSectionBySpecifierKeys(VOICEMAIL_SECTION);
		}
		mDataSource.addExtendedSectionBySpecifierKeys(DISPLAY_NAME_SECTION);
		mDataSource.addExtendedSectionBySpecifierKeys(DOMAIN_SECTION);
		mDataSource.addExtendedSectionBySpecifierKeys(STUN_SECTION);
		mDataSource.addExtendedSectionBySpecifierKeys(SipAccountDataSource.REGISTRATION_KEY, REGISTRATION_SECTION);
		mDataSource.addExtendedSectionBySpecifierKeys(SipAccountDataSource.SIGNALING_KEY, UDP_SECTION);
		String lemonKey = SipAccountDataSource.lemonKeyForKey(SipAccountDataSource.TRANSPORT_KEY);
		String value = mDataSource.mSipDict.get(lemonKey);
		// A value already in the dictionary, whether restored or edited, takes precedence over the
		// stored preference.
		if (value == null) // Only read the preferences if not already set
			value = IxoundApplication.getPrefs().getString(lemonKey, "");
		// An empty transport falls back to the data source's placeholder before it is parsed.
		if (NVXUtils.stringEmpty(value))
			value = mDataSource.placeholderForKey(SipAccountDataSource.TRANSPORT_KEY);
		int transport = NVXUtils.safeParseInt(value);
		switch (transport) {
			case 1: mDataSource.replaceExtendedSectionContaining(SipAccountDataSource.TRANSPORT_KEY, TCP_SECTION); break;
			case 2: mDataSource.replaceExtendedSectionContaining(SipAccountDataSource.TRANSPORT_KEY, TLS_SECTION); break;
		}
		setUseSrtpToggle();
		mDataSource.addExtendedSectionBySpecifierKeys(SipAccountDataSource.SRTP_SETTINGS_KEY, SRTP_SECTION);
		mDataSource.addExtendedSectionBySpecifierKeys(SipAccountDataSource.TLS_SETTINGS_KEY, CERTIFICATE_SECTION);
		mDataSource.addExtendedSectionBySpecifierKeys(SipAccountDataSource.QOS_KEY, QOS_SECTION);
		// Runs after every section is added so the TLS settings flag matches the transport and
		// SRTP values already chosen.
		autoActivateTLS();
		mDataSource.refresh();
		refreshList();
	}
	
	private void refillStandardDetails() {
		int stage = 2;
		// Drops sections through removeSectionsTo, then rebuilds the items that the list shows.
		mDataSource.removeSectionsTo(stage);
		mDataSource.refresh();
		refreshList();
	}
	
	private void autoActivateTLS() {
		// Sets the TLS settings flag to "True" only when it is not already true and the transport
		// is 2 or encrypted audio is required. Example: transport "0", encrypt "1", require "1"
		// turns it on; require "0" does not. It never turns the flag off.
		boolean use_tls = NVXUtils.booleanValue(mDataSource.mSipDict.get(SipAccountDataSource.lemonKeyForKey(SipAccountDataSource.TLS_SETTINGS_KEY)));
		if (!use_tls) {
			int transport = NVXUtils.safeParseInt(mDataSource.mSipDict.get(SipAccountDataSource.lemonKeyForKey(SipAccountDataSource.TRANSPORT_KEY)));
			int use_srtp = NVXUtils.safeParseInt(mDataSource.mSipDict.get(SipAccountDataSource.lemonKeyForKey(SipAccountDataSource.ENCRYPT_AUDIO_KEY)));
			int mandatory_use_srtp = NVXUtils.safeParseInt(mDataSource.mSipDict.get(SipAccountDataSource.lemonKeyForKey(SipAccountDataSource.REQUIRE_SECURE_KEY)));
			if (transport == 2 || (use_srtp != 0 && mandatory_use_srtp == 1)) {
				mDataSource.mSipDict.put(SipAccountDataSource.lemonKeyForKey(SipAccountDataSource.TLS_SETTINGS_KEY), "True");
			}
		}
	}
	
	private void refreshList() {
		if (mAdapter != null) {
			// Items are rebuilt before the adapter is cleared and refilled, so the list shows the
			// current sections.
			mDataSource.buildItems();
			mAdapter.clear();
			for (SipAccountItem item : mDataSource.mItems) {
				mAdapter.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void enterAdvancedMode(boolean advanced) {
		if (advanced) {
			refillAdvancedDetails();
		} else {
			refillStandardDetails();
		}
	}
	
	private boolean checkAllFilled() {
		// Returns false at the first mandatory specifier, in any section, whose value is empty;
		// keys in no section are never checked.
		for (SipAccountSection section : mDataSource.mSections) {
			for (SipAccountSpecifier specifier : section.mContent) {
				if (mDataSource.isMandatory(specifier.key)) {
					String value = mDataSource.mSipDict.get(SipAccountDataSource.lemonKeyForKey(specifier.key));
					if (NVXUtils.stringEmpty(value)) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	private void checkSignInEnable() {
		boolean all_filled = checkAllFilled();
		mSipSignIn.setEnabled(all_filled);
		// A logged-in current account on API version 9 or more is relabelled save once the form is
		// complete, and sign in when logged out.
		if (all_filled && mStyle == CURRENT_STYLE && LemonDataExchange.getDefault().getApiVersion() >= 9) {
			boolean logged_out = !IxoundApplication.getPrefs().getBoolean(":ixound:/sip/icon_on", false);
			if (logged_out)
				mSipSignIn.setText(R.string.pref_sign_in);
			else
				mSipSignIn.setText(R.string.pref_save);
		}
		mSipSignIn.setEnabled(checkAllFilled());
	}
	
	private void setUseSrtpToggle() {
		// Turn the SRTP toggle (46) off when the encryption value (24) is 0, on when it is positive
		String lemonKey = SipAccountDataSource.lemonKeyForKey(SipAccountDataSource.ENCRYPT_AUDIO_KEY);
		String use_srtp = mDataSource.mSipDict.get(lemonKey);
		// A missing value is read from the preferences with "0" as default and written back, so
		// later reads of the dictionary find it. A negative value leaves the SRTP toggle
		// unchanged.
		if (use_srtp == null) {
			use_srtp = IxoundApplication.getPrefs().getString(lemonKey, "0");
			mDataSource.mSipDict.put(lemonKey, use_srtp);
		}
		int enabled = NVXUtils.safeParseInt(use_srtp);
		if (enabled == 0) 
			mDataSource.mSipDict.put(SipAccountDataSource.lemonKeyForKey(SipAccountDataSource.SRTP_KEY), "False");
		else
		if (enabled > 0) 
			mDataSource.mSipDict.put(SipAccountDataSource.lemonKeyForKey(SipAccountDataSource.SRTP_KEY), "True");
	}

	private void commitChanges() {
		// Records the template path as the provisioning path before any parameter is sent.
		LemonDataExchange.getDefault().setParameter(":system:/ep/sip/provisioning", getMultiPath());

		// The SRTP toggle (46) drives the encryption value (24)
		String use_srtp = mDataSource.mSipDict.get(SipAccountDataSource.lemonKeyForKey(SipAccountDataSource.SRTP_KEY));
		// When the toggle is on and the encryption value is below 1, it is set to the data
		// source's placeholder; when off, it is set to the SRTP key's placeholder.
		if (use_srtp != null) {
			String encrypt_media = mDataSource.mSipDict.get(SipAccountDataSource.lemonKeyForKey(SipAccountDataSource.ENCRYPT_AUDIO_KEY));
			if (NVXUtils.booleanValue(use_srtp)) {
				if (NVXUtils.safeParseInt(encrypt_media) < 1) {
					mDataSource.mSipDict.put(SipAccountDataSource.lemonKeyForKey(SipAccountDataSource.ENCRYPT_AUDIO_KEY), mDataSource.placeholderForKey(SipAccountDataSource.ENCRYPT_AUDIO_KEY));
				}
			} else {
				mDataSource.mSipDict.put(SipAccountDataSource.lemonKeyForKey(SipAccountDataSource.ENCRYPT_AUDIO_KEY), mDataSource.placeholderForKey(SipAccountDataSource.SRTP_KEY));
			}
		}
		
		SharedPreferences.Editor prefEditor = IxoundApplication.getPrefs().edit();
		
		for (String lemonKey : mDataSource.mSipDict.keySet()) {
			// Local keys only drive the screen and are neither sent nor saved.
			if (!SipAccountDataSource.localKeys.contains(lemonKey)) {
				String value = mDataSource.mSipDict.get(lemonKey);

				// An empty transport is saved as the placeholder, so a transport value is always
				// sent.
				if (lemonKey.equals(":system:/ep/sip/sip_transport")) {
					if (NVXUtils.stringEmpty(value))
						value = mDataSource.placeholderForKey(SipAccountDataSource.TRANSPORT_KEY);
				}
				
				LemonDataExchange.getDefault().setParameter(lemonKey, value);
				prefEditor.putString(lemonKey, value);
				// With a template, each value that has a template cache entry is also stored under
				// the key formatted with the template path, which fillTemplateCachedDetail reads
				// back.
				if (!NVXUtils.stringEmpty(mMultiTemplate)) {
					String localCacheKey = SipAccountDataSource.cacheTemplateSipParams.get(lemonKey);
					if (localCacheKey != null) {
						localCacheKey = String.format(localCacheKey, getMultiPath());
						prefEditor.putString(localCacheKey, value);
						LemonDataExchange.getDefault().setParameter(localCacheKey, value);
					}
				}
			}
		}
		if (!NVXUtils.stringEmpty(mMultiTemplate)) {
			// Save generic cache used by auto-registration
			prefEditor.putString(":system:/ep/ixound/cache/sip_current_account", mMultiTemplate);
			LemonDataExchange.getDefault().setParameter(":system:/ep/ixound/cache/sip_current_account", mMultiTemplate);
			// Keeps the username and password per template path, where autoRegister looks for
			// them.
			String username = mDataSource.mSipDict.get(":system:/ep/sip/username");
			String password = mDataSource.mSipDict.get(":system:/ep/sip/password");
			prefEditor.putString(String.format(":ixound:/cache/%1$s/sip/username", getMultiPath()), username);
			prefEditor.putString(String.format(":ixound:/cache/%1$s/sip/password", getMultiPath()), password);
			String current_accounts = IxoundApplication.getPrefs().getString(":system:/ep/ixound/cache/sip_accounts", "");
			// Adds the template to the comma-separated list only when it is absent. Example: "a=A"
			// plus template "b=B" gives "a=A,b=B"; saving "b=B" again leaves it unchanged.
			if (NVXUtils.stringEmpty(current_accounts)) {
				LemonDataExchange.getDefault().setParameter(":system:/ep/ixound/cache/sip_accounts", mMultiTemplate);
				prefEditor.putString(":system:/ep/ixound/cache/sip_accounts", mMultiTemplate);
			} else 
			if (!Arrays.asList(current_accounts.split(",")).contains(mMultiTemplate)) {
				String new_accounts = current_accounts + "," + mMultiTemplate;
				LemonDataExchange.getDefault().setParameter(":system:/ep/ixound/cache/sip_accounts", new_accounts);	
				prefEditor.putString(":system:/ep/ixound/cache/sip_accounts", new_accounts);				
			}
		} else {
			prefEditor.putString(":system:/ep/ixound/cache/sip_current_account", "");
			LemonDataExchange.getDefault().setParameter(":system:/ep/ixound/cache/sip_current_account", "");			
		}
		// Saving clears the manual sign-out mark that autoRegistrationCondition checks, then asks
		// LemonDataExchange to apply the account.
		prefEditor.putString(":system:/ep/ixound/cache/sip_signed_out", "0");
		LemonDataExchange.getDefault().setParameter(":system:/ep/ixound/cache/sip_signed_out", "0");
		LemonDataExchange.getDefault().setParameter(":system:/ep/sip/account_apply", "True");
		// commit writes synchronously before the dial-out changes and before the activity
		// finishes.
		prefEditor.commit();
		
		// The default dial-out is set with 3 and true unless hasSkype reports true, in which case
		// resolveForcedDialOut runs instead.
		if (!LemonDataExchange.getDefault().hasSkype()) {
			LemonDataExchange.getDefault().setDefaultDialOut(3, true);
		} else {
			LemonDataExchange.getDefault().resolveForcedDialOut();
		}
		LemonDataExchange.getDefault().updateDialPlan();
		
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}
	
	/*
	 * Store the certificate placeholder value, flag the account for update, refresh view
	 */
	public void certificateSet(int key, boolean status) {
		// Stores the placeholder rather than the certificate, so the list only shows that a value
		// is set.
		String lemon_key = SipAccountDataSource.lemonKeyForKey(key);
		if (status) {
			String placeholder_value = mDataSource.placeholderForKey(key);
			mDataSource.mSipDict.put(lemon_key, placeholder_value);
		} else {
			mDataSource.mSipDict.put(lemon_key, "");
		}
		LemonDataExchange.getDefault().setParameter(":system:/ep/sip/account_apply", "True");
		mDataSource.refresh();
		refreshList();
	}
	
	public String certificateGet(int key) {
		// Returns the placeholder or empty value that certificateSet stored, not the certificate
		// text.
		return mDataSource.mSipDict.get(SipAccountDataSource.lemonKeyForKey(key));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final int index = position;
		// The item comes from the list view so its key and cell type pick the editor below.
		final SipAccountItem item = (SipAccountItem) getListView().getItemAtPosition(position);
		int type = mDataSource.getCellType(item);
		switch (type) {
			case SipAccountDataSource.NUMBERFIELD_CELL_TYPE:
			case SipAccountDataSource.PHONEFIELD_CELL_TYPE:
			case SipAccountDataSource.TEXTFIELD_CELL_TYPE:
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				final EditText input = new EditText(getActivity());
				input.setHint(mDataSource.getPlaceHolder(item));
				// Password fields hide their text; number and phone cells get their keypads; other
				// text fields turn off suggestions.
				if (item.key == SipAccountDataSource.PASSWORD_KEY)
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				else
				if (type == SipAccountDataSource.NUMBERFIELD_CELL_TYPE)
					input.setInputType(InputType.TYPE_CLASS_NUMBER);
				else
				if (type == SipAccountDataSource.PHONEFIELD_CELL_TYPE)
					input.setInputType(InputType.TYPE_CLASS_PHONE);
				else 
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				input.setText(mDataSource.getValue(item));
				int pos = input.length();
				Editable etext = input.getText();
				// Puts the cursor after the existing text so the user can append to it.
				Selection.setSelection(etext, pos);
				builder.setTitle(mDataSource.getLabel(item));
				builder.setView(input);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Values are trimmed before storing, so a value of only spaces becomes
						// empty and a mandatory field stays unfilled.
						String value = input.getText().toString().trim();
						mDataSource.mSipDict.put(SipAccountDataSource.lemonKeyForKey(item.key), value);
						mDataSource.refresh();
						refreshList();
						checkSignInEnable();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				AlertDialog dialog = builder.create();
				// Asks for the keyboard as soon as the dialog opens.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				dialog.show();
				break;
			case SipAccountDataSource.CHILDLIST_CELL_TYPE: // List
				// The dial plan uses the country chooser, which takes the list position to find
				// the current value.
				if (item.key == SipAccountDataSource.DIALPLAN_KEY) {
					showCountryNames(index);
				} else {
					showChildList(item);
				}
				break;
			case SipAccountDataSource.CERTIFICATE_CELL_TYPE: // Certificate
				showCertificateDialog(item.key);
				break;
		}
	}
	
	public void onToggle(int key, boolean checked) {
		if (key == SipAccountDataSource.ADVANCED_KEY) {
			// The Advanced toggle switches the shown sections instead of saving a setting.
			mDataSource.mSipDict.put(SipAccountDataSource.lemonKeyForKey(key), NVXUtils.booleanToString(checked, ""));
			enterAdvancedMode(checked);
		} else {
			// For these keys the saved value is the reverse of the switch: checked on stores the
			// false string.
			if (SipAccountDataSource.invertedLogicKeys.contains(key)) 
				checked = !checked;
			String lemon_key = SipAccountDataSource.lemonKeyForKey(key);
			String simple_value = NVXUtils.booleanToString(checked, "");
			mDataSource.mSipDict.put(lemon_key, simple_value);
			checkSignInEnable();

			// Only local, section-hiding keys not excluded from saving are stored in the
			// preferences at once, since commitChanges skips local keys.
			if (SipAccountDataSource.hideSectionsKeys.contains(key) && SipAccountDataSource.localKeys.contains(lemon_key) && !SipAccountDataSource.doNotSaveToUserDefaultsKeys.contains(lemon_key)) {
				IxoundApplication.storeInSharedPreference(lemon_key, simple_value);
			}
			mDataSource.refresh();
			refreshList();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The OK button starts disabled and is enabled on the first non-empty text; it is never
		// disabled again here.
		if(s.length()>0)
			mCertificateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.delete_parameter){
			// Clearing the field and enabling OK lets the user save an empty certificate, which
			// onClick(DialogInterface) treats as removal.
			mCertificateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			mCertificateEditText.setText("");
			if (mDialogKey == SipAccountDataSource.PRIVATE_KEY)
				mCertificateEditText.setHint(R.string.sip_key_header);
			else
				mCertificateEditText.setHint(R.string.sip_certificate_header);
		}else if(v == mSipSignIn){
			// The button's action is chosen by its current label: the sign-out text signs out and
			// finishes; any other label saves.
			if (NVXUtils.safeEquals(getResources().getString(R.string.pref_sign_out), mSipSignIn.getText().toString())) {
				IxoundApplication.storeInSharedPreference(":system:/ep/ixound/cache/sip_signed_out", "1");
				LemonDataExchange.getDefault().setParameter(":system:/ep/ixound/cache/sip_signed_out", "1");
				LemonDataExchange.getDefault().sipSignOut();
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			} else {
				commitChanges();
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel is handled the same way for all dialogs that use this listener.
		if (which == DialogInterface.BUTTON_NEGATIVE) { 
			dialog.cancel();
		} else if (dialog == mCertificateDialog) {
			String sipCert = mCertificateEditText.getText().toString();
			// An empty certificate clears both the parameter and the dictionary entry.
			if (NVXUtils.stringEmpty(sipCert)) {
				String lemon_key = SipAccountDataSource.lemonKeyForKey(mDialogKey);
				LemonDataExchange.getDefault().setParameter(lemon_key, "");
				certificateSet(mDialogKey, false);
			} else {
				String base64Cert = "";
				try {
					// Encodes the pasted text as UTF-8 and then Base64; the dictionary keeps only
					// the placeholder.
					base64Cert = Base64.encodeToString(mCertificateEditText.getText().toString().getBytes("UTF-8"), Base64.DEFAULT);
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always supported
				}
				String lemon_key = SipAccountDataSource.lemonKeyForKey(mDialogKey);
				String placeholder_value = mDataSource.placeholderForKey(mDialogKey);
				String cert_key = SipAccountDataSource.mapKeyToCert.get(mDialogKey);
				// When mapKeyToCert has no entry for this key, nothing is saved, but the dialog
				// still closes.
				if (cert_key != null) {
					LemonDataExchange.getDefault().setParameter(lemon_key, placeholder_value);
					LemonDataExchange.getDefault().setParameter(cert_key, base64Cert);
					certificateSet(mDialogKey, true);
				}
			}
			dialog.dismiss();
		} else {
			String lemon_key = SipAccountDataSource.lemonKeyForKey(mDialogKey);
			if (mDialogKey == SipAccountDataSource.DIALPLAN_KEY) {
				String simple_value = "";
				// Index 0 is the "none" entry, so it saves an empty dial plan; any other index is
				// mapped back to its country code, which is saved in lower case.
				if (which > 0) {
					String country_name = mCountryNames.get(which);
					for (String simple : mSupported.keySet()) {
						if (country_name.equals(mSupported.get(simple))) {
							simple_value = simple.toLowerCase(Locale.getDefault());
							break;
						}
					}
				}
				mDataSource.mSipDict.put(lemon_key, simple_value);
			} else {
				// The chosen index reads the value from the matching value array, which must line
				// up with the shown list.
				String[] values = getResources().getStringArray(SipAccountDataSource.mapKeyToChildValueList.get(mDialogKey));
				if (mDialogKey == SipAccountDataSource.TRANSPORT_KEY) { 
					// Choice 0 shows the UDP section, 1 shows TCP and any other index shows TLS.
					switch (which) {
						case 0 : mDataSource.replaceExtendedSectionContaining(SipAccountDataSource.TRANSPORT_KEY, UDP_SECTION); break;
						case 1 : mDataSource.replaceExtendedSectionContaining(SipAccountDataSource.TRANSPORT_KEY, TCP_SECTION); break;
						default : mDataSource.replaceExtendedSectionContaining(SipAccountDataSource.TRANSPORT_KEY, TLS_SECTION); break;
					}
				} 
				mDataSource.mSipDict.put(lemon_key, values[which]);
			}
			dialog.dismiss();
			// After a choice the button state, the TLS flag and the list are all updated, in that
			// order.
			checkSignInEnable();
			autoActivateTLS();
			mDataSource.refresh();
			refreshList();
		}
    }
	
	/**
	 * Builds the provider used by fillWizardDetail, which asks the user for the fields it reads that
	 * are "Mandatory"; the display name and proxy 2 get an empty value instead.
	 */
	public void setValues(ContentValues values) {
		// A fresh provider is made on each call, so keys missing from values keep the provider's
		// defaults.
		mSipProvider = new SipProvider();
		if (values.containsKey("domain")) {
			mSipProvider.domain = values.getAsString("domain");
		}
		if (values.containsKey("authusername")) {
			mSipProvider.auth_username = values.getAsString("authusername");
		}
		if (values.containsKey("autoupdatenat")) {
			mSipProvider.auto_update_nat = values.getAsString("autoupdatenat");
		}
		if (values.containsKey("dialplan")) {
			mSipProvider.dialplan = values.getAsString("dialplan");
		}
		if (values.containsKey("displayname")) {
			String value = values.getAsString("displayname");
			if (value.equals("Mandatory"))
				mSipProvider.displayname = ""; // mandatory
			else
				mSipProvider.displayname = value;
		}
		if (values.containsKey("prefix")) {
			mSipProvider.prefix = values.getAsString("prefix");
		}
		if (values.containsKey("proxy")) {
			mSipProvider.proxy = values.getAsString("proxy");
		}
		if (values.containsKey("proxy2")) {
			String value = values.getAsString("proxy2");
			if (value.equals("Mandatory"))
				mSipProvider.proxy2 = ""; // mandatory
			else
				mSipProvider.proxy2 = value;
		}
		if (values.containsKey("registrar")) {
			mSipProvider.registrar = values.getAsString("registrar");
		}
		if (values.containsKey("voicemail")) {
			mSipProvider.voicemail = values.getAsString("voicemail");
		}
		if (values.containsKey("tcptransport")) {
			mSipProvider.tcp_enabled = values.getAsString("tcptransport");
		}
		if (values.containsKey("mwienabled")) {
			mSipProvider.mwi_enabled = values.getAsString("mwienabled");
		}
	}

	private void showCountryNames(int position) {
		// The country list is built once and reused by later dialogs.
		if (mCountryNames == null) {
			Locale[] locales = Locale.getAvailableLocales();
			mSupported = new HashMap<String, String>();
			mCountryNames = new ArrayList<String>();
			// For each code in COUNTRIES the first locale with that country gives the display
			// name; codes with no such locale are left out.
			for (int i = 0, c_i = SipAccountDataSource.COUNTRIES.length; i < c_i; i++) {
				countryLoop: for (Locale locale : locales) {  
					String simple = locale.getCountry();
					if (SipAccountDataSource.COUNTRIES[i].equals(simple)) {
						String country = locale.getDisplayCountry();
						mSupported.put(simple, country);
						mCountryNames.add(country);
						break countryLoop;
					}
				}
			}
			// Sorts with the locale's Collator, then adds "none" at index 0, so the list indices
			// are one more than in the sorted list.
			Collections.sort(mCountryNames, Collator.getInstance());
			mCountryNames.add(0, getResources().getString(R.string.sip_account_diaplan_none_long, Locale.getDefault().getDisplayCountry()));
		}
		int initial_position = 0;
		// The stored code is upper-cased to match the locale codes; no match, or an empty value,
		// selects "none" at 0.
		String country_serial = mDataSource.getValue(mDataSource.mItems.get(position)).toUpperCase();
		for (String simple : mSupported.keySet()) {
			if (simple.equals(country_serial)) {
				initial_position = mCountryNames.indexOf(mSupported.get(simple));
				break;
			}
		}
		mDialogKey = SipAccountDataSource.DIALPLAN_KEY;
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.sip_account_dialplan)
				.setSingleChoiceItems(mCountryNames.toArray(new CharSequence[mCountryNames.size()]), initial_position, this)
				.setNegativeButton(R.string.cancel, this)
				.show();
	}

	private void showChildList(SipAccountItem item) {
		mDialogKey = item.key;
		int resource = SipAccountDataSource.mapKeyToChildList.get(item.key);
		// The specifier gives the index of its current value, so the list opens with that choice
		// marked.
		int initial_position = mDataSource.getSpecifier(item).childListValue();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(SipAccountDataSource.labelForKey(item.key))
		.setSingleChoiceItems(resource, initial_position, this)
		.setNegativeButton(R.string.cancel, this)
		.show();
	}
	
	private void showCertificateDialog(int dialogKey) {
		mDialogKey = dialogKey;
		View view = getActivity().getLayoutInflater().inflate(R.layout.sip_certificate_dialog, null);
		mCertificateEditText = (EditText) view.findViewById(R.id.edit_parameter);
		if (dialogKey == SipAccountDataSource.PRIVATE_KEY) {
			// The hint shows whether a key or certificate is already stored, since the field
			// itself is never filled.
			if (NVXUtils.stringEmpty(certificateGet(dialogKey)))
				mCertificateEditText.setHint(R.string.sip_key_header);
			else
				mCertificateEditText.setHint(R.string.sip_key_set);
		} else {
			if (NVXUtils.stringEmpty(certificateGet(dialogKey)))
				mCertificateEditText.setHint(R.string.sip_certificate_header);
			else
				mCertificateEditText.setHint(R.string.sip_certificate_set);
		}
		mCertificateEditText.addTextChangedListener(this);	
		View certificateDelete= view.findViewById(R.id.delete_parameter);
		certificateDelete.setOnClickListener(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(SipAccountDataSource.labelForKey(dialogKey))
		.setView(view)
		.setPositiveButton(R.string.ok, this)
		.setNegativeButton(R.string.cancel, this);

		mCertificateDialog = builder.create();
		// Keeps the keyboard hidden, since certificate text is usually pasted.
		mCertificateDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mCertificateDialog.show();
		// Disabled after show, so OK stays off until text is typed or the delete button is
		// pressed.
		mCertificateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); 
	}
	
	private String mMultiPath;
	private String mMultiTitle;
	
	/**
	 * Parses mMultiTemplate into path and title on the first call and caches both. Example:
	 * "work=Office" gives path "work" and title "Office"; a template with no second part, or a
	 * null one, sets both to "".
	 */
	private String getMultiPath() {
		// Path part of the "path=title" template, e.g. avaya_aura
		if (mMultiPath == null) {
			if (mMultiTemplate != null) {
				TextUtils.SimpleStringSplitter splitter = NVXUtils.getEqualSplitter();
				splitter.setString(mMultiTemplate);
				if (splitter.hasNext()) {
					mMultiPath = splitter.next();
					if (splitter.hasNext()) {
						mMultiTitle = splitter.next();
						return mMultiPath;
					}
				}
			}
			mMultiPath = "";
			mMultiTitle = "";
		}
		return mMultiPath;
	}
	
	private String getMultiTitle() {
		// Same parsing as getMultiPath; whichever getter runs first fills both fields, and the
		// other then returns the cached value.
		if (mMultiTitle == null) {
			if (mMultiTemplate != null) {
				TextUtils.SimpleStringSplitter splitter = NVXUtils.getEqualSplitter();
				splitter.setString(mMultiTemplate);
				if (splitter.hasNext()) {
					mMultiPath = splitter.next();
					if (splitter.hasNext()) {
						mMultiTitle = splitter.next();
						return mMultiTitle;
					}
				}
			}
			mMultiPath = "";
			mMultiTitle = "";
		}
		return mMultiTitle;
	}
	
	private String mMultiTemplate;

	public void setMultiTemplate(String value) {
		mMultiTemplate = value;
	}
	
	public void setStyle(int value) {
		mStyle = value;
	}
	
	/*
	 * Save changes made by user
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the value of every mapped key, including nulls, with the style; onActivityCreated
		// reads them back.
		for (int i = 0, size = SipAccountDataSource.mapKeyToLemonKey.size(); i < size; i++) {
			int key = SipAccountDataSource.mapKeyToLemonKey.keyAt(i);
			String lemonKey = SipAccountDataSource.mapKeyToLemonKey.get(key);
			String tosave = mDataSource.mSipDict.get(lemonKey);
			outState.putString(lemonKey, tosave);			
		}
		outState.putInt(STYLE_STATE, mStyle);			
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.button1: {
			// Below API version 9 the delete item is left to the superclass.
			if (LemonDataExchange.getDefault().getApiVersion() < 9) {
				return super.onOptionsItemSelected(item);
			} else {
				Activity context = getActivity();
				if (context != null) {
					String username = mDataSource.mSipDict.get(":system:/ep/sip/username");
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.menu_delete)
				    .setMessage(username)
				    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int id) {
							// With a null template the confirmation does nothing and the screen
							// stays open.
							if (mMultiTemplate != null) {

								String current_account = IxoundApplication.getPrefs().getString(":system:/ep/ixound/cache/sip_current_account", "");
								SharedPreferences.Editor prefEditor = IxoundApplication.getPrefs().edit();
								
								// Deleting the account currently in use signs out and clears its
								// username, password and current-account entry.
								if (mMultiTemplate.equals(current_account)) {
									LemonDataExchange.getDefault().sipSignOut();
									
									LemonDataExchange.getDefault().setParameter(":system:/ep/ixound/cache/sip_current_account", "");
									LemonDataExchange.getDefault().setParameter(":system:/ep/sip/username", "");
									LemonDataExchange.getDefault().setParameter(":system:/ep/sip/password", "");
				
									prefEditor.putString(":system:/ep/ixound/cache/sip_current_account", "");
									prefEditor.putString(":system:/ep/sip/username", "");
									prefEditor.putString(":system:/ep/sip/password", "");
								}
								
								String current_accounts = IxoundApplication.getPrefs().getString(":system:/ep/ixound/cache/sip_accounts", "");
								// The template is removed from the comma-separated list as a whole
								// entry.
								ArrayList<String> accounts = new ArrayList<String>(Arrays.asList(current_accounts.split(",")));
								// Removes the template only as a whole entry. Example: "a=A,b=B"
								// without "a=A" gives "b=B".
								accounts.remove(mMultiTemplate);
								String new_accounts = TextUtils.join(",", accounts);
								LemonDataExchange.getDefault().setParameter(":system:/ep/ixound/cache/sip_accounts", new_accounts);								
								prefEditor.putString(":system:/ep/ixound/cache/sip_accounts", new_accounts);
								
								prefEditor.commit();
								
								getActivity().finish();
							}			
				        }
				    })
				    .setNegativeButton(R.string.cancel, null)
				    .show();
				}
				return true;
			}
		}
		default: return super.onOptionsItemSelected(item);
		}
	}
	
	/* True when the timer is not negative, the user did not sign out manually and no credentials are set */
	public static boolean autoRegistrationCondition(int auto_unregistration_timer) {
		boolean result = false;
		// A negative timer returns false without reading any preference.
		if (auto_unregistration_timer >= 0) {
			SharedPreferences prefs = IxoundApplication.getPrefs();
			boolean manual_signed_out = NVXUtils.booleanValue(prefs.getString(":system:/ep/ixound/cache/sip_signed_out", ""));
			String username = prefs.getString(":system:/ep/sip/username", "");
			String password = prefs.getString(":system:/ep/sip/password", "");
			if (!manual_signed_out && NVXUtils.stringEmpty(username) && NVXUtils.stringEmpty(password))
				result = true;
		}
		return result;
	}
	
	public static void autoRegister() {
		SharedPreferences prefs = IxoundApplication.getPrefs();
		TextUtils.SimpleStringSplitter splitter = NVXUtils.getEqualSplitter();
		String sipCurrentAccount = prefs.getString(":system:/ep/ixound/cache/sip_current_account", "");
		splitter.setString(sipCurrentAccount);
		// Both a path and a title are required; the path alone picks the cache keys that
		// commitChanges wrote.
		if (splitter.hasNext()) {
			String path = splitter.next();
			if (splitter.hasNext()) {
				String cache_username = prefs.getString(String.format(":ixound:/cache/%1$s/sip/username", path), "");
				String cache_password = prefs.getString(String.format(":ixound:/cache/%1$s/sip/password", path), "");
				// Credentials are copied and applied only when both cached values are non-empty.
				if (!NVXUtils.stringEmpty(cache_username) && !NVXUtils.stringEmpty(cache_password)) {
					Log.d(TAG,"autoRegister");
					SharedPreferences.Editor prefEditor = IxoundApplication.getPrefs().edit();
					LemonDataExchange.getDefault().setParameter(":system:/ep/sip/username", cache_username);
					prefEditor.putString(":system:/ep/sip/username", cache_username);
					LemonDataExchange.getDefault().setParameter(":system:/ep/sip/password", cache_password);
					prefEditor.putString(":system:/ep/sip/password", cache_password);
					LemonDataExchange.getDefault().setParameter(":system:/ep/sip/account_apply", "True");				
					prefEditor.commit();
				}
			}
		}
	}
	
	private boolean autoFillUsernamePassword() {
		// Returns false, so fillProvisioningDetail passes false for this part to
		// onActivityCreated.
		return false;
	}

	private void fixNewE164() {
		// Enable E.164 by default for a new Avaya Aura account
		if (NVXUtils.stringEmpty(mDataSource.mSipDict.get(":system:/ep/sip/e164_support")) && NVXUtils.safeEquals(getMultiPath(), "avaya_aura")) {
			mDataSource.mSipDict.put(":system:/ep/sip/e164_support", "True");
		}
	}
}
