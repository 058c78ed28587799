/*
 * Base class for the preference fragments. It gathers the app-specific preference types in a
 * screen into mPrefList, so subclasses can attach themselves as OnLemonSettingsChangeListener and
 * refresh those preferences in bulk, and it removes preferences whose key LemonDataExchange
 * reports as disabled. Each such check also records '<key>_disable' in mOptionList, which lets a
 * subclass recognize a change to that shared preference key through isOptional and rebuild its
 * screen. populatePreferenceList must run before registerLemonSettingsListener or
 * refreshLemonSettings, since those only walk mPrefList. The default shared preferences are
 * observed only between onResume and onPause.
 */
package com.lanvalio.ixound.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.lanvalio.ixound.Log;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.OnLemonSettingsChangeListener;
import com.robobunny.SeekBarPreference;

import java.util.ArrayList;
import java.util.List;

public class NVXPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        OnLemonSettingsChangeListener {

    private SharedPreferences _prefs;
    /**
     * Flat list filled by populatePreferenceList. clearPrefList must empty it before a screen is
     * rebuilt, otherwise entries accumulate.
     */
    private List<Preference> mPrefList;
    /**
     * Keys of the form checkKey + "_disable", one per checkOptionalPreference call, which
     * isOptional compares against changed shared preference keys.
     */
    private List<String> mOptionList;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        final Context context = getActivity().getApplicationContext();

        _prefs = PreferenceManager.getDefaultSharedPreferences(context);

        mPrefList = new ArrayList<Preference>();
        mOptionList = new ArrayList<String>();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so subclasses get no change
        // callbacks while paused.
        _prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        _prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    public void clearPrefList() {
        if (mPrefList != null) {
            mPrefList.clear();
        }
        if (mOptionList != null) {
            mOptionList.clear();
        }
    }

    /**
     * Matches exact classes only, so a subclass of any listed type is not collected.
     */
    private boolean supportedPreference(Preference pref) {
        Class type = pref.getClass();

        return type == InverseCheckBoxPreference.class || type == IconListPreference.class ||
                type == SeekBarPreference.class || type == OptionDialogPreference.class || type == PreferenceValue.class;
    }

    protected void populatePreferenceList(final PreferenceGroup prefGroup) {
        final int preferenceCount = prefGroup.getPreferenceCount();
        for (int i = 0; i < preferenceCount; i++) {
            final Preference pref = prefGroup.getPreference(i);
            if (pref != null) {
                final Class clazz = pref.getClass();
                // Only exact PreferenceCategory and PreferenceScreen instances are descended into;
                // preferences inside other group classes are never reached.
                if (clazz == PreferenceCategory.class || clazz == PreferenceScreen.class) {
                    populatePreferenceList((PreferenceGroup) pref);
                } else if (supportedPreference(pref)) {
                    mPrefList.add(pref);
                }
            }
        }
    }

    protected void registerLemonSettingsListener() {
        for (final Preference pref : mPrefList) {
            final Class clazz = pref.getClass();
            // OptionDialogPreference gets a listener here but has no refresh, so
            // refreshLemonSettings skips it.
            if (clazz == OptionDialogPreference.class) {
                ((OptionDialogPreference) pref).setOnLemonSettingsChangeListener(this);
            } else if (clazz == InverseCheckBoxPreference.class) {
                ((InverseCheckBoxPreference) pref).setOnLemonSettingsChangeListener(this);
            } else if (clazz == IconListPreference.class) {
                ((IconListPreference) pref).setOnLemonSettingsChangeListener(this);
            } else if (clazz == SeekBarPreference.class) {
                ((SeekBarPreference) pref).setOnLemonSettingsChangeListener(this);
            } else if (clazz == PreferenceValue.class) {
                ((PreferenceValue) pref).setOnLemonSettingsChangeListener(this);
            }
        }
    }

    protected void refreshLemonSettings() {
        for (final Preference pref : mPrefList) {
            final Class clazz = pref.getClass();
            if (clazz == InverseCheckBoxPreference.class) {
                ((InverseCheckBoxPreference) pref).refresh();
            } else if (clazz == IconListPreference.class) {
                ((IconListPreference) pref).refresh();
            } else if (clazz == SeekBarPreference.class) {
                ((SeekBarPreference) pref).refresh();
            } else if (clazz == PreferenceValue.class) {
                ((PreferenceValue) pref).refresh();
            }
        }
    }

    protected void checkOptionalPreference(final String key, final PreferenceGroup parentPref) {
        checkOptionalPreference(key, key, parentPref);
    }

    protected void checkOptionalPreference(final String checkKey, final String key, final PreferenceGroup parentPref) {
        // The option key is recorded whether or not the preference is removed, so a later change
        // to that key still triggers a rebuild. For example, ':ixound:/sip/status' records
        // ':ixound:/sip/status_disable'.
        mOptionList.add(checkKey + "_disable");

        if (LemonDataExchange.getDefault().shouldBeDisabled(checkKey)) {
            // findPreference searches the whole screen by key. If the preference is not a direct
            // child of parentPref, removal is retried on the nested group that holds it.
            final Preference pref = findPreference(key);
            if (pref != null) {
                if (!parentPref.removePreference(pref)) {
                    final PreferenceGroup sub = getParent(parentPref, pref);
                    sub.removePreference(pref);
                }
            }
        }
    }

    protected boolean isOptional(final String key) {
        return (mOptionList != null && mOptionList.contains(key));
    }

    /**
     * Called when a sharedPreference is changed, added, or removed. This
     * may be called even if a preference is set to its existing value.
     * <p/>
     * <p>This callback will be run on your main thread.
     *
     * @param sharedPreferences The {@link SharedPreferences} that received
     *                          the change.
     * @param key               The key of the preference that was changed, added, or
     *                          removed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The base behaviour only logs; subclasses call this first and then refresh or rebuild.
        Log.d("MP", "onSharedPreferenceChanged = " + key);
    }

    @Override
    public void onLemonSettingsChanged(String key) {
        // To override in subclass
    }

    /**
     * Depth-first search, by identity, for the group that directly contains pref, descending into
     * any PreferenceGroup; returns null when pref is not under groupPref.
     */
    private PreferenceGroup getParent(PreferenceGroup groupPref, Preference pref) {
        for (int i = 0; i < groupPref.getPreferenceCount(); ++i) {
            final Preference p = groupPref.getPreference(i);
            if (p == pref) {
                return groupPref;
            }
            if (PreferenceGroup.class.isInstance(p)) {
                final PreferenceGroup ret = getParent((PreferenceGroup) p, pref);
                if (null != ret) {
                    return ret;
                }
            }
        }

        return null;
    }
}
