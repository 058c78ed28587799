/*
 * Stands in for IxoundApplication in tests. Before the parent's onCreate runs, it registers a
 * created UsbService and BluetoothService with the application shadow, so the bindService calls
 * made there connect to them.
 */
package com.lanvalio.ixound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.lanvalio.ixound.bluetooth.BluetoothService;
import com.lanvalio.ixound.usb.UsbService;

import org.robolectric.Robolectric;

/**
 * The app's own Application under Robolectric, which does not start bound services by itself: each of the
 * two link services is created and its Messenger handed to the bindService call that IxoundApplication makes.
 */
public class TestIxoundApplication extends IxoundApplication {

    @Override
    public void onCreate() {
        bind(UsbService.class);
        bind(BluetoothService.class);
        // super.onCreate must come after both bind calls, since the bindService calls it makes
        // find only the services registered by then.
        super.onCreate();
    }

    private void bind(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(this, serviceClass);
        // The service is created but not started. The binder its onBind returns is what the
        // binding client receives.
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, serviceClass), service.onBind(intent));
    }
}
