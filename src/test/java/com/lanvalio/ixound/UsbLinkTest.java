package com.lanvalio.ixound;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.lanvalio.ixound.lemon.LemonDataExchange;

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
        Process base = new ProcessBuilder("script", "-qfc", "stty raw -echo; tty; exec sleep 60", "/dev/null").start();
        try {
            OutputStream toApp = base.getOutputStream();
            InputStream fromApp = base.getInputStream();
            StringBuilder tty = new StringBuilder();
            for (int c; (c = fromApp.read()) != '\n'; )
                tty.append((char) c);
            Path dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory");
            Files.createSymbolicLink(dir.resolve("usb-accessory-file"), Paths.get(tty.toString().trim()));

            Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                    .putExtra(UsbManager.EXTRA_ACCESSORY, new UsbAccessory("lanvalio", "lemon", "", "1.0", "", "1"));
            ActivityController<IxoundActivity> main = Robolectric.buildActivity(IxoundActivity.class, attached).setup();

            String sent = BluetoothLinkTest.shakeHands(fromApp, toApp, "\u0001");
            assertTrue(sent.startsWith("\u0000\u0001\u0001\u0001"));

            // The base goes away: its side of the terminal closes.
            base.destroy();
            Idle.until(() -> !LemonDataExchange.getDefault().isConnected());
            main.close();
        } finally {
            base.destroy();
        }
    }
}
