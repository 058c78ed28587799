/*
 * Inserts or updates one row of the app's Contacts provider in the background, matched on
 * username, and afterwards may ask LemonDataExchange to fetch that contact's images. The first
 * ContentValues argument is the row; its optional images flag is read and then removed so it is
 * never written as a column. doInBackground sets requestImages and mUsername, and onPostExecute
 * reads them on the main thread.
 */
package com.lanvalio.ixound.lemon;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.Log;
import com.lanvalio.provider.IxoundContract;

public class ContactTask extends AsyncTask<ContentValues, String, Boolean> {
    private static final String TAG = ContactTask.class.getName();
    private static final String[] READ_CONTACT_PROJECTION = {
            "_id",
            "username",
            "avatar",
    };
    private static final int READ_CONTACT__ID = 0;
    private static final int READ_CONTACT_AVATAR_INDEX = 2;
    private String mUsername;
    /**
     * This is set only when the row ends up with no avatar and the images flag was not true;
     * onPostExecute then calls updateContact for mUsername.
     */
    private boolean requestImages = false;

    @Override
    protected Boolean doInBackground(final ContentValues... params) {
        Boolean ret = false;

        try {
            // With no argument there is nothing to write and no follow-up request.
            if (params.length <= 0) return false;

            ContentValues contact = params[0];
            boolean forceDownloadImages = false;
            if (contact.getAsBoolean("images") != null)
                forceDownloadImages = contact.getAsBoolean("images");
            contact.remove("images");
            // sqlEscapeString wraps the username in single quotes and doubles any quote inside it
            // before it goes into the where clause.
            String where = "username" +
                    "=" + DatabaseUtils.sqlEscapeString(String.valueOf(contact.getAsString("username")));

            Context context = IxoundApplication.getInstance();
            ContentResolver resolver = context.getContentResolver();

            Cursor cursor = resolver.query(IxoundContract.Contacts.CONTENT_URI, READ_CONTACT_PROJECTION, where, null, null);
            if (cursor == null) return false;

            // Only the first matching row is updated, through its id-based URI; other rows with
            // the same username are left as they are.
            if (cursor.moveToFirst()) {
                int contactId = cursor.getInt(READ_CONTACT__ID);
                Log.v(TAG, "Update Contact");
                Uri uri = Uri.parse(IxoundContract.Contacts.CONTENT_ID_URI_BASE + Integer.toString(contactId));
                IxoundApplication.getInstance().getContentResolver().update(uri, contact, null, null);
                // An avatar key in the new values counts as present even if its value is empty;
                // otherwise the avatar column already stored decides.
                if (contact.containsKey("avatar")) {
                    Log.v(TAG, "Avatar updated");
                    requestImages = false;
                } else {
                    String avatar = cursor.getString(READ_CONTACT_AVATAR_INDEX);
                    if (TextUtils.isEmpty(avatar) && !forceDownloadImages) {
                        requestImages = true;
                        mUsername = contact.getAsString("username");
                    }
                }
            } else {
                IxoundApplication.getInstance().getContentResolver()
                        .insert(IxoundContract.Contacts.CONTENT_URI, contact);
                Log.v(TAG, "add Contact");
                // A new row without an avatar has none stored either, so only the images flag
                // decides whether images are requested.
                if (contact.containsKey("avatar")) {
                    Log.v(TAG, "Avatar added");
                    requestImages = false;
                } else if (!forceDownloadImages) {
                    requestImages = true;
                    mUsername = contact.getAsString("username");
                }
            }
            cursor.close();
            ret = true;
        } finally {

        }

        return ret;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (result) {
            if (requestImages) {
                LemonDataExchange.getDefault().updateContact(mUsername, true);
            }
        }
    }
}
