/*
 * Runs a bound, sticky service. On LDE_ON_CONNECT it opens an RFCOMM socket to a bonded base and
 * keeps one BtConnectedThread reading it; on LDE_WRITE_MESSAGE it writes strings to that socket.
 * Clients send Messages to mMessenger, and IncomingHandler runs them on the service's main thread.
 * Link results go to LemonDataExchange.sHandler as what 13, with arg1 a UsbService state and arg2
 * SOURCE_BLUETOOTH. Received text goes as what 2, with arg1 SOURCE_BLUETOOTH. mConnectedThread is
 * the shared state: non-null means connected, and it is changed only under the service's lock,
 * which the reader thread also takes before tearing down.
 */
package com.lanvalio.ixound.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.lanvalio.ixound.CallActivity;
import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.usb.UsbService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Owns the Bluetooth (RFCOMM, serial port profile) link to the paired base: clients reach it
 * through mMessenger, a background thread reads incoming data, and data and connection state go
 * to LemonDataExchange.sHandler.
 */
public class BluetoothService extends Service {
    // Debug Tag
    private static final String TAG = "BT";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Message codes that clients put in what when sending to mMessenger.
     */
    public static final int LDE_SAY_HELLO = 1;
    public static final int LDE_WRITE_MESSAGE = 2;
    public static final int LDE_ON_CONNECT = 3;
    public static final int LDE_ON_DISCONNECT = 4;
    public static final int LDE_INCOMING_CALL = 5;

    // Source of what is posted to LemonDataExchange (0 network, 1 USB): arg1 of data, arg2 of link
    // state
    private static final int SOURCE_BLUETOOTH = 2;

    //Connection state

    private BluetoothAdapter mAdapter = null;
    /**
     * Set only in connected() and cleared only in disconnect(). writeStrBt reads it once into a
     * local, so a concurrent disconnect cannot null it between the check and the write.
     */
    private BtConnectedThread mConnectedThread = null;

    /**
     * Target we publish for clients to send message to lemon .
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind " + this);
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand " + this);
        // START_STICKY asks the system to recreate the service after it is killed. The link is not
        // reopened until a client sends LDE_ON_CONNECT again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate " + this);
        super.onCreate();
        // Null on a device without Bluetooth. findBase then returns null and connect reports
        // STATE_NONE.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy " + this);
        // Closing the socket here ends the reader thread and posts STATE_NONE.
        disconnect();
        super.onDestroy();
    }

    public boolean isConnected() {
        return mConnectedThread != null;
    }

    /**
     * The base is the bonded device whose name contains "lemon", or the only bonded device.
     */
    private BluetoothDevice findBase() {
        if (mAdapter == null || !mAdapter.isEnabled()) {
            return null;
        }
        Set<BluetoothDevice> bonded = mAdapter.getBondedDevices();
        // The name match ignores case, so "Lemon-01" and "MYLEMON" both match. The first match in
        // the set's iteration order wins.
        for (BluetoothDevice device : bonded) {
            String name = device.getName();
            if (name != null && name.toLowerCase().contains("lemon")) {
                return device;
            }
        }
        // With no name match, a single bonded device is taken whatever its name; with none or
        // several, the result is null.
        return bonded.size() == 1 ? bonded.iterator().next() : null;
    }

    /**
     * Opens the link on a worker thread, since connect() blocks.
     */
    private void connect() {
        // A repeated connect request only posts STATE_CONNECTED again, so the receiver resyncs
        // without a second socket being opened.
        if (isConnected()) {
            Log.d(TAG, "already connected");
            LemonDataExchange.sHandler.obtainMessage(13, UsbService.STATE_CONNECTED, SOURCE_BLUETOOTH).sendToTarget();
            return;
        }
        final BluetoothDevice device = findBase();
        if (device == null) {
            Log.d(TAG, "no paired base");
            LemonDataExchange.sHandler.obtainMessage(13, UsbService.STATE_NONE, SOURCE_BLUETOOTH).sendToTarget();
            return;
        }
        new Thread() {
            public void run() {
                Log.d(TAG, "connect to " + device.getName());
                BluetoothSocket socket = null;
                try {
                    // Discovery is cancelled first because a running scan slows down connect.
                    mAdapter.cancelDiscovery();
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Blocks until the base accepts or the attempt fails with an IOException.
                    socket.connect();
                    connected(socket);
                } catch (IOException e) {
                    Log.e(TAG, "cannot connect", e);
                    // The socket is also closed when connect() succeeded but taking its streams in
                    // connected() threw.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                    LemonDataExchange.sHandler.obtainMessage(13, UsbService.STATE_NONE, SOURCE_BLUETOOTH).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Synchronized with disconnect() and the reader thread's teardown check, so mConnectedThread
     * cannot change while another thread is deciding whether to clear it.
     */
    private synchronized void connected(BluetoothSocket socket) throws IOException {
        // The constructor takes the streams, so a failure there throws before mConnectedThread
        // changes.
        mConnectedThread = new BtConnectedThread(socket);
        mConnectedThread.start();
        Log.d(TAG, "connected");
        LemonDataExchange.sHandler.obtainMessage(13, UsbService.STATE_CONNECTED, SOURCE_BLUETOOTH).sendToTarget();
    }

    /**
     * Closes the link if any and posts UsbService.STATE_NONE.
     */
    private synchronized void disconnect() {
        Log.d(TAG, "disconnect");
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // STATE_NONE is posted even when no link existed, so every disconnect request gets an
        // answer.
        LemonDataExchange.sHandler.obtainMessage(13, UsbService.STATE_NONE, SOURCE_BLUETOOTH).sendToTarget();
    }

    /**
     * Sends the string's bytes in the platform default charset. While not connected, the text is
     * only logged and dropped.
     */
    public void writeStrBt(String str) {
        Log.d(TAG, "send : " + str);
        BtConnectedThread thread = mConnectedThread;
        if (thread == null) {
            Log.d(TAG, "not connected");
        } else {
            thread.write(str.getBytes());
        }
    }

    /**
     * Bluetooth connection thread
     */
    private class BtConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private final InputStream mIn;
        private final OutputStream mOut;

        public BtConnectedThread(BluetoothSocket socket) throws IOException {
            mSocket = socket;
            mIn = socket.getInputStream();
            mOut = socket.getOutputStream();
        }

        public void run() {
            Log.i(TAG, "Run BtConnectedThread " + this);
            // Each read delivers up to 32000 bytes as one String. A message may arrive split
            // across reads, so the receiver has to put the pieces back together.
            byte[] buffer = new byte[32000];
            int bytes;
            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    bytes = mIn.read(buffer, 0, buffer.length);
                    // read returns -1 at end of stream; throwing here sends that case through the
                    // same teardown as a socket error.
                    if (bytes < 0) {
                        throw new IOException("end of stream");
                    }
                    Log.d(TAG, "received " + bytes + " bytes");
                    LemonDataExchange.sHandler.obtainMessage(2, SOURCE_BLUETOOTH, 0, new String(buffer, 0, bytes)).sendToTarget();
                } catch (IOException e) {
                    Log.e(TAG, "disconnected " + this, e);
                    // A link cancelled on purpose has already been replaced or cleared.
                    synchronized (BluetoothService.this) {
                        if (mConnectedThread == this) {
                            disconnect();
                        }
                    }
                    // The loop ends for good; a new link needs a new thread from connected().
                    break;
                }
            }
        }

        /* Send data to the remote device */
        public void write(byte[] bytes) {
            try {
                // Runs on whichever thread called writeStrBt, which is the handler's main thread
                // for LDE_WRITE_MESSAGE. It may block on a slow link, and failures are only
                // logged.
                mOut.write(bytes);
            } catch (IOException e) {
                Log.e(TAG, "Exception during write " + this, e);
            }
        }

        public void cancel() {
            try {
                // Closing the socket makes the blocked read in run() throw, which ends the thread.
                // By the time the thread gets the lock, mConnectedThread no longer points to it,
                // so no second disconnect follows.
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The Handler that gets information back from the others . Handling messages from service
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LDE_SAY_HELLO:
                    // Lemon asks for a resync, as over USB
                    if (isConnected()) {
                        // Answers only when a link is up; without one, nothing is posted, unlike
                        // connect().
                        LemonDataExchange.sHandler.obtainMessage(13, UsbService.STATE_CONNECTED, SOURCE_BLUETOOTH).sendToTarget();
                    }
                    break;
                case LDE_WRITE_MESSAGE:
                    //Message to lemon
                    writeStrBt((String) msg.obj);
                    break;
                case LDE_ON_CONNECT:
                    // Returns at once. The outcome reaches LemonDataExchange later as a link state
                    // message.
                    connect();
                    break;
                case LDE_ON_DISCONNECT:
                    disconnect();
                    break;
                case LDE_INCOMING_CALL:
                    // A call rings while no screen of the app is shown: bring up the call screen,
                    // unless CallManager's delayed notification is about to do it.
                    if (!LemonDataExchange.isForeground() && !CallManager.delayCallBackgroundWatcher) {
                        Intent intent = new Intent(BluetoothService.this, CallActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
