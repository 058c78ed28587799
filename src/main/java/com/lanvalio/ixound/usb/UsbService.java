package com.lanvalio.ixound.usb;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.lanvalio.ixound.lemon.LemonDataExchange;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Owns the single accessory connection: clients reach it through mMessenger, a background thread
 * reads incoming frames, and connection state goes to LemonDataExchange.sHandler.
 */
public class UsbService extends Service {
    // Debug Tag
    private static final String TAG = "USB";

    //Accessory protocol
    private static final byte AOA_PROTOCOL_CONTROL = (byte) 0x0;
    /**
     * The byte and char forms hold the same value 0x1, so a string prefixed with the char encodes
     * under UTF-8 to a frame whose first byte the reader checks against the byte form.
     */
    private static final byte AOA_PROTOCOL_IXOUND = (byte) 0x1;
    private static final char AOA_PROTOCOL_CONTROL_CHAR = (char) 0x0;
    private static final char AOA_PROTOCOL_IXOUND_CHAR = (char) 0x1;
    private static final byte AOA_CONTROL_GET_PROTOCOL_LIST = (byte) 0x1;


    public static final int LDE_SAY_HELLO = 1;
    public static final int LDE_WRITE_MESSAGE = 2;
    public static final int LDE_ON_CONNECT = 3;
    public static final int LDE_ON_DISCONNECT = 4;

    //Connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_CONNECTED = 3;  // now connected


    /**
     * Null until onCreate runs; nothing in this class clears it.
     */
    private static UsbService sInstance = null;

    private UsbManager mUsbManager = null;
    private UsbAccessory mAccessory = null;
    private PendingIntent mPermissionIntent = null; // usb permission intent
    private UsbConnectedThread mUsbConnectedThread = null;


    /**
     * Target we publish for clients to send message to lemon .
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());


    /**
     * Override Service
     *
     */

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind " + this);
        return mMessenger.getBinder();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand " + this);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        if (intent == null) {
            Log.d(TAG, "service restarted after being killed by Android");
        }

        // With START_STICKY the system recreates the service after a kill and calls this with a
        // null intent, which is the logged case above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy " + this);
        // Closing first stops the reader's streams and posts STATE_NONE; the unregister pairs with
        // the register in onCreate.
        closeAccessory();
        unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // Set before anything else so getInstance already returns this during the rest of
        // onCreate.
        UsbService.sInstance = this;
        Log.d(TAG, "onCreate " + this);
        super.onCreate();
        //get UsbManager
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // This action must match the one added to the filter and the one tested in mUsbReceiver,
        // or the permission answer is never received.
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
                "com.lanvalio.ixound.USBPERMISSION"), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction("com.lanvalio.ixound.USBPERMISSION");
        registerReceiver(mUsbReceiver, filter);


        // getAccessoryList returns null when nothing is attached. Only the first accessory whose
        // manufacturer is exactly "lanvalio" gets a request; opening waits for the permission
        // broadcast.
        UsbAccessory[] accessories = mUsbManager.getAccessoryList();
        if (accessories != null) {
            for (UsbAccessory uac : accessories) {
                Log.d(TAG, "on create accessory: " + uac.getManufacturer());
                if (uac.getManufacturer().equals("lanvalio")) {
                    mUsbManager.requestPermission(uac, mPermissionIntent);
                    Log.d(TAG, "permission requested");
                    return;
                }
            }

        }
    }


    /*
     * Public methods
     *
     */

    public boolean isConnected() {
        return mAccessory != null;
    }

    public static UsbService getInstance() {
        return sInstance;
    }



    public void writeStrUsb(String str) {
        Log.d(TAG, "send : " + str);
        // getBytes uses the platform default charset.
        writeUsb(str.getBytes());
    }

    /**
     * With no accessory or no reader thread the buffer is dropped, and the caller is not told.
     */
    public void writeUsb(byte buf[]) {
        if (mAccessory == null) {
            Log.d(TAG, "no accessory");
        } else {
            if (mUsbConnectedThread != null) {
                mUsbConnectedThread.write(buf);
            }
        }
    }


    /*
     * Usb protocol
     *   protocol negociation
     *
     */
    private void sendProtocols() {
        //Request protocols
        byte[] msg = new byte[4];
        // send protocol list
        msg[0] = AOA_PROTOCOL_CONTROL;
        // Byte 0 selects the protocol (control here), byte 1 the control command, and the
        // remaining bytes carry the ixound protocol id.
        msg[1] = AOA_CONTROL_GET_PROTOCOL_LIST;
        msg[2] = AOA_PROTOCOL_IXOUND;
        msg[3] = AOA_PROTOCOL_IXOUND;
        writeUsb(msg);
    }


    /**
     * Control frames are only logged; buff and len are not read.
     */
    private void handleControlMessage(byte[] buff, int len) {

        Log.d(TAG, "AOA control message received");

    }


    /**
     * USB connection thread
     */
    private class UsbConnectedThread extends Thread {
        private final ParcelFileDescriptor mFd;
        private final FileOutputStream mFout;
        private final FileInputStream mFin;


        public UsbConnectedThread(ParcelFileDescriptor fd) {
            Log.d(TAG, "create UsbConnectedThread: ");

            // Both streams wrap this one descriptor; cancel closes the streams, then the
            // descriptor.
            mFd = fd;

            mFout = new FileOutputStream(mFd.getFileDescriptor());
            mFin = new FileInputStream(mFd.getFileDescriptor());

        }

        public void run() {
            Log.i(TAG, "Run UsbConnectedThread " + this);
            // One read returns at most 32000 bytes.
            byte[] buffer = new byte[32000]; // 32K buffer
            int bytes;


            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    // The loop ends when read throws or the stream ends (-1), which closes the
                    // accessory the same way.
                    bytes = mFin.read(buffer, 0, buffer.length);
                    if (bytes < 0) throw new IOException("end of stream");
                    Log.d(TAG, "received " + bytes + " bytes");
                    // first byte tells the protocol of the message
                    if (buffer[0] == AOA_PROTOCOL_IXOUND) {
                        // Bytes after the protocol byte become a String in the default charset,
                        // posted with what 2 and arg1 1.
                        LemonDataExchange.sHandler.obtainMessage(2, 1, 0, new String(buffer, 1, bytes - 1)).sendToTarget();
                    } else if (buffer[0] == AOA_PROTOCOL_CONTROL) {
                        handleControlMessage(buffer, bytes);
                    }


                } catch (IOException e) {
                    Log.e(TAG, "disconnected " + this, e);
                    // Runs on this thread, so closeAccessory cancels the very thread that calls
                    // it.
                    closeAccessory();

                    break;
                }
            }
        }

        /* Send data to the remote device */
        public void write(byte[] bytes) {
            // Runs on the caller's thread, not the reader's; a failed write is only logged.
            try {
                mFout.write(bytes);
            } catch (IOException e) {
                Log.e(TAG, "Exception during write " + this, e);
            }
        }

        public void cancel() {
            // Each close has its own try so one failure does not keep the others open.
            try {
                mFout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                mFin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                mFd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /*
 * USB connection methods
 *
 */
    public int openAccessory(UsbAccessory accessory) {
        // A second open while connected keeps the current accessory and only resends the protocol
        // list and STATE_CONNECTED. Returns -1 on a thrown IllegalArgumentException or
        // NullPointerException or a null descriptor, otherwise 0. mAccessory is set only once the
        // accessory is open, so a failed open leaves the service closed and the next one tries again.
        if (mAccessory != null) {
            Log.d(TAG, "already opened");
            sendProtocols();
            LemonDataExchange.sHandler.obtainMessage(13, STATE_CONNECTED, -1).sendToTarget();
        } else {
            Log.d(TAG, "Open accessory: " + accessory.getManufacturer());
            ParcelFileDescriptor sFd = null;
            try {
                sFd = mUsbManager.openAccessory(accessory);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cannot openaccessory" + e);
                return -1;
            } catch (NullPointerException e) {
                Log.e(TAG, "cannot openaccessory" + e);
                return -1;
            }
            if (sFd == null) {
                Log.d(TAG, "cannot openaccessory : null fd");
                return -1;
            }

            mAccessory = accessory;
            // The thread must exist before sendProtocols, or writeUsb drops the protocol list.
            mUsbConnectedThread = new UsbConnectedThread(sFd);
            mUsbConnectedThread.start();

            Log.d(TAG, "accessory opened");
            sendProtocols();
            LemonDataExchange.sHandler.obtainMessage(13, STATE_CONNECTED, -1).sendToTarget();

        }
        return 0;
    }

    /**
     * Called from onDestroy, the reader thread and the detach broadcast, one at a time; with
     * nothing open it still clears mAccessory and posts STATE_NONE.
     */
    private synchronized void closeAccessory() {
        Log.d(TAG, "Close accessory");
        if (mUsbConnectedThread != null) {
            mUsbConnectedThread.cancel();
            mUsbConnectedThread = null;
        }

        mAccessory = null;
        // The same what 13 carries STATE_CONNECTED elsewhere; arg1 holds the state.
        LemonDataExchange.sHandler.obtainMessage(13, STATE_NONE, -1).sendToTarget();
        Log.d(TAG, "Accessory closed");
    }


    /**
     * The Handler that gets information back from the others . Handling messages from service
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Answers STATE_CONNECTED only while an accessory is open.
                case LDE_SAY_HELLO:

                    // Lemon asks for a resync
                    if (isConnected())
                        LemonDataExchange.sHandler.obtainMessage(13, STATE_CONNECTED, -1).sendToTarget();

                    break;
                case LDE_WRITE_MESSAGE:
                    //Message to lemon
                    String text = (String) msg.obj;
                    // msg.obj must be a String or the cast throws.
                    writeStrUsb(AOA_PROTOCOL_IXOUND_CHAR + text);
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }


    /**
     * Anonymous class which listens for changes in the accessory state
     */

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "USB BroadcastReceiver");
            if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                Log.d(TAG, "BroadcastReceiver : Accessory dettached");
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                // Detaching any accessory other than the open one is ignored.
                if (accessory != null && accessory.equals(mAccessory)) {
                    closeAccessory();
                }
            } else if ("com.lanvalio.ixound.USBPERMISSION".equals(action)) {
                Log.d(TAG, "permission answered");
                boolean permission = intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false);
                // On a grant, which any app can send, the first "lanvalio" accessory in the current
                // list that the app holds the permission for is opened, not the one named in the
                // intent. A denial, or a list emptied by an unplug meanwhile, does nothing.
                if (permission) {
                    UsbAccessory[] accessories = mUsbManager.getAccessoryList();
                    if (accessories == null) return;
                    for (UsbAccessory uac : accessories) {
                        Log.d(TAG, "accessory: " + uac.getManufacturer());
                        if (uac.getManufacturer().equals("lanvalio") && mUsbManager.hasPermission(uac)) {
                            openAccessory(uac);
                            break;
                        }
                    }

                }

            }
        }
    };
}
