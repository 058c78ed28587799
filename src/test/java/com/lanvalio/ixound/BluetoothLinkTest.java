package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lanvalio.ixound.lemon.LemonDataExchange;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The Bluetooth link: the base's bytes played through Robolectric's Bluetooth socket, read by BluetoothService. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {

    @Test
    public void theAppShakesHandsWithAPairedBaseOverBluetooth() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice lemon = ShadowBluetoothDevice.newInstance("00:00:5E:00:53:02");
        shadowOf(lemon).setName("Lemon base");
        shadowOf(adapter).setBondedDevices(Collections.singleton(lemon));
        // Robolectric hands the same socket to every caller.
        BluetoothSocket socket = lemon.createRfcommSocketToServiceRecord(UUID.randomUUID());
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        IxoundApplication.storeInSharedPreference(":ixound:/lemon_mode", "bluetooth");

        // The main screen starts before the Bluetooth service's binding completes.
        ActivityController<IxoundActivity> main = Robolectric.buildActivity(IxoundActivity.class).setup();

        StringBuilder sent = new StringBuilder();
        Idle.until(() -> {
            try {
                while (fromApp.available() > 0)
                    sent.append((char) fromApp.read());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            return sent.indexOf("\"HELO\"") >= 0;
        });
        toApp.write(("{\"cmd\":\"HELO\",\"api\":\"12\",\"dock\":\"true\",\"version\":\"2.0.0\"}"
                + "{\"cmd\":\"param\",\"key\":\":system:/iap/accessory_name\",\"value\":\"Desk\"}")
                .getBytes(StandardCharsets.UTF_8));
        toApp.flush();

        LemonDataExchange lde = LemonDataExchange.getDefault();
        Idle.until(() -> lde.isConnected() && "Desk".equals(IxoundApplication.getPrefs().getString(":system:/iap/accessory_name", "")));
        assertEquals(12, lde.getApiVersion());
        assertTrue(lde.isDock());

        // The base goes away: the stream from it ends.
        toApp.close();
        Idle.until(() -> !lde.isConnected());
        main.close();
    }
}
