package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.usb.UsbService;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The USB link: Robolectric opens every accessory as one file, which here links to the slave side of a
 * pseudo terminal (set raw) that `script` holds; the base's bytes go in through script's stdin and the
 * app's come out of its stdout, as on a real accessory whose one descriptor is read and written.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {

    @Test
    public void theAppShakesHandsWithABaseAttachedOverUsb() throws Exception {
        IxoundApplication.storeInSharedPreference(":ixound:/lemon_mode", "usb");
        UsbService usb = UsbService.getInstance();
        UsbAccessory lemon = new UsbAccessory("lanvalio", "lemon", "", "1.0", "", "1");
        Path file = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file");
        // An accessory whose stream ends at once is closed.
        Files.createSymbolicLink(file, Paths.get("/dev/null"));
        assertEquals(0, usb.openAccessory(lemon));
        Idle.until(() -> !usb.isConnected());
        Files.delete(file);

        Process base = new ProcessBuilder("script", "-qfc", "stty raw -echo; tty; exec sleep 60", "/dev/null").start();
        try {
            OutputStream toApp = base.getOutputStream();
            InputStream fromApp = base.getInputStream();
            StringBuilder tty = new StringBuilder();
            for (int c; (c = fromApp.read()) != '\n'; )
                tty.append((char) c);
            Files.createSymbolicLink(file, Paths.get(tty.toString().trim()));

            Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                    .putExtra(UsbManager.EXTRA_ACCESSORY, lemon);
            ActivityController<IxoundActivity> main = Robolectric.buildActivity(IxoundActivity.class, attached).setup();

            String sent = BluetoothLinkTest.shakeHands(fromApp, toApp, "\u0001");
            assertTrue(sent.startsWith("\u0000\u0001\u0001\u0001"));

            // The base goes away: its side of the terminal closes.
            base.destroy();
            Idle.until(() -> !LemonDataExchange.getDefault().isConnected());
            // Attached again, the gone base's terminal fails to open, and the link stays closed.
            assertThrows(RuntimeException.class, () -> usb.openAccessory(lemon));
            assertFalse(usb.isConnected());
            // The user grants the permission once nothing is attached any more.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.lanvalio.ixound.USBPERMISSION")
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            Idle.until(() -> !usb.isConnected());
            main.close();
        } finally {
            base.destroy();
        }
    }
}
