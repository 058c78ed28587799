/*
 * Turns power connect and disconnect broadcasts into an NVXEvent.PowerEvent, records the charger
 * state in IxoundApplication, and posts the event on the default EventBus.
 */
package com.lanvalio.ixound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvalio.ixound.lemon.NVXEvent;

import de.greenrobot.event.EventBus;

/**
 * <p>Simply catch when the device is connected or disconnected from his charger cable</p>
 */
public class PowerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        NVXEvent.PowerEvent powerEvent = new NVXEvent.PowerEvent();
        // Any other action leaves connected at the event's default, and the event is still
        // recorded and posted.
        if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            powerEvent.connected = true;
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            powerEvent.connected = false;
        }

        IxoundApplication.setOnCharger(powerEvent.connected);
        EventBus.getDefault().post(powerEvent);
    }
}
