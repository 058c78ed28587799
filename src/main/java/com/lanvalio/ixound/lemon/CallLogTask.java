/*
 * Copies phone call-log rows dated after a saved millisecond timestamp into the app's Recents
 * provider, then saves the newest date seen and starts a RematchTask. start() runs one shared task
 * at a time. onPreExecute reads the saved timestamp on the calling thread, doInBackground queries
 * and inserts while raising callLogTimestamp, and onPostExecute stores it only when at least one
 * row was read. Clearing defaultInstance at the end lets the next start() build a new task,
 * because an AsyncTask instance can execute only once.
 */
package com.lanvalio.ixound.lemon;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;

import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.Log;
import com.lanvalio.provider.IxoundContract;

/**
 * Copies call-log entries newer than the stored timestamp into Recents. On success it stores the
 * newest date and starts a RematchTask.
 */
public class CallLogTask extends AsyncTask<Void, byte[], Boolean> {
    /**
     * Rows whose number equals any of these three values are not copied to Recents, but their date
     * still advances the saved timestamp.
     */
    public final static String UNKNOWN_NUMBER = "-1";
    public final static String PRIVATE_NUMBER = "-2";
    public final static String PAYPHONE_NUMBER = "-3";

    private static final String[] CALLLOG_PROJECTION = {
            android.provider.CallLog.Calls._ID,
            android.provider.CallLog.Calls.NUMBER,
            android.provider.CallLog.Calls.DATE,
            android.provider.CallLog.Calls.TYPE
    };

    private final static String CELLULAR = "gsm";
    /**
     * These indexes must follow the column order of CALLLOG_PROJECTION.
     */
    private final static int CALLLOG_NUMBER_INDEX = 1;
    private final static int CALLLOG_DATE_INDEX = 2;
    private final static int CALLLOG_TYPE_INDEX = 3;
    private static volatile CallLogTask defaultInstance;
    private long callLogTimestamp;

    private static CallLogTask getDefault() {

        if (defaultInstance == null) {
            synchronized (CallLogTask.class) {
                if (defaultInstance == null) {
                    defaultInstance = new CallLogTask();
                }
            }
        }
        return defaultInstance;
    }

    public static void start() {
        // A second start() while the copy is still running does nothing.
        if (!getDefault().getStatus().equals(Status.RUNNING))
            getDefault().execute();
    }

    @Override
    protected void onPreExecute() {
        Log.i("AsyncTask", "onPreExecute " + this);
        // The saved value is the call-log DATE, in milliseconds, of the newest row read on the
        // last successful run; 0 means nothing has been saved yet.
        callLogTimestamp = IxoundApplication.getPrefs().getLong(":ixound:/smartphone/calllog/timetamp", 0);
        // Fourteen days is 1,209,600,000 ms, which fits in int arithmetic (max 2,147,483,647), so
        // the product does not overflow before it is subtracted from the long.
        if (callLogTimestamp == 0) {
            // if no timestamp, do only fetch 2 weeks callLog
            callLogTimestamp = System.currentTimeMillis() - 3600 * 1000 * 24 * 14;
        }
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        Boolean ret = false;

        try {
            // The comparison is strict, so the row whose date was saved last run is not inserted
            // again.
            final String selection = android.provider.CallLog.Calls.DATE +
                    ">" + callLogTimestamp;
            Context context = IxoundApplication.getInstance();
            ContentResolver resolver = context.getContentResolver();
            // Sorting newest first puts the largest DATE on the first row, but the loop still
            // keeps the maximum itself, so the saved value does not depend on the order.
            Cursor c = resolver.query(CallLog.Calls.CONTENT_URI, CALLLOG_PROJECTION,
                    selection, null,
                    android.provider.CallLog.Calls.DATE + " DESC");
            if (c != null) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        String calllogNumber = c.getString(CALLLOG_NUMBER_INDEX);
                        long date = c.getLong(CALLLOG_DATE_INDEX);
                        int type = c.getInt(CALLLOG_TYPE_INDEX);

                        // Convert call log type to recents direction
                        long timestamp = date / 1000;
                        // Only INCOMING and MISSED get their own direction; every other call-log
                        // type is recorded as DIRECTION_OUTGOING.
                        int direction;
                        switch (type) {
                            case CallLog.Calls.INCOMING_TYPE:
                                direction = IxoundContract.Recents.DIRECTION_INCOMING;
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                direction = IxoundContract.Recents.DIRECTION_MISSED;
                                break;
                            default:
                                direction = IxoundContract.Recents.DIRECTION_OUTGOING;
                                break;
                        }
                        // Null or empty numbers and the three placeholder values are skipped, but
                        // the date check below still runs for them.
                        if ((calllogNumber != null)
                                && (calllogNumber.length() != 0)
                                && !calllogNumber.equals(UNKNOWN_NUMBER)
                                && !calllogNumber.equals(PRIVATE_NUMBER)
                                && !calllogNumber.equals(PAYPHONE_NUMBER)) {
                            ContentValues updateValues = new ContentValues();
                            updateValues.put("username", calllogNumber);
                            updateValues.put("voip", CELLULAR);
                            // This holds whole seconds from the integer division above; for
                            // example, a DATE of 5,250 ms is stored as 5.
                            updateValues.put("timestamp", timestamp);
                            updateValues.put("direction", direction);
                            resolver.insert(IxoundContract.Recents.CONTENT_URI, updateValues);
                        }
                        if (date > callLogTimestamp)
                            callLogTimestamp = date;
                        c.moveToNext();
                    }
                    // This is reached only when the cursor had at least one row, so an empty query
                    // leaves the saved timestamp unchanged and starts no RematchTask.
                    ret = true;
                }
                c.close();
            }
        } finally {

        }

        return ret;
    }

    @Override
    protected void onProgressUpdate(byte[]... values) {
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // This runs on the main thread; commit writes synchronously, so the new timestamp is
        // stored before RematchTask starts.
        if (result) {
            SharedPreferences.Editor editor = IxoundApplication.getPrefs().edit();
            editor.putLong(":ixound:/smartphone/calllog/timetamp", callLogTimestamp);
            editor.commit();
            RematchTask rematchTask = new RematchTask();
            rematchTask.execute();
        }
        defaultInstance = null;
    }

}
