/*
 * Tests that a call ringing while the main screen is in the background makes the app start
 * CallActivity in a new task, directly for a first call and through an alarm for a second one.
 * startInBackground starts and leaves the main screen, then empties Robolectric's queue of started
 * activities so the next one read belongs to the ring. The Bluetooth test joins the shadow RFCOMM
 * socket's streams to a loopback TCP socket on LemonBase.PORT with two pump threads, so bytes the
 * app writes over Bluetooth reach the base and its replies come back.
 */
package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.lanvalio.ixound.lemon.CallManager;

import lemonbase.LemonBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/** Calls that ring while no screen of the app is shown bring up the call screen. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundCallTest extends OnBase {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Starts the main screen, connected, then sends it to the background. */
    private void startInBackground() {
        startMain();
        leave();
        // Launch intents left over from startup would otherwise be read first by
        // assertCallScreenStarted.
        drainStarted();
    }

    private void drainStarted() {
        // Each call pops one intent; the loop ends when the queue is empty.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // forget what was started so far
        }
    }

    private void assertCallScreenStarted() {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        // NEW_TASK is needed to start an activity from a context that is not an activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Copies one stream to another until either ends. */
    private static void pump(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                // read returns -1 at end of stream, which ends the loop; with a non-empty buffer
                // it blocks rather than returning 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    // Flushed per chunk so the other side sees the bytes at once.
                    out.flush();
                }
            } catch (IOException ignored) {
            }
            try {
                // Closing the output passes end of stream on to the other side.
                out.close();
            } catch (IOException ignored) {
            }
        });
        // A daemon thread blocked in read does not keep the JVM alive after the test.
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void ringOverTheBluetoothLinkStartsTheCallScreen() throws Exception {
        // The base, paired as "lemon", is reached over Bluetooth: its RFCOMM socket is joined to the
        // base stand-in.
        BluetoothSocket rfcomm = BluetoothLinkTest.pairBase("00:11:22:33:44:55", "lemon");
        Socket tcp = new Socket(InetAddress.getLoopbackAddress(), LemonBase.PORT);
        // Bytes the app writes to Bluetooth go to TCP; the next line carries the replies back into
        // the app's input.
        pump(shadowOf(rfcomm).getOutputStreamSink(), tcp.getOutputStream());
        pump(tcp.getInputStream(), shadowOf(rfcomm).getInputStreamFeeder());
        // The application's binding to BluetoothService completes first.
        Idle.until(() -> IxoundApplication.getInstance().mBound);

        startInBackground();
        mBase.console("ring 0611111111");
        Idle.until(() -> CallManager.state == CallManager.State.CallRinging);
        assertCallScreenStarted();

        mBase.console("hangup");
        Idle.until(() -> CallManager.state == CallManager.State.CallIdle);
    }

    @Test
    public void secondCallRingingInTheBackgroundRaisesTheCallScreenByAlarm() {
        startInBackground();
        mBase.console("ring 0611111111");
        Idle.until(() -> CallManager.state == CallManager.State.CallRinging);
        // Launches caused by the first ring are drained, so the checks below see only what the
        // second ring causes.
        drainStarted();

        mBase.console("ring 0622222222");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        Idle.until(() -> alarms.peekNextScheduledAlarm() != null);
        // The second ring starts no activity directly; only the alarm does, once fired.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        // The alarm names the new caller, not the one already ringing.
        assertEquals("0622222222", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("note"));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Idle.until(() -> true);
        assertCallScreenStarted();

        mBase.console("hangup");
        // Two hangups, one for each ringing call, before the state can return to idle.
        mBase.console("hangup");
        Idle.until(() -> CallManager.state == CallManager.State.CallIdle);
    }
}
