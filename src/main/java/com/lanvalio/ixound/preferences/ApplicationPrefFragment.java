/*
 * Shows the application settings panel from the preference_application XML, fills in the version
 * summary, hides the bug report and test categories, and shows the stored network host as its
 * summary. Changes to the network host, advanced debug and lemon mode keys are passed on to
 * LemonDataExchange. When the lemon settings listener reports the bug report send key, sendLog
 * reads log.txt from the cache directory, gzips it and POSTs it on a background thread. It then
 * opens a mail chooser on the UI thread; the progress spinner set at the start is turned off after
 * either outcome.
 */
package com.lanvalio.ixound.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.LemonDataExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 *
 * Application panel view controller. This controller is called to handle
 * setting changes.
 *
 */
public class ApplicationPrefFragment extends NVXPreferenceFragment {

    /**
     * Passed with the mail chooser to startActivityForResult, so the chooser's result comes back
     * to onActivityResult with this code.
     */
    private static final int REQUEST_CODE_BUG_REPORT = 1;

    /*
     * (non-Javadoc)
     *
     * @see com.lanvalio.ixound.preferences.NVXPreferenceFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate sets up the preference manager that addPreferencesFromResource inside
        // loadPreferences relies on.
        loadPreferences();
    }

    /**
     * Copies the stored string for key into that preference's summary. An unset key gives an empty
     * summary, and a key with no preference on this screen is ignored.
     */
    private void checkSummary(final String key) {
        final Preference pref = findPreference(key);
        if (pref != null) {
            final Context context = IxoundApplication.getInstance().getApplicationContext();
            if (context != null) {
                final String summary = PreferenceManager.getDefaultSharedPreferences(context).getString(key,
                        "");
                pref.setSummary(summary);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.lanvalio.ixound.preferences.NVXPreferenceFragment#onSharedPreferenceChanged
     * (android.content.SharedPreferences, java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        super.onSharedPreferenceChanged(prefs, key);

        // Only these three keys are forwarded; any other key gets only the parent class handling.
        // The network host key also refreshes its summary, so the screen shows the new host.
        if (key.equals(":ixound:/pref/network_host")) {
            checkSummary(":ixound:/pref/network_host");
            LemonDataExchange.getDefault().settingsDidChange(key);
        } else if (key.equals(":ixound:/pref/advanced_debug")) {
            LemonDataExchange.getDefault().settingsDidChange(key);
        } else if (key.equals(":ixound:/lemon_mode")) {
            LemonDataExchange.getDefault().settingsDidChange(key);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.lanvalio.ixound.preferences.NVXPreferenceFragment#onLemonSettingsChanged
     * (java.lang.String)
     */
    @Override
    public void onLemonSettingsChanged(final String key) {
        super.onLemonSettingsChanged(key);

        // The upload starts from the lemon settings listener, not from a shared preference change.
        if (key.equals(":ixound:/bug_report_send")) {
            sendLog();
        }
    }

    /**
     * Uploads cache/log.txt, gzip-compressed, then opens a mail chooser on the UI thread. Any
     * exception turns the spinner off and shows that the report could not be sent, without
     * opening mail.
     */
    private void sendLog() {
        final Activity activity = getActivity();
        if (activity != null) {
            // The spinner stays on until the background thread ends it; a detached fragment has no
            // activity, so nothing is shown.
            activity.setProgressBarIndeterminateVisibility(true);
        }

        // upload bug report on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File logFile = new File(IxoundApplication.getInstance().getCacheDir(),
                            "log.txt");
                    // The buffer is sized from the file length at this moment. A missing file has
                    // length 0, and its open error is only printed, so an empty log is still
                    // gzipped and uploaded.
                    final byte[] data = new byte[(int) logFile.length()];
                    try (FileInputStream in = new FileInputStream(logFile)) {
                        in.read(data);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }

                    // create gzip data
                    final ByteArrayOutputStream zipBuffer = new ByteArrayOutputStream();
                    try {
                        // Closing the gzip stream writes its trailer into zipBuffer; reading the
                        // bytes before that would give an incomplete gzip stream.
                        final GZIPOutputStream gzipper = new GZIPOutputStream(zipBuffer);
                        try {
                            gzipper.write(data);
                        } finally {
                            gzipper.close();
                        }
                    } finally {
                        zipBuffer.close();
                    }
                    // Read after both closes; closing a ByteArrayOutputStream does not discard its
                    // bytes.
                    final byte[] zippedData = zipBuffer.toByteArray();

                    // upload gzip data to the report server
                    final String deviceId = Settings.Secure.getString(IxoundApplication
                            .getInstance().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    // The device's ANDROID_ID is sent as the mac parameter. The same id appears in
                    // the mail subject, which links the mail to the upload. The address up to it is
                    // a setting.
                    final String lemonUrl = IxoundApplication.getPrefs().getString(":ixound:/pref/report_url",
                            "https://reports.example/report/lemon/report.py?report_name=android_bug_report&mac=")
                            + deviceId;
                    final HttpClient httpclient = new DefaultHttpClient();
                    final HttpPost httppost = new HttpPost(lemonUrl);
                    httppost.setEntity(new ByteArrayEntity(zippedData));
                    // An answer other than 2xx is a failed upload. The answer is read to its end
                    // and the client's connections closed either way.
                    final HttpResponse response;
                    try {
                        response = httpclient.execute(httppost);
                        // shutdown sits in finally, so the client's connections are released even
                        // when execute throws and control jumps to the outer catch.
                        EntityUtils.consume(response.getEntity());
                    } finally {
                        httpclient.getConnectionManager().shutdown();
                    }
                    // Integer division keeps the status class: 204 / 100 = 2 passes, 404 / 100 = 4
                    // throws and ends in the failure toast.
                    if (response.getStatusLine().getStatusCode() / 100 != 2) {
                        throw new IOException(response.getStatusLine().toString());
                    }

                    // upload done : send email
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Looked up once more inside the UI runnable, since detaching can
                                // happen between posting and running it.
                                final Activity activity = getActivity();
                                if (activity != null) {
                                    activity.setProgressBarIndeterminateVisibility(false);
                                }

                                final String deviceId = Settings.Secure
                                        .getString(IxoundApplication.getInstance()
                                                .getContentResolver(), Settings.Secure.ANDROID_ID);

                                final Intent emailIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                // EXTRA_EMAIL takes an array of recipient addresses.
                                final String[] tos = {
                                        "support@mail.example", ""
                                };
                                emailIntent.setType("plain/text");
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
                                emailIntent.putExtra(
                                        android.content.Intent.EXTRA_SUBJECT,
                                        "Bug Report app v" + IxoundApplication.getFullVersion()
                                        + " id: " + deviceId);
                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        "Bug report description : ");
                                // The chooser lets the user pick a mail app; the subject carries
                                // the app version and device id.
                                ApplicationPrefFragment.this.startActivityForResult(Intent
                                        .createChooser(emailIntent, "Send mail..."),
                                        REQUEST_CODE_BUG_REPORT);
                            }
                        });
                    }
                } catch (final Exception e) {
                    // upload failed: end the spinner and tell the user, without opening mail
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the activity captured when the runnable was posted, without
                                // checking getActivity again.
                                activity.setProgressBarIndeterminateVisibility(false);
                                // The application context is used, so the toast does not depend on
                                // the fragment still being attached.
                                Toast.makeText(IxoundApplication.getInstance(),
                                        R.string.dialog_message_bug_report_nack, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }).start();

        // Shown at once on the calling thread while the upload runs, so it appears before either
        // result.
        Toast.makeText(IxoundApplication.getInstance(), "Uploading log", Toast.LENGTH_LONG)
        .show();
    }

    /**
     * Loads preferences from XML resource file, populates the view and assigns
     * listeners to interface elements.
     */
    private void loadPreferences() {
        // The XML must be inflated first: populatePreferenceList receives the filled screen and
        // every findPreference below depends on it.
        addPreferencesFromResource(R.xml.preference_application);
        populatePreferenceList(getPreferenceScreen());
        registerLemonSettingsListener();

        // fetch strings
        final Preference version = findPreference(":ixound:/version");
        // The summary is the version label, a space, then the full version string.
        final String versionSummary = IxoundApplication.getInstance().getString(
                R.string.pref_system_version)
                + " " + IxoundApplication.getFullVersion();
        if (version != null) {
            version.setSummary(versionSummary);
        }

        // remove bug report and test categories
        final PreferenceScreen prefScreen = (PreferenceScreen) findPreference("application_screen");
        PreferenceGroup prefGroup;
        prefGroup = (PreferenceGroup) findPreference("application_bug_report");
        prefScreen.removePreference(prefGroup);
        prefGroup = (PreferenceGroup) findPreference("testCategory");
        prefScreen.removePreference(prefGroup);

        // Sets the initial host summary; onSharedPreferenceChanged only updates it on later
        // changes.
        checkSummary(":ixound:/pref/network_host");
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.preference.PreferenceFragment#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }
}
