/*
 * Receives a broadcast, logs its "title" and "note" extras, and starts CallActivity in a new task.
 */
package com.lanvalio.ixound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by CallManager when a call comes in while the app is in the background: brings the call
 * screen to the front. The extras "title" and "note" name the event and the caller.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "Alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, intent.getStringExtra("title") + " " + intent.getStringExtra("note"));
        Intent callIntent = new Intent(context, CallActivity.class);
        // A receiver's Context is not an Activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(callIntent);
    }
}
