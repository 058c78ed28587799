/*
 * Resolves one username to a display name off the main thread and broadcasts the outcome.
 * doInBackground saves the username and match in fields and returns whether a match was found. Two
 * fixed usernames short-circuit with the marker "U". Phone numbers are looked up in the system
 * PhoneLookup table, and other names in the app's Contacts provider. onPostExecute then posts a
 * RematchEvent on the default EventBus, with empty strings when nothing matched.
 */
package com.lanvalio.ixound.lemon;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.provider.IxoundContract;

import de.greenrobot.event.EventBus;

public class RematchOneTask extends AsyncTask<String, Void, Boolean> {
    /**
     * The columns read from the internal contacts
     */
    private final static String[] READ_CONTACTS_PROJECTION = {
            "_id",             // Projection position 0, the contact's row id
            "displayname"      // Projection position 1, the contact's display name
    };

    /**
     * Both fields are written in doInBackground and read in onPostExecute, which AsyncTask runs
     * afterwards on the UI thread.
     */
    private String mUsername;
    private String mMatching;

    private static final int CONTACT_DISPLAYNAME_INDEX = 1;

    @Override
    protected Boolean doInBackground(String... params) {
        // Stays false when no contact row is found, which makes onPostExecute post empty strings.
        Boolean show = false;
        Cursor contactLookupCursor = null;

        // set username
        if (params.length > 0) {
            mUsername = params[0];
        } else {
            // nothing to do
            return false;
        }

        if (NVXUtils.stringEmpty(mUsername)) {
            // nothing to do
            return false;
        } else if (mUsername.equalsIgnoreCase("Cellular call ongoing...")) {
            // These usernames are reported as matched with "U" as the name, the same marker
            // RematchTask writes for an unmatched recent.
            mMatching = "U";
            return true;
        } else if (mUsername.equalsIgnoreCase("anonymous")) {
            mMatching = "U";
            return true;
        }

        ContentResolver contentResolver = IxoundApplication.getInstance().getContentResolver();
        if (NVXPhoneUtils.isPhoneNumber(mUsername)) {
            // check in PhoneLookup
            String strippedPhoneNumber = PhoneNumberUtils.stripSeparators(mUsername);
            Uri uri = NVXUtils.contentPhoneLookupUri(strippedPhoneNumber);

            if (uri != null) {
                contactLookupCursor = contentResolver.query(uri,
                        new String[]{"display_name"}, null, null, null);

                if (contactLookupCursor != null) {
                    if (contactLookupCursor.moveToFirst()) {
                        mMatching = contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow("display_name"));
                        show = true;
                    }

                    contactLookupCursor.close();
                }
            }
        } else {
            // The username itself is the LIKE pattern, with no wildcards added, and only the first
            // matching row's display name is used.
            String where = "username LIKE ?";
            contactLookupCursor = contentResolver.query(
                    IxoundContract.Contacts.CONTENT_URI, READ_CONTACTS_PROJECTION, where, new String[]{mUsername}, null);
            if (contactLookupCursor != null) {
                if (contactLookupCursor.moveToFirst()) {
                    mMatching = contactLookupCursor.getString(CONTACT_DISPLAYNAME_INDEX);
                    show = true;
                }
                contactLookupCursor.close();
            }
        }

        return show;
    }

    /**
     * A method that's called after doInBackground() method completes.
     * This method runs on the UI thread.
     */
    @Override
    protected void onPostExecute(final Boolean result) {
        NVXEvent.RematchEvent event = new NVXEvent.RematchEvent();

        // On a false result the event carries empty strings even when mUsername was set.
        if (result) {
            event.username = mUsername;
            event.rematchname = mMatching;
        } else {
            event.username = "";
            event.rematchname = "";
        }
        EventBus.getDefault().post(event);
    }
}
