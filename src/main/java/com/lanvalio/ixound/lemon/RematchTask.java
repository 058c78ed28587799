/*
 * Re-resolves display names for the stored recents, newest first, and writes the outcome back into
 * each recent row. A recent is processed only when its rematch column equals "" or the force
 * argument is true. Phone-number usernames go through the system PhoneLookup table and other
 * usernames through the app's Contacts provider. A hit sets rematch to "M" and a miss sets "U".
 * The work happens in doInBackground, with the elapsed time logged; the UI-thread callbacks are
 * empty.
 */
package com.lanvalio.ixound.lemon;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.Log;
import com.lanvalio.provider.IxoundContract;

/**
 * The first Boolean passed to execute is the force flag; the Boolean result says whether any
 * recent was read.
 */
public class RematchTask extends AsyncTask<Boolean, byte[], Boolean> {
    private static final String TAG = RematchTask.class.getName();

    /**
     * The columns read from the recents
     */
    private final static String[] READ_RECENTS_PROJECTION = {
            "_id",           // Recents DB id
            "username",      // the user name
            "rematch",       // the rematch setting
    };

    /**
     * Indices into READ_RECENTS_PROJECTION; they must follow its column order.
     */
    private static final int RECENT_ID_INDEX = 0;
    private static final int RECENT_USERNAME_INDEX = 1;
    private static final int RECENT_REMATCH_INDEX = 2;

    /**
     * The columns read from the internal contacts
     */
    private final static String[] READ_CONTACTS_PROJECTION = {
            "_id",             // Projection position 0, the contact's row id
            "displayname"      // Projection position 1, the contact's display name
    };
    private static final int CONTACT_DISPLAYNAME_INDEX = 1;

    // perform rematch in background
    @Override
    protected Boolean doInBackground(Boolean... params) {
        // Becomes true only after walking a non-empty recents cursor; a null or empty cursor
        // leaves it false, and an exception propagates once the finally block has run.
        Boolean result = false;
        long startTimeMs = System.currentTimeMillis();
        Cursor recentsCursor = null;

        try {
            boolean force = false;

            // Without an argument force stays false, so only recents whose rematch is "" are
            // processed.
            if (params.length > 0) {
                force = params[0];
            }

            ContentResolver contentResolver = IxoundApplication.getInstance().getContentResolver();

            recentsCursor = contentResolver.query(IxoundContract.Recents.CONTENT_URI,
                    READ_RECENTS_PROJECTION, null, null, "timestamp DESC");
            if (recentsCursor != null) {
                if (recentsCursor.moveToFirst()) {
                    // for each recent
                    while (!recentsCursor.isAfterLast()) {
                        int recentId = recentsCursor.getInt(RECENT_ID_INDEX);
                        String strUsername = recentsCursor.getString(RECENT_USERNAME_INDEX);
                        String strRematch = recentsCursor.getString(RECENT_REMATCH_INDEX);
                        // Null or empty usernames are skipped, but the cursor still advances
                        // below.
                        if (NVXUtils.stringEmpty(strUsername))
                        {
                            // nothing to do
                        } else if (NVXPhoneUtils.isPhoneNumber(strUsername)) {
                            String strippedPhoneNumber = PhoneNumberUtils.stripSeparators(strUsername);

                            // safeEquals treats a null rematch as unequal to "", so such rows are
                            // refreshed only when forced.
                            if (NVXUtils.safeEquals(strRematch, "") || force) {
                                // check with PhoneLookup
                                Uri uri = NVXUtils.contentPhoneLookupUri(strippedPhoneNumber);
                                if (uri != null) {
                                    Cursor cursor = contentResolver.query(uri, new String[]{
                                            "display_name"}, null, null, null);

                                    if (cursor != null) {
                                        try {
                                            if (cursor.moveToFirst()) {
                                                // Concurrently update recent
                                                final String rematchname = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                                                // Appending the row id to CONTENT_ID_URI_BASE
                                                // targets this single recent.
                                                Uri recentUri = Uri.parse(IxoundContract.Recents.CONTENT_ID_URI_BASE + Integer.toString(recentId));
                                                ContentValues updateValues = new ContentValues();
                                                // A phone match stores the contact name in the
                                                // rematchname column.
                                                updateValues.put("rematch", "M");
                                                updateValues.put("rematchname", rematchname);
                                                contentResolver.update(recentUri, updateValues, null, null);
                                            } else {
                                                // Concurrently update recent
                                                Uri recentUri = Uri.parse(IxoundContract.Recents.CONTENT_ID_URI_BASE + Integer.toString(recentId));
                                                ContentValues updateValues = new ContentValues();
                                                // A miss also clears rematchname, overwriting any
                                                // name stored earlier.
                                                updateValues.put("rematch", "U");
                                                updateValues.put("rematchname", "");
                                                contentResolver.update(recentUri, updateValues, null, null);
                                            }
                                        } finally {
                                            // The lookup cursor is closed even if reading or
                                            // updating throws.
                                            cursor.close();
                                        }
                                    }
                                }
                            }
                        } else {
                            if (NVXUtils.safeEquals(strRematch, "") || force) {
                                // check with internal user data
                                Cursor cursor = null;
                                String where = "username LIKE ?";
                                cursor = contentResolver.query(IxoundContract.Contacts.CONTENT_URI, READ_CONTACTS_PROJECTION, where, new String[]{strUsername}, null);
                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        // Concurrently update recent
                                        final String rematchname = cursor.getString(CONTACT_DISPLAYNAME_INDEX);
                                        Uri recentUri = Uri.parse(IxoundContract.Recents.CONTENT_ID_URI_BASE + Integer.toString(recentId));
                                        ContentValues updateValues = new ContentValues();
                                        // For app contacts the name goes into displayname rather
                                        // than rematchname.
                                        updateValues.put("rematch", "M");
                                        updateValues.put("displayname", rematchname);
                                        contentResolver.update(recentUri, updateValues, null, null);
                                    } else {
                                        // Concurrently update recent
                                        Uri recentUri = Uri.parse(IxoundContract.Recents.CONTENT_ID_URI_BASE + Integer.toString(recentId));
                                        ContentValues updateValues = new ContentValues();
                                        // Unlike the phone branch, a miss here sets only "U" and
                                        // leaves displayname unchanged.
                                        updateValues.put("rematch", "U");
                                        contentResolver.update(recentUri, updateValues, null, null);
                                    }
                                    cursor.close();
                                }
                            }
                        }
                        // Advancing outside every branch visits each recent once, skipped rows
                        // included.
                        recentsCursor.moveToNext();
                    }
                    result = true;
                }
            }
        } finally {
            // Runs even when an exception escapes, so the recents cursor is closed and the duration
            // logged either way.
            if (recentsCursor != null)
                recentsCursor.close();
            long stopTimeMs = System.currentTimeMillis();
            long diffTimeMs = stopTimeMs - startTimeMs;
            Log.d(TAG, "Rematch took: " + diffTimeMs + " ms");
        }

        return result;
    }

    /**
     * A method that updates the UI at set intervals determined by publishProgress()
     * Not used.
     */
    @Override
    protected void onProgressUpdate(byte[]... params) {
    }

    /**
     * Called on the UI thread when the task is cancelled.
     * Not used.
     */
    @Override
    protected void onCancelled() {
    }

    /**
     * A method that's called after doInBackground() method completes.
     * This method runs on the UI thread.
     */
    @Override
    protected void onPostExecute(final Boolean result) {
    }
}
