/*
 * Base for fake content providers registered in tests. onCreate reports success and every write
 * does nothing, returning null or zero rows, so a subclass supplies query alone.
 */
package com.lanvalio.ixound;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** One of the phone's providers as the app reads it: it answers queries only. */
abstract class QueryOnlyProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are dropped, and null reports that no row was made.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
