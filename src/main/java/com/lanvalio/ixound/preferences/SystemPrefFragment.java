/*
 * Builds the system settings screen from one of two XML layouts, chosen by whether the device is a
 * dock, and hides or shows optional entries. It wires the click actions for firmware update check,
 * start and reboot, network setup and factory reset to LemonDataExchange. The hierarchy is rebuilt
 * in onStart and whenever an optional key or the network key changes, always by unloadPreferences
 * followed by loadPreferences, so entries are not added twice. Nested preference screens open as
 * dialogs, and onPreferenceTreeClick gives each one an action-bar home button that closes it.
 */
package com.lanvalio.ixound.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.NetworkActivity;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.LemonDataExchange;

public class SystemPrefFragment extends NVXPreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		// load the preference hierarchy
	    loadPreferences();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// onCreate has already loaded once, so the first start clears that build and loads again,
		// and every later start rebuilds from the current dock mode and settings.
		unloadPreferences();
		loadPreferences();
	}
	
	/**
	 * Copies a string preference's stored value into its summary line. Nothing happens when the
	 * key is not in the current hierarchy, and an unset value gives an empty summary.
	 */
	private void checkSummary(String pref) {
		Preference p = findPreference(pref);
		if (p != null) {
			Context context = getActivity().getApplicationContext();
			
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String summary = sharedPreferences.getString(pref, "");
			
			p.setSummary(summary);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		super.onSharedPreferenceChanged(prefs, key);

		if (isOptional(key) || key.equals(":ixound:/network")) {
			unloadPreferences();
			loadPreferences();
		} else {
			// The accessory name both refreshes its own summary and is reported, so the new name
			// shows at once.
			if (key.equals(":system:/iap/accessory_name")) {
				checkSummary(":system:/iap/accessory_name");
				LemonDataExchange.getDefault().settingsDidChange(key);
			}
			
			// Only these three keys and the accessory name are forwarded to settingsDidChange from
			// here; every other key that does not rebuild only triggers refreshLemonSettings.
			if (key.equals(":system:/provisioning/avaya/url")
			 || key.equals(":system:/update/url.user-base")
  			 || key.equals(":system:/provisioning/avaya/group"))
				LemonDataExchange.getDefault().settingsDidChange(key);
			refreshLemonSettings();
		}
	}

	/**
	 * Unlike the sibling fragments, this does not forward Lemon-side changes to settingsDidChange.
	 */
	@Override
	public void onLemonSettingsChanged(String key) {
		super.onLemonSettingsChanged(key);
	}
	
	private void loadPreferences() {
		// check mode dock or handset
		if(LemonDataExchange.getDefault().isDock())
			addPreferencesFromResource(R.xml.preference_system_dock);
		else
			addPreferencesFromResource(R.xml.preference_system);
			
		// The root screen feeds populatePreferenceList and the optional checks, while
		// unloadPreferences clears the nested "system_screen".
		PreferenceScreen systemScreen = getPreferenceScreen();
		populatePreferenceList(systemScreen);
		registerLemonSettingsListener();
		
		// Hide or show optional preferences according to LEMON settings
		checkOptionalPreference(":system:/iap/accessory_name", systemScreen);
		checkOptionalPreference(":release:/version/split/build", systemScreen);
		checkOptionalPreference(":ixound:/firmware/update_check", systemScreen);
		checkOptionalPreference(":ixound:/firmware/update_start", systemScreen);
		checkOptionalPreference(":ixound:/firmware/update_reboot", systemScreen);
		checkOptionalPreference(":ixound:/network_informations", systemScreen);
		checkOptionalPreference(":ixound:/firmware/factory_reset", systemScreen);
		checkOptionalPreference(":system:/provisioning/avaya/url", systemScreen);
		checkOptionalPreference(":system:/provisioning/avaya/group", systemScreen);
		checkOptionalPreference(":system:/update/url.user-base", systemScreen);

		// Check firmware button
		Preference checkUpdateButton = findPreference(":ixound:/firmware/update_check");
		// findPreference returns null when the key is not in the loaded hierarchy, and wiring is
		// then skipped.
		if(checkUpdateButton != null) {
			checkUpdateButton.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						LemonDataExchange.getDefault().checkFirmwareUpdate();
						// Returning true marks the click as handled.
						return true;
					}
				});
		}

		Preference startUpdateButton = findPreference(":ixound:/firmware/update_start");
		if(startUpdateButton != null) {
			startUpdateButton.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						LemonDataExchange.getDefault().startFirmwareUpdate();
						return true;
					}
				});
		}
		
		Preference rebootButton = findPreference(":ixound:/firmware/update_reboot");
		if(rebootButton != null) {
			rebootButton.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						LemonDataExchange.getDefault().rebootFirmwareUpdate();
						return true;
					}

				});

		}
		
		Preference networkButton = findPreference(":ixound:/network");
		if(networkButton != null) {
			networkButton.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {

						public boolean onPreferenceClick(Preference preference) {
							// The stored text of the network entry acts as its state. If it equals
							// pref_system_network_reboot, a click sets the status to rebooting and
							// reboots. If it already equals the rebooting string, nothing happens.
							// Any other text opens NetworkActivity.
							String networkButtonText = IxoundApplication.getPrefs().getString(":ixound:/network", "");

							// see if triggering reboot
							if(networkButtonText.equals(
								IxoundApplication.getInstance().getString(R.string.pref_system_network_reboot))) {

								LemonDataExchange.getDefault().networkStatus(R.string.pref_system_network_rebooting);
								LemonDataExchange.getDefault().rebootFirmwareUpdate();

							// note: don't launch setup screen if reboot already in process
							} else if (!networkButtonText.equals(
								IxoundApplication.getInstance().getString(R.string.pref_system_network_rebooting))) {

								// don't launch setup screen while the sip account is supervised
								if(LemonDataExchange.getDefault().shouldBeSupervised(":ixound:/sip/account"))
									return true;

								Intent intent = new Intent(getActivity(), NetworkActivity.class);
								getActivity().startActivity(intent);
							}

							return true;
						}
					});
		}
		
		Preference factoryDefaultButton = findPreference(":ixound:/firmware/factory_reset");
		if(factoryDefaultButton != null) {
			factoryDefaultButton.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
	
					// The reset runs only after the user confirms; cancel has no listener and just
					// closes the dialog.
					public boolean onPreferenceClick(Preference preference) {
						// ok cancel dialog
						new AlertDialog.Builder(getActivity())
						.setTitle(R.string.factory_reset)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialogInterface, int i)
							{
								LemonDataExchange.getDefault().factoryReset();
							}
						})
						.setMessage(R.string.aa_factory_reset_confirm)
						.show();
	
						return true;
					}
	
				});
			}
		
		// Update the summary of a few preferences from their preference contents
		checkSummary(":system:/iap/accessory_name");
	}
	
	/**
	 * Detaches the update check and start listeners, then empties the system screen and calls
	 * clearPrefList before the next load fills it again.
	 */
	private void unloadPreferences() {
		PreferenceScreen systemScreen = (PreferenceScreen)findPreference("system_screen");

		Preference checkUpdate = findPreference(":ixound:/firmware/update_check");
		if (checkUpdate != null) {
			checkUpdate.setOnPreferenceClickListener(null);
		}

		Preference startUpdate = findPreference(":ixound:/firmware/update_start");
		if (startUpdate != null) {
			startUpdate.setOnPreferenceClickListener(null);
		}

		// removeAll is skipped when "system_screen" is not in the current hierarchy.
		if (systemScreen != null)
			systemScreen.removeAll();
		clearPrefList();
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Whatever the superclass returns, this method returns false.
		super.onPreferenceTreeClick(preferenceScreen, preference);
		
		if (preference != null) {
			// Nested PreferenceScreens open as their own dialogs, so only they get the action-bar
			// setup.
			if (preference instanceof PreferenceScreen) {
				initializeActionBar((PreferenceScreen) preference);
			}
		}

		return false;
	}
	
    /**
     * Public and static so any PreferenceScreen shown as a dialog can get the same home-button
     * behavior; it does nothing when the screen has no dialog.
     */
    public static void initializeActionBar(PreferenceScreen preferenceScreen) {
        final Dialog dialog = preferenceScreen.getDialog();

        if (dialog != null) {
            // Inialize the action bar
            dialog.getActionBar().setHomeButtonEnabled(true);
            // Shows the up arrow beside the home icon.
            dialog.getActionBar().setDisplayHomeAsUpEnabled(true);

        	// Apply custom home button area click listener to close the PreferenceScreen because PreferenceScreens are dialogs which swallow
            // events instead of passing to the activity
            View homeBtn = dialog.findViewById(android.R.id.home);

            if (homeBtn != null) {
                // Dismissing the dialog returns to the screen that opened it.
                View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				};

                // Prepare yourself for some hacky programming
                ViewParent homeBtnContainer = homeBtn.getParent();

                // The home button may sit inside a FrameLayout
                if (homeBtnContainer instanceof FrameLayout) {
                    ViewGroup containerParent = (ViewGroup) homeBtnContainer.getParent();

                    if (containerParent instanceof LinearLayout) {
                        // This view also contains the title text, set the whole view as clickable
                        ((LinearLayout) containerParent).setOnClickListener(dismissDialogClickListener);
                    } else {
                        // Just set it on the home button container
                    	((FrameLayout) homeBtnContainer).setOnClickListener(dismissDialogClickListener);
                    }
                } else {
                    // The 'If all else fails' default case
                	homeBtn.setOnClickListener(dismissDialogClickListener);
                }
            }
        }
    }

}
