/*
 * Serves three SQLite tables, recents, contacts and sipproviders, to other components through the
 * Android content provider interface. A static UriMatcher turns each URI into one of six codes, a
 * whole table or one row by numeric id, and query, getType, insert, delete and update route on
 * that code. For single-row codes the id is the second path segment and becomes an "_id="
 * condition. Inserts fill every missing column with a default, and a recents insert may fold into
 * the nearest matching neighbour row instead of adding one. Each write notifies the content
 * resolver so cursors returned by query can refresh.
 */
package com.lanvalio.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.lanvalio.ixound.Log;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXPhoneUtils;
import com.lanvalio.ixound.lemon.NVXUtils;

import java.util.HashMap;

/**
 * All shared lookup state is static and built once in the static initializer at the end of the
 * class; the only instance field is the open helper created in onCreate.
 */
public class IxoundProvider extends ContentProvider
                            implements ContentProvider.PipeDataWriter<Cursor> {

    private static final String TAG = "IxoundProvider";
    private static final String DATABASE_NAME = "ixound.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which drops and
     * recreates all three tables, so every stored row is lost.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * Identity maps from column name to the same name; because query turns on strict mode, a
     * requested column that is not a key here is rejected instead of being passed into the SQL.
     */
    private static HashMap<String, String> sRecentsProjectionMap;
    private static HashMap<String, String> sContactsProjectionMap;
    private static HashMap<String, String> sSipProvidersProjectionMap;

    /**
     * Codes returned by sUriMatcher: odd values address a whole table, even values a single row
     * whose numeric id ends the path.
     */
    private static final int RECENTS = 1;
    private static final int RECENT_ID = 2;
    private static final int CONTACTS = 3;
    private static final int CONTACT_ID = 4;
    private static final int SIPPROVIDERS = 5;
    private static final int SIPPROVIDER_ID = 6;

    /**
     * Unknown URIs match as UriMatcher.NO_MATCH, which falls to the default branch of every switch
     * and throws IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher;

    /**
     * SQLiteOpenHelper calls onCreate when the database file does not exist yet and onUpgrade when
     * the stored version is lower than DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The timestamp column holds seconds, because insertRecent divides currentTimeMillis
            // by 1000, and number counts how many calls have been merged into the row.
            db.execSQL("CREATE TABLE "
                       + "recents" + " ("
                       + "_id" + " INTEGER PRIMARY KEY,"
                       + "username" + " TEXT,"
                       + "displayname" + " TEXT,"
                       + "rematchname" + " TEXT,"
                       + "rematch" + " TEXT,"
                       + "voip" + " TEXT,"
                       + "direction" + " INTEGER,"
                       + "timestamp" + " INTEGER,"
                       + "number" + " INTEGER,"
                       + "idid" + " INTEGER"
                       + ");");
            // availability is the only integer column besides the key; insertContact stores 0 when
            // the caller gives none.
            db.execSQL("CREATE TABLE "
                       + "contacts" + " ("
                       + "_id" + " INTEGER PRIMARY KEY,"
                       + "username" + " TEXT,"
                       + "displayname" + " TEXT,"
                       + "avatar" + " TEXT,"
                       + "oid" + " TEXT,"
                       + "availability" + " INTEGER"
                       + ");");
            // Every column except the key and autoupdatenat is TEXT, so flags such as tcptransport
            // and mwienabled are stored as strings and default to the empty string on insert.
            db.execSQL("CREATE TABLE "
                       + "sipproviders" + " ("
                       + "_id" + " INTEGER PRIMARY KEY,"
                       + "accountname" + " TEXT,"
                       + "authusername" + " TEXT,"
                       + "autoupdatenat" + " INTEGER,"
                       + "country" + " TEXT,"
                       + "dialplan" + " TEXT,"
                       + "displayname" + " TEXT,"
                       + "domain" + " TEXT,"
                       + "login" + " TEXT,"
                       + "name" + " TEXT,"
                       + "password" + " TEXT,"
                       + "prefix" + " TEXT,"
                       + "proxy" + " TEXT,"
                       + "proxy2" + " TEXT,"
                       + "registrar" + " TEXT,"
                       + "voicemail" + " TEXT,"
                       + "tcptransport" + " TEXT,"
                       + "mwienabled" + " TEXT"
                       + ");");
        }

        /**
         * No data is migrated: the LemonDataExchange hook runs first, before anything is dropped,
         * and then all three tables are dropped and rebuilt whatever the old and new versions are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            /*
             * Hook to upgrade SQL data if needed
             */
            LemonDataExchange.getDefault().onUpdateSQL();

            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                  + newVersion + ", which will destroy all old data");
            // IF EXISTS keeps the upgrade from failing when one of the tables is not present.
            db.execSQL("DROP TABLE IF EXISTS "
                       + "recents");
            db.execSQL("DROP TABLE IF EXISTS "
                       + "contacts");
            db.execSQL("DROP TABLE IF EXISTS "
                       + "sipproviders");
            onCreate(db);
        }
    }

    /**
     * Created in onCreate; the database itself is opened lazily by getReadableDatabase or
     * getWritableDatabase, so the first query or write pays for creating or upgrading the file.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Returning true reports a successful load; no database is opened here.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Picks the table, projection map and default order from the URI code, adds an id condition
     * for single-row codes, and lets a non-empty caller sortOrder replace the default. For
     * example, a URI ending in contacts/7 queries table contacts with _id=7 ordered by displayname
     * ASC, while sipproviders lists by country and then name.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Strict mode makes the builder reject projection columns that are not in the projection
        // map.
        qb.setStrict(true);
        String orderBy;
        switch (sUriMatcher.match(uri)) {
        case RECENTS:
            qb.setTables("recents");
            qb.setProjectionMap(sRecentsProjectionMap);
            orderBy = "timestamp DESC";
            break;
        case RECENT_ID:
            qb.setTables("recents");
            qb.setProjectionMap(sRecentsProjectionMap);
            // appendWhere text is joined with the caller's selection by AND, so the caller can
            // only narrow the single row further; the "#" pattern in the matcher ensures the
            // segment is all digits.
            qb.appendWhere("_id" + "="
                           + uri.getPathSegments().get(1));
            orderBy = "timestamp DESC";
            break;
        case CONTACTS:
            qb.setTables("contacts");
            qb.setProjectionMap(sContactsProjectionMap);
            orderBy = "displayname ASC";
            break;
        case CONTACT_ID:
            qb.setTables("contacts");
            qb.setProjectionMap(sContactsProjectionMap);
            qb.appendWhere("_id" + "="
                           + uri.getPathSegments().get(1));
            orderBy = "displayname ASC";
            break;
        case SIPPROVIDERS:
            qb.setTables("sipproviders");
            qb.setProjectionMap(sSipProvidersProjectionMap);
            orderBy = "country ASC, name ASC";
            break;
        case SIPPROVIDER_ID:
            qb.setTables("sipproviders");
            qb.setProjectionMap(sSipProvidersProjectionMap);
            qb.appendWhere("_id" + "="
                           + uri.getPathSegments().get(1));
            orderBy = "country ASC, name ASC";
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        if (!TextUtils.isEmpty(sortOrder)) {
            // TextUtils.isEmpty treats null and "" alike, so both keep the per-table default
            // order.
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // No grouping or having clause is used; the builder combines the table, appended where,
        // caller selection and order into one SELECT.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null,
                            null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Collection URIs map to a cursor.dir MIME type and single-row URIs to cursor.item, each with
     * a per-table subtype.
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
        case RECENTS:
            return "vnd.android.cursor.dir/vnd.lanvalio.recent";
        case RECENT_ID:
            return "vnd.android.cursor.item/vnd.lanvalio.recent";
        case CONTACTS:
            return "vnd.android.cursor.dir/vnd.lanvalio.contact";
        case CONTACT_ID:
            return "vnd.android.cursor.item/vnd.lanvalio.contact";
        case SIPPROVIDERS:
            return "vnd.android.cursor.dir/vnd.lanvalio.sipprovider";
        case SIPPROVIDER_ID:
            return "vnd.android.cursor.item/vnd.lanvalio.sipprovider";
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Only whole-table URIs accept inserts; a URI ending in an id matches an even code and throws
     * here.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        switch (sUriMatcher.match(uri)) {
        case RECENTS:
            return insertRecent(uri, initialValues);
        case CONTACTS:
            return insertContact(uri, initialValues);
        case SIPPROVIDERS:
            return insertSipProvider(uri, initialValues);
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Copies the caller's values so the caller's ContentValues is never changed, then fills each
     * absent column with "" or, for autoupdatenat, 0. A key that is present with a null value
     * counts as present and is kept. Returns the new row's URI built on
     * IxoundContract.SipProviders.CONTENT_ID_URI_BASE.
     */
    private Uri insertSipProvider(Uri uri, ContentValues initialValues) {

        if (sUriMatcher.match(uri) != SIPPROVIDERS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Make sure that the fields are all set
        if (values.containsKey("accountname") == false) {
            values.put("accountname", "");
        }
        if (values.containsKey("authusername") == false) {
            values.put("authusername", "");
        }
        if (values.containsKey("autoupdatenat") == false) {
            values.put("autoupdatenat", 0);
        }
        if (values.containsKey("country") == false) {
            values.put("country", "");
        }
        if (values.containsKey("dialplan") == false) {
            values.put("dialplan", "");
        }
        if (values.containsKey("displayname") == false) {
            values.put("displayname", "");
        }
        if (values.containsKey("domain") == false) {
            values.put("domain", "");
        }
        if (values.containsKey("login") == false) {
            values.put("login", "");
        }
        if (values.containsKey("name") == false) {
            values.put("name", "");
        }
        if (values.containsKey("password") == false) {
            values.put("password", "");
        }
        if (values.containsKey("prefix") == false) {
            values.put("prefix", "");
        }
        if (values.containsKey("proxy") == false) {
            values.put("proxy", "");
        }
        if (values.containsKey("proxy2") == false) {
            values.put("proxy2", "");
        }
        if (values.containsKey("registrar") == false) {
            values.put("registrar", "");
        }
        if (values.containsKey("voicemail") == false) {
            values.put("voicemail", "");
        }
        if (values.containsKey("tcptransport") == false) {
            values.put("tcptransport", "");
        }
        if (values.containsKey("mwienabled") == false) {
            values.put("mwienabled", "");
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The null-column hack only matters when values is empty, which cannot happen here since
        // every column has been filled.
        long rowId = db.insert("sipproviders",
                               "accountname",
                               values);
        // SQLiteDatabase.insert returns -1 on failure and row ids start at 1, so any positive id
        // is a stored row; otherwise SQLException is thrown.
        if (rowId > 0) {
            Uri sipProviderUri = ContentUris.withAppendedId(
                                 IxoundContract.SipProviders.CONTENT_ID_URI_BASE,
                                 rowId);
            // The change is announced on the new row's URI, not on the table URI the caller passed
            // in.
            getContext().getContentResolver().notifyChange(sipProviderUri,
                                                           null);
            return sipProviderUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Same pattern as insertSipProvider for contacts: copy, fill absent text columns with "" and
     * availability with 0, insert, then notify and return the row URI or throw SQLException.
     */
    private Uri insertContact(Uri uri, ContentValues initialValues) {

        if (sUriMatcher.match(uri) != CONTACTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Make sure that the fields are all set
        if (values.containsKey("username") == false) {
            values.put("username", "");
        }
        if (values.containsKey("displayname") == false) {
            values.put("displayname", "");
        }
        if (values.containsKey("avatar") == false) {
            values.put("avatar", "");
        }
        if (values.containsKey("oid") == false) {
            values.put("oid", "");
        }
        if (values.containsKey("availability") == false) {
            values.put("availability", 0);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert("contacts", "username",
                               values);
        if (rowId > 0) {
            Uri contactUri = ContentUris.withAppendedId(IxoundContract.Contacts.CONTENT_ID_URI_BASE, rowId);
            getContext().getContentResolver().notifyChange(contactUri, null);
            return contactUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Fills defaults, then compares the new call with its two time neighbours: first the closest
     * row older than its timestamp, and only if that does not match, the closest newer row. A
     * matching neighbour is overwritten with the new values, its count raised by one and its
     * timestamp kept if later; otherwise a new row is inserted. Example: row 5 at 1000 with number
     * 2, new call at 1060 matching it, gives row 5 with number 3 and timestamp 1060.
     */
    private Uri insertRecent(Uri uri, ContentValues initialValues) {
        if (sUriMatcher.match(uri) != RECENTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Make sure that the fields are all set
        if (values.containsKey("username") == false) {
            values.put("username", "");
        }
        if (values.containsKey("displayname") == false) {
            values.put("displayname", "");
        }
        if (values.containsKey("rematch") == false) {
            values.put("rematch", "");
        }
        if (values.containsKey("rematchname") == false) {
            values.put("rematchname", "");
        }
        if (values.containsKey("voip") == false) {
            values.put("voip", "");
        }
        if (values.containsKey("direction") == false) {
            values.put("direction", IxoundContract.Recents.DIRECTION_OUTGOING);
        }
        // Seconds since the epoch, the same unit the neighbour searches and merge comparisons use.
        Long now = Long.valueOf(System.currentTimeMillis() / 1000);
        if (values.containsKey("timestamp") == false) {
            values.put("timestamp", now);
        }
        // Always 1, even if the caller supplied a count; the merge branch below recomputes it from
        // the stored row.
        values.put("number", 1);
        if (values.containsKey("idid") == false) {
            // -1 is stored when the caller gives no idid.
            values.put("idid", -1);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        boolean merged = false;
        String where;
        // Builder for the neighbour searches; it is not put in strict mode, and
        // READ_RECENT_PROJECTION only names mapped columns.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("recents");
        qb.setProjectionMap(sRecentsProjectionMap);
        // First search the previous entries
        where = "timestamp" + "<"
                + values.getAsLong("timestamp");
        // Rows with exactly the same timestamp fall in neither search, so they are never merge
        // candidates.
        Cursor c = qb.query(db, READ_RECENT_PROJECTION, where,
                                 null, null, null, "timestamp DESC");
        // Ordered newest first, the first row is the closest older neighbour; rows further back
        // are never compared.
        if ((c != null) && (c.moveToFirst() == true)) {
            merged = recentCursorEquals(c, values);
        }

        // The first cursor is closed before c is reused, so only one search cursor is open at a
        // time.
        if (merged == false) {
            if (c != null) {
                c.close();
            }
            // Second search the next entries
            where = "timestamp" + ">"
                    + values.getAsLong("timestamp");
            c = qb.query(db,  READ_RECENT_PROJECTION, where,
                                   null, null, null, "timestamp DESC");
            // With the same descending order, the last row is the smallest timestamp above the new
            // one, i.e. the closest newer neighbour.
            if ((c != null) && (c.moveToLast() == true)) {
                merged = recentCursorEquals(c, values);
            }
        }

        if (merged == true) {
            //Merge the two Recents
            values.put("number", c.getInt(READ_RECENT_NUMBER_INDEX) + 1);
            // Keeps the later of the two times: merging a call at 1000 into a newer row at 1030
            // stores 1030, while merging into an older row keeps the new call's time.
            long timeMerged = c.getLong(READ_RECENT_TIMESTAMP_INDEX);
            if (timeMerged > values.getAsLong("timestamp") ) {
                values.put("timestamp", timeMerged);
            }
            where = "_id" + "=" + c.getInt(READ_RECENT__ID);
            // The whole values set replaces the neighbour's columns, so username, display name,
            // direction and the rest become the new call's, while _id stays the neighbour's.
            int updateLine = db.update("recents", values,
                                       where, null);

            // If no row was updated the cursor is closed and execution falls through to the
            // SQLException at the end.
            if (updateLine > 0) {
                Uri recentUri =
                    ContentUris.withAppendedId(IxoundContract.Recents.CONTENT_ID_URI_BASE,
                                               c.getInt(READ_RECENT__ID));
                getContext().getContentResolver().notifyChange(recentUri, null);
                c.close();
                return recentUri;
            }
            c.close();
        } else {
            // Insert the Recents
            c.close();
            // Reached when neither neighbour matched or none exists; number stays 1 for the new
            // row.
            long rowId = db.insert("recents",
                                   "username", values);
            if (rowId > 0) {
                Uri recentUri =
                    ContentUris.withAppendedId(IxoundContract.Recents.CONTENT_ID_URI_BASE,
                                               rowId);
                getContext().getContentResolver().notifyChange(recentUri, null);
                return recentUri;
            }
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Returns true only when the voip strings are equal by NVXUtils.safeEquals, the usernames
     * match by NVXPhoneUtils, and the directions are equal or form an incoming/outgoing pair.
     * Checks run in that order and stop at the first failure. A null values set is never a match.
     */
    private static boolean recentCursorEquals(Cursor cursor,
                                              ContentValues values) {

        boolean result = false;

        if (values == null) {
            return result;
        }

        boolean isvoipsame = NVXUtils
                             .safeEquals(cursor.getString(READ_RECENT_VOIP_INDEX),
                                         values.getAsString("voip"));

        if (isvoipsame == false) {
            return result;
        }

        boolean match = NVXPhoneUtils.getDefault()
                        .match(cursor.getString(READ_RECENT_USERNAME_INDEX),
                               values.getAsString("username"));
        if (match == false) {
            return result;
        }

        // Directions 0 and 1 are considered equivalent
        if (cursor.getInt(READ_RECENT_DIRECTION_INDEX)
                == values.getAsInteger("direction").intValue()) {
            result = true;
        } else if (((cursor.getInt(READ_RECENT_DIRECTION_INDEX)
                    == IxoundContract.Recents.DIRECTION_INCOMING)
                    && (values.getAsInteger("direction").intValue()
                        == IxoundContract.Recents.DIRECTION_OUTGOING))
                   || ((cursor.getInt(READ_RECENT_DIRECTION_INDEX)
                     == IxoundContract.Recents.DIRECTION_OUTGOING)
                     && (values.getAsInteger("direction").intValue()
                          == IxoundContract.Recents.DIRECTION_INCOMING))) {
            // Any other pair of unequal directions, such as one value outside incoming and
            // outgoing, leaves result false.
            result = true;
        }

        return result;
    }

    /**
     * Single-row URIs build "_id=<segment>" and join the caller's where with AND; whole-table URIs
     * pass the caller's where as given, so a null where removes every row of that table.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        switch (sUriMatcher.match(uri)) {
        case RECENTS:
            count = db.delete("recents", where, whereArgs);
            break;
        case RECENT_ID:
            String recentId = uri.getPathSegments().get(1);
            // For example, recents/12 with where "voip=?" deletes with "_id=12 AND voip=?",
            // keeping whereArgs bound to the caller's placeholders.
            String recentWhere = "_id" + "=" + recentId;
            if (where != null) {
                recentWhere = recentWhere + " AND " + where;
            }
            count = db.delete("recents", recentWhere, whereArgs);
            break;
        case CONTACTS:
            count = db.delete("contacts", where, whereArgs);
            break;
        case CONTACT_ID:
            String contactId = uri.getPathSegments().get(1);
            String contactWhere = "_id" + "=" + contactId;
            if (where != null) {
                contactWhere = contactWhere + " AND " + where;
            }
            count = db.delete("contacts", contactWhere,
                              whereArgs);
            break;
        case SIPPROVIDERS:
            count = db.delete("sipproviders", where, whereArgs);
            break;
        case SIPPROVIDER_ID:
            String sipproviderId =  uri.getPathSegments().get(1);
            String sipproviderWhere = "_id" + "=" + sipproviderId;
            if (where != null) {
                sipproviderWhere = sipproviderWhere + " AND " + where;
            }
            count = db.delete("sipproviders", sipproviderWhere,
                              whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the given URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Unlike insert, no defaults are filled and no recents merging happens; the caller's values
     * are written as given to the rows chosen by the same id and where rules as delete. A null
     * database yields 0 without notifying.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (db == null) {
            return 0;
        }

        int count = 0;
        switch (sUriMatcher.match(uri)) {
        case RECENTS:
            count = db.update("recents", values, where, whereArgs);
            break;
        case RECENT_ID:
            String recentId = uri.getPathSegments().get(1);
            String recentWhere = "_id" + "=" + recentId;
            if (where != null) {
                recentWhere = recentWhere + " AND " + where;
            }
            count = db.update("recents", values, recentWhere,
                              whereArgs);
            break;
        case CONTACTS:
            count = db.update("contacts", values, where, whereArgs);
            break;
        case CONTACT_ID:
            String contactId = uri.getPathSegments().get(1);
            String contactWhere = "_id" + "=" + contactId;
            if (where != null) {
                contactWhere = contactWhere + " AND " + where;
            }
            count = db.update("contacts", values, contactWhere,
                              whereArgs);
            break;
        case SIPPROVIDERS:
            count = db.update("sipproviders", values, where,
                              whereArgs);
            break;
        case SIPPROVIDER_ID:
            String sipproviderId = uri.getPathSegments().get(1);
            String sipproviderWhere = "_id" + "=" + sipproviderId;
            if (where != null) {
                sipproviderWhere = sipproviderWhere + " AND " + where;
            }
            count = db.update("sipproviders", values, sipproviderWhere,
                              whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notification goes out on the URI passed in, whatever the count.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public void writeDataToPipe(ParcelFileDescriptor output, Uri uri,
                                String mimeType, Bundle opts, Cursor c) {
        // No-op.
    }

    /**
     * Column list used by insertRecent to read neighbour rows; the positions here must stay in
     * step with the READ_RECENT_ index constants, or the merge would read the wrong columns.
     */
    public static final String[] READ_RECENT_PROJECTION = new String[] {
        "_id",             // 0 READ_RECENT__ID
        "username",        // 1 READ_RECENT_USERNAME_INDEX
        "displayname",     // 2 READ_RECENT_DISPLAYNAME_INDEX
        "rematchname",     // 3 READ_RECENT_REMATCHNAME_INDEX
        "rematch",         // 4 READ_RECENT_REMATCH_INDEX
        "voip",            // 5 READ_RECENT_VOIP_INDEX
        "direction",       // 6 READ_RECENT_DIRECTION_INDEX
        "timestamp",       // 7 READ_RECENT_TIMESTAMP_INDEX
        "number",          // 8 READ_RECENT_NUMBER_INDEX
        "idid"             // 9 READ_RECENT_IDID_INDEX
    };

    /**
     * Column positions within READ_RECENT_PROJECTION, read by insertRecent and recentCursorEquals.
     */
    public static final int READ_RECENT__ID              = 0;
    public static final int READ_RECENT_USERNAME_INDEX   = 1;
    public static final int READ_RECENT_DISPLAYNAME_INDEX = 2;
    public static final int READ_RECENT_REMATCHNAME_INDEX = 3;
    public static final int READ_RECENT_REMATCH_INDEX = 4;
    public static final int READ_RECENT_VOIP_INDEX     = 5;
    public static final int READ_RECENT_DIRECTION_INDEX = 6;
    public static final int READ_RECENT_TIMESTAMP_INDEX = 7;
    public static final int READ_RECENT_NUMBER_INDEX   = 8;
    public static final int READ_RECENT_IDID_INDEX   = 9;

    /**
     * Contact column list whose positions must match the READ_CONTACT_ index constants below.
     */
    public static final String[] READ_CONTACT_PROJECTION = new String[] {
        "_id",             // 0 READ_CONTACT__ID
        "username",        // 1 READ_CONTACT_USERNAME_INDEX
        "displayname",     // 2 READ_CONTACT_DISPLAYNAME_INDEX
        "avatar",          // 3 READ_CONTACT_AVATAR_INDEX
        "oid",             // 4 READ_CONTACT_OID_INDEX
        "availability"     // 5 READ_CONTACT_AVAILABILITY_INDEX
    };


    public static final int READ_CONTACT__ID = 0;
    public static final int READ_CONTACT_USERNAME_INDEX = 1;
    public static final int READ_CONTACT_DISPLAYNAME_INDEX = 2;
    public static final int READ_CONTACT_AVATAR_INDEX = 3;
    public static final int READ_CONTACT_OID_INDEX = 4;
    public static final int READ_CONTACT_AVAILABILITY_INDEX = 5;

    static {
        // Segment 0 of a matched path is the table name and segment 1 the id, which is why the id
        // branches read get(1); "#" only matches digits, so a non-numeric id gives NO_MATCH.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.lanvalio.provider.Ixound", "recents",
                           RECENTS);
        sUriMatcher.addURI("com.lanvalio.provider.Ixound",
                           "recents" + "/#",
                           RECENT_ID);
        sUriMatcher.addURI("com.lanvalio.provider.Ixound", "contacts",
                           CONTACTS);
        sUriMatcher.addURI("com.lanvalio.provider.Ixound",
                           "contacts" + "/#",
                           CONTACT_ID);
        sUriMatcher.addURI("com.lanvalio.provider.Ixound",
                           "sipproviders",
                           SIPPROVIDERS);
        sUriMatcher.addURI("com.lanvalio.provider.Ixound",
                           "sipproviders" + "/#",
                           SIPPROVIDER_ID);

        // A column added to a table must also be added to its map, or strict queries that name it
        // will be rejected.
        sRecentsProjectionMap = new HashMap<String, String>();
        sRecentsProjectionMap.put("_id", "_id");
        sRecentsProjectionMap.put("username", "username");
        sRecentsProjectionMap.put("displayname", "displayname");
        sRecentsProjectionMap.put("rematchname", "rematchname");
        sRecentsProjectionMap.put("rematch", "rematch");
        sRecentsProjectionMap.put("voip", "voip");
        sRecentsProjectionMap.put("direction", "direction");
        sRecentsProjectionMap.put("timestamp", "timestamp");
        sRecentsProjectionMap.put("number", "number");
        sRecentsProjectionMap.put("idid", "idid");

        sContactsProjectionMap = new HashMap<String, String>();
        sContactsProjectionMap.put("_id", "_id");
        sContactsProjectionMap.put("username", "username");
        sContactsProjectionMap.put("displayname", "displayname");
        sContactsProjectionMap.put("avatar", "avatar");
        sContactsProjectionMap.put("oid", "oid");
        sContactsProjectionMap.put("availability", "availability");

        // Every sipproviders column, password included, is readable through query, since all are
        // listed here.
        sSipProvidersProjectionMap = new HashMap<String, String>();
        sSipProvidersProjectionMap.put("_id", "_id");
        sSipProvidersProjectionMap.put("accountname", "accountname");
        sSipProvidersProjectionMap.put("authusername", "authusername");
        sSipProvidersProjectionMap.put("autoupdatenat", "autoupdatenat");
        sSipProvidersProjectionMap.put("country", "country");
        sSipProvidersProjectionMap.put("dialplan", "dialplan");
        sSipProvidersProjectionMap.put("displayname", "displayname");
        sSipProvidersProjectionMap.put("domain", "domain");
        sSipProvidersProjectionMap.put("login", "login");
        sSipProvidersProjectionMap.put("name", "name");
        sSipProvidersProjectionMap.put("password", "password");
        sSipProvidersProjectionMap.put("prefix", "prefix");
        sSipProvidersProjectionMap.put("proxy", "proxy");
        sSipProvidersProjectionMap.put("proxy2", "proxy2");
        sSipProvidersProjectionMap.put("registrar", "registrar");
        sSipProvidersProjectionMap.put("voicemail", "voicemail");
        sSipProvidersProjectionMap.put("tcptransport", "tcptransport");
        sSipProvidersProjectionMap.put("mwienabled", "mwienabled");
    }

}
