/*
 * Process-wide singleton that starts and binds the Bluetooth and USB services at launch and
 * forwards requests to them as Messenger messages. A message is sent only while the matching
 * binding is live; otherwise it is dropped without notice. It also keeps static shared state for
 * the rest of the app: default preferences with write helpers, the app version, an address book
 * refresh flag set by a contacts observer, a charger flag, and a 60-second idle timer that posts
 * TimeOutEvent and raises a timeout flag that callers must clear. AES/CBC helpers put the IV in
 * front of the ciphertext.
 */
package com.lanvalio.ixound;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.lanvalio.ixound.bluetooth.BluetoothService;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;
import com.lanvalio.ixound.usb.UsbService;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class IxoundApplication extends Application {

    private static final String TAG = "IXA";

    public static final int OUTGOING_CALL_INACTIVE = 0;
    public static final int OUTGOING_CALL_IN_PROGRESS = 1;
    public static final int OUTGOING_CALL_DONT_CARE = 2;

    private static IxoundApplication sInstance;
    private static SharedPreferences sPrefs;

    private static String sFullVersion;
    /**
     * Volatile because the contacts observer below is built with a null handler, so onChange can
     * run off the main thread while readers poll from elsewhere.
     */
    private static volatile boolean sABookRefresh = false;
    private static boolean sPowerConnected = false;
    private static boolean sTimeout = false;
    /**
     * With the interval equal to the total, onTick does nothing useful and the timer just fires
     * onFinish once 60 seconds after each start.
     */
    private static CountDownTimer sTimer = new CountDownTimer(60000, 60000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Nothing
        }

        @Override
        public void onFinish() {
            EventBus.getDefault().post(new NVXEvent.TimeOutEvent());
            // The flag stays true until clearTimeout; restarting the timer alone does not reset
            // it.
            sTimeout = true;
        }
    };

    /**
     * Set and cleared only by the connection callbacks; every send checks mBound first, so a call
     * made before binding completes sends nothing.
     */
    Messenger mService = null;
    boolean mBound;
    Messenger mUsbService = null;
    boolean mUsbBound;
    private ContentObserver mContactsObserver;

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected " + className.toString());
            mService = new Messenger(service);
            mBound = true;
            // The main screen may have asked for the link before this binding completed.
            LemonDataExchange.getDefault().onStart();
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected " + className.toString());
            mService = null;
            mBound = false;
        }
    };

    private ServiceConnection mUsbConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected " + className.toString());
            mUsbService = new Messenger(service);
            mUsbBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected " + className.toString());
            mUsbService = null;
            mUsbBound = false;
        }
    };

    public static IxoundApplication getInstance() {
        return sInstance;
    }

    public static SharedPreferences getPrefs() {
        return sPrefs;
    }

    public static String getFullVersion() {
        return sFullVersion;
    }

    public static boolean getABookRefresh() {
        return sABookRefresh;
    }

    public static void setABookRefresh(boolean refresh) {
        sABookRefresh = refresh;
    }

    public static boolean onCharger() {
        return sPowerConnected;
    }

    public static void setOnCharger(boolean connect) {
        sPowerConnected = connect;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before initializeInstance so code run from there, such as LemonDataExchange or
        // the services, can already reach getInstance().
        sInstance = this;
        sInstance.initializeInstance();

        // Only raises the refresh flag; whoever reads getABookRefresh is expected to reload
        // contacts and reset it.
        mContactsObserver = new ContentObserver(null) {

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                setABookRefresh(true);
            }

        };

        Uri uriContacts = ContactsContract.Contacts.CONTENT_URI;
        if (uriContacts != null) {
            Uri uriContactsListen = uriContacts.buildUpon().appendEncodedPath("#").build();
            Log.i(TAG, "Register listening for native contacts changes. "
                    + "[" + uriContactsListen + "]");
            // notifyForDescendants is true, so changes below the registered URI also trigger the
            // observer.
            getContentResolver().registerContentObserver(uriContactsListen, true, mContactsObserver);
        } else {
            Log.i(TAG, "Fail to Register listening for native contacts changes.");
        }
    }

    /**
     * Initializes the instance variables
     */
    protected void initializeInstance() {
        Log.d(TAG, "/Application Starting");
        // Loaded first because every static store helper and any getPrefs caller dereferences
        // sPrefs.
        sPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Get App version and set
        try {
            PackageManager pm = getPackageManager();
            if (pm != null) {
                PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
                // Falls back to "" when the package manager is missing or the package is not
                // found, so getFullVersion returns null only before startup.
                sFullVersion = info.versionName;
            } else {
                sFullVersion = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            sFullVersion = "";
        }

        Log.d(TAG, "Application v" + sFullVersion);

        Configurator.loadResources(getApplicationContext());
        LemonDataExchange.getDefault().initPreferences();
        Intent intent = new Intent(this, BluetoothService.class);
        // Each service is both started and bound: starting keeps it running independently of the
        // binding, and binding supplies the Messenger used by the send methods.
        startService(intent);

        Intent bindIntent = new Intent(this, BluetoothService.class);
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "now start usb");
        Intent intentUsbService = new Intent(this, UsbService.class);
        startService(intentUsbService);
        bindService(new Intent(this, UsbService.class),
                mUsbConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * This is a general way to AES encrypt data
     *
     * @param raw 128/192/256 key
     * @param clear The data to encrypted
     * @return encrypted data
     * @throws Exception
     */
    public static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        // raw must be 16, 24 or 32 bytes, otherwise init throws. PKCS5 padding always adds 1 to 16
        // bytes, and the random 16-byte IV goes in front, where decrypt reads it. For example, 20
        // bytes of clear data become 16 + 32, and 16 bytes also become 16 + 32.
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] data = cipher.doFinal(clear);
        byte[] encrypted = Arrays.copyOf(cipher.getIV(), 16 + data.length);
        System.arraycopy(data, 0, encrypted, 16, data.length);
        return encrypted;
    }

    /**
     * This is the opposite from encrypt
     *
     * @param raw 128/192/256 key
     * @param encrypted encrypted data
     * @return clean data
     * @throws Exception
     */
    public static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        // encrypted must be the 16-byte IV then a multiple of 16 bytes with valid padding, as
        // encrypt returns them, otherwise init or doFinal throws.
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(encrypted, 0, 16));
        return cipher.doFinal(encrypted, 16, encrypted.length - 16);
    }

    /**
     * Stores the value only when it differs from the stored one.
     *
     * @return true if the value was written
     */
    public static boolean storeInSharedPreference(String key, String data) {
        // A missing key yields "DUMMY_VALUE", so any other data is written; a null data value also
        // compares unequal and is written.
        String stored = sPrefs.getString(key, "DUMMY_VALUE");
        boolean changed = false;

        if (stored.equals(data) == false) {
            changed = true;

            SharedPreferences.Editor prefEditor = sPrefs.edit();

            prefEditor.putString(key, data);
            // commit() writes synchronously and its success result is ignored; the return value
            // reports only that a change was attempted.
            prefEditor.commit();
        }
        return changed;
    }

    public static boolean storeInSharedPreference(String key, boolean data) {
        // These overloads skip the comparison and always write and return true.
        SharedPreferences.Editor prefEditor = sPrefs.edit();

        prefEditor.putBoolean(key, data);
        prefEditor.commit();
        return true;
    }

    public static boolean storeInSharedPreference(String key, long data) {
        SharedPreferences.Editor prefEditor = sPrefs.edit();

        prefEditor.putLong(key, data);
        prefEditor.commit();
        return true;
    }

    public static boolean storeInSharePreference(String key, int data) {
        SharedPreferences.Editor prefEditor = sPrefs.edit();

        prefEditor.putInt(key, data);
        prefEditor.commit();
        return true;
    }

    public void onBluetoothConnect() {
        // With no live binding the notification is silently dropped.
        if (mBound) {
            Message msg = Message.obtain(null, BluetoothService.LDE_ON_CONNECT, 0, 0);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void onBluetoothDisconnect() {
        if (mBound) {
            Message msg = Message.obtain(null, BluetoothService.LDE_ON_DISCONNECT, 0, 0);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return always 0
     */
    public int checkBluetooth() {
        return 0;
    }

    public void sayHello() {
        try {
            // USB is preferred when bound and reporting a connection; otherwise Bluetooth is used
            // if bound, and with neither nothing is sent.
            if (mUsbBound && UsbService.getInstance().isConnected()) {
                mUsbService.send(Message.obtain(null, UsbService.LDE_SAY_HELLO, 0, 0));
            } else if (mBound) {
                mService.send(Message.obtain(null, BluetoothService.LDE_SAY_HELLO, 0, 0));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onIncomingCall() {
        if (mBound) {
            Message msg = Message.obtain(null, BluetoothService.LDE_INCOMING_CALL, 0, 0);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void writeBluetooth(String message) {
        Log.i(TAG, "write bluetooth");
        if (mBound) {
            // The text travels as the message's obj; no arguments are set.
            Message msg = Message.obtain(null, BluetoothService.LDE_WRITE_MESSAGE, message);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void writeUSB(String message) {
        Log.i(TAG, "write USB");
        if (mUsbBound) {
            Message msg = Message.obtain(null, UsbService.LDE_WRITE_MESSAGE, message);
            try {
                mUsbService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void resetIdleTimer() {
        // Cancelling before start makes each call restart the full 60-second countdown, so regular
        // calls keep the timeout from firing.
        sTimer.cancel();
        sTimer.start();
    }

    public static boolean isTimeout() {
        return sTimeout;
    }

    /**
     * Must be called after a timeout has been handled, or isTimeout keeps reporting true.
     */
    public static void clearTimeout() {
        sTimeout = false;
    }
}
