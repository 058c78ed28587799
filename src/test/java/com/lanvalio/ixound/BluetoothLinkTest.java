/*
 * Shared helpers and one test for the Bluetooth link. pairBase grants BLUETOOTH_CONNECT, switches
 * lemon_mode to bluetooth and bonds one named device; shakeHands then plays the base's side of the
 * HELO exchange over that socket's shadow streams. The test uses them in order: pair, start the
 * main screen, shake hands, then close the feed into the app and wait for the link to be reported
 * down. Bytes from the app are read from the shadow's output sink, and bytes to the app are
 * written to its input feeder.
 */
package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lanvalio.ixound.lemon.LemonDataExchange;

import java.io.IOException;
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

    /**
     * A base paired under that name, and the app set to reach it over Bluetooth; returns the base's RFCOMM
     * socket, which Robolectric hands to every caller.
     */
    static BluetoothSocket pairBase(String address, String name) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        IxoundApplication.storeInSharedPreference(":ixound:/lemon_mode", "bluetooth");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Any UUID serves, since the returned socket is the one the app's own call receives too.
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * Plays the base's side of the handshake on a link whose frames start with that tag: waits for the app's
     * hello, answers as a dock at API 12 whose accessory is named "Desk", and checks the app took both in.
     * Returns all the app sent until its hello.
     */
    static String shakeHands(InputStream fromApp, OutputStream toApp, String tag) throws IOException {
        StringBuilder sent = new StringBuilder();
        Idle.until(() -> {
            try {
                // Reads only what is available so the condition never blocks, one byte per char,
                // which holds for ASCII frames.
                while (fromApp.available() > 0)
                    sent.append((char) fromApp.read());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // Matches the tag followed by the start of the HELO object anywhere in what has been
            // collected.
            return sent.indexOf(tag + "{\"cmd\":\"HELO\"") >= 0;
        });
        // Two frames written together: the HELO reply, then a param frame setting the accessory
        // name.
        toApp.write((tag + "{\"cmd\":\"HELO\",\"api\":\"12\",\"dock\":\"true\",\"version\":\"2.0.0\"}"
                + "{\"cmd\":\"param\",\"key\":\":system:/iap/accessory_name\",\"value\":\"Desk\"}")
                .getBytes(StandardCharsets.UTF_8));
        toApp.flush();

        LemonDataExchange lde = LemonDataExchange.getDefault();
        // Waiting for both the connection and the stored name shows the app parsed the second
        // frame as well as the first.
        Idle.until(() -> lde.isConnected() && "Desk".equals(IxoundApplication.getPrefs().getString(":system:/iap/accessory_name", "")));
        assertEquals(12, lde.getApiVersion());
        assertTrue(lde.isDock());
        return sent.toString();
    }

    @Test
    public void theAppShakesHandsWithAPairedBaseOverBluetooth() throws Exception {
        BluetoothSocket socket = pairBase("00:00:5E:00:53:02", "Lemon base");
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();

        // The main screen starts before the Bluetooth service's binding completes.
        ActivityController<IxoundActivity> main = Robolectric.buildActivity(IxoundActivity.class).setup();

        shakeHands(fromApp, toApp, "");

        // The base goes away: the stream from it ends.
        toApp.close();
        Idle.until(() -> !LemonDataExchange.getDefault().isConnected());
        main.close();
    }
}
