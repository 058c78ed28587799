/*
 * Read-only content provider registered under the contacts authority for tests. onCreate builds an
 * in-memory SQLite database with contacts and data tables, add inserts a contact plus one mobile
 * phone row, and query runs the caller's projection, selection, arguments and sort order on the
 * table named by the URI's first path segment.
 */
package com.lanvalio.ixound;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/**
 * The phone's address book as ContactsContract serves it, for the contacts and data tables the app
 * reads, answering the app's own selections.
 */
public class AddressBook extends QueryOnlyProvider {
    private SQLiteDatabase mDb;

    static AddressBook install() {
        return Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, discarded when shutdown closes it.
        mDb = SQLiteDatabase.create(null);
        // has_phone_number defaults to 1, so every added contact counts as having a number;
        // photo_id defaults to 0.
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_id INTEGER DEFAULT 0,"
                + " photo_thumb_uri TEXT, has_phone_number INTEGER DEFAULT 1)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 INTEGER, data3 TEXT)");
        return true;
    }

    @Override
    public void shutdown() {
        mDb.close();
    }

    /** Adds a contact with one mobile number. */
    void add(String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        // The generated row id links the phone row to this contact through contact_id.
        long id = mDb.insert("contacts", null, contact);
        ContentValues phone = new ContentValues();
        phone.put("contact_id", id);
        phone.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        phone.put("data1", number);
        phone.put("data2", Phone.TYPE_MOBILE);
        mDb.insert("data", null, phone);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For a URI whose path is data/phones the first segment is data, so the rest of the path
        // is ignored.
        String table = uri.getPathSegments().get(0);
        if (!table.equals("contacts") && !table.equals("data")) {
            // Any other table name gets null rather than a cursor.
            return null;
        }
        return mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }
}
