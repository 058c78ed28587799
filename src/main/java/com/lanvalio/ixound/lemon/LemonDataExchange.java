/*
 * Keeps the app's single session with the base. It opens the transport named by the lemon_mode
 * preference, sends HELO and waits for the base's HELO. It reassembles and parses incoming JSON
 * and turns each command into preference writes, CallManager calls or EventBus events, while
 * outgoing requests are built as maps and written to the current transport. mSource records the
 * transport in use; data and link changes from any other source are ignored. mConnected becomes
 * true only on the base's HELO and false when the current link drops, which also ends any call in
 * progress. Static fields hold state the screens poll: the started-screen count, a pending setup
 * wizard, the CFE end and the Skype login.
 */
package com.lanvalio.ixound.lemon;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.Log;
import com.lanvalio.ixound.NVXConfig;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.network.NetworkTask;
import com.lanvalio.ixound.usb.UsbService;
import com.lanvalio.ixound.sip.SipAccountDataSource;
import com.lanvalio.ixound.sip.SipAccountListFragment;
import com.lanvalio.provider.IxoundContract;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The link to the lemon base. Messages both ways are flat JSON objects of strings with a "cmd"
 * member. They travel over TCP (NetworkTask), USB (UsbService) or Bluetooth (BluetoothService), as
 * :ixound:/lemon_mode picks. Everything received is handled on the main thread.
 */
public class LemonDataExchange {

    private static final String TAG = "LDE";

    /** TCP port of the base. */
    private static final int NETWORK_PORT = 9002;
    /**
     * Host used when :ixound:/pref/network_host is unset or empty.
     */
    private static final String DEFAULT_HOST = "127.0.0.1";
    /**
     * Values of :ixound:/lemon_mode; any other value, or none, counts as network.
     */
    private static final String MODE_NETWORK = "network";
    private static final String MODE_USB = "usb";
    private static final String MODE_BLUETOOTH = "bluetooth";

    /** Sources, as onIncomingData and sHandler's what 2 give them. */
    private static final int SOURCE_NETWORK = 0;
    private static final int SOURCE_USB = 1;
    private static final int SOURCE_BLUETOOTH = 2;

    /** sHandler codes: data (arg1 source, obj String) and link state (arg1 state). */
    private static final int MSG_DATA = 2;
    private static final int MSG_LINK = 13;

    /**
     * Receives each param from the base, and each SIP state, while a screen is registered. Only
     * one listener is held at a time.
     */
    public interface OnParameterListener {
        void onParameter(String key, String value);
    }

    /**
     * UsbService and BluetoothService post here from their reader threads. Link state messages from
     * BluetoothService carry arg2 2 (its source); UsbService's carry -1.
     */
    public static final Handler sHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DATA) {
                getDefault().onIncomingData((String) msg.obj, msg.arg1);
            } else if (msg.what == MSG_LINK) {
                // Link sources are told apart by arg2 alone: 2 means Bluetooth and anything else
                // means USB. The network transport needs no link-up message, since connect() sets
                // mSource for it and NetworkTask sends HELO itself; its drop arrives through
                // onSocketDidDisconnect.
                int source = msg.arg2 == SOURCE_BLUETOOTH ? SOURCE_BLUETOOTH : SOURCE_USB;
                // Any state other than STATE_CONNECTED counts as down.
                if (msg.arg1 == UsbService.STATE_CONNECTED)
                    getDefault().onLinkUp(source);
                else
                    getDefault().onLinkDown(source);
            }
        }
    };

    /** Home notification type -> text. */
    public static SparseArray<String> notifCache = new SparseArray<String>();

    /**
     * Double-checked lazy singleton; volatile makes the fully built instance visible to other
     * threads.
     */
    private static volatile LemonDataExchange defaultInstance;
    /**
     * Count of started screens. decrement stops at 0, so an unmatched decrement cannot push it
     * negative.
     */
    private static int sStarted = 0;
    /**
     * Set when the base asks for the setup wizard while no one subscribes to ShowSetupWizardEvent.
     * Read through isDisplayWizard and cleared by resetDisplayWizard.
     */
    private static boolean sDisplayWizard;
    /**
     * Set when the base sends the END_CFE dialog; cleared by clearCfeEnd.
     */
    private static boolean sCfeEnd;
    /**
     * Follows the base's last online or offline Skype state. It is false until one arrives,
     * including after the app restarts.
     */
    private static boolean sSkypeLoggedIn;

    /**
     * Non-null means makeCall and the contact card offer cellular calls.
     */
    public ResolveInfo telephoneAppInfo;

    /**
     * Gson type for a flat string-to-string map, the shape of every message in both directions.
     */
    private final Type mMapType = new TypeToken<Map<String, String>>() {}.getType();
    private final Gson mGson = new Gson();
    /**
     * A single thread, so network writes leave in the order send was called.
     */
    private final ExecutorService mNetworkWriter = Executors.newSingleThreadExecutor();
    /**
     * One reassembly buffer per source, indexed by SOURCE_* (0 to 2), so text from two transports
     * never mixes.
     */
    private final StringBuilder[] mBuffers = {new StringBuilder(), new StringBuilder(), new StringBuilder()};
    /** Transport in use, -1 when none. */
    private int mSource = -1;
    /**
     * True from the base's HELO until the current link drops.
     */
    private boolean mConnected;
    /**
     * Set while a network link is being cancelled, so that its disconnect opens the newly
     * configured link.
     */
    private boolean mReconnect;
    private int mApiVersion;
    private boolean mDock;
    /**
     * Set when a connected link drops; it stays true until resetClearActivity.
     */
    private boolean mClearActivity;
    /**
     * Set when a history row is inserted; cleared by recentsRefreshDone.
     */
    private boolean mRefreshRecents;
    /**
     * Local toggle only: it starts false for each instance and the base never changes it.
     */
    private boolean mAdminMode;
    private OnParameterListener mListener;
    /** Key being stored from the base, so that the screens' echo of it is not sent back. */
    private String mIncomingKey;

    public static LemonDataExchange getDefault() {
        if (defaultInstance == null) {
            synchronized (LemonDataExchange.class) {
                if (defaultInstance == null) {
                    defaultInstance = new LemonDataExchange();
                }
            }
        }
        return defaultInstance;
    }

    /* ------------------------------------------------------------------ */
    /*  Started activities                                                 */
    /* ------------------------------------------------------------------ */

    public static void increment() {
        // Each increment must be matched by one decrement, or isForeground stays true.
        sStarted++;
    }

    public static void decrement() {
        if (sStarted > 0)
            sStarted--;
    }

    public static boolean isForeground() {
        // BluetoothService uses this to decide whether to bring up the call screen itself.
        return sStarted > 0;
    }

    /* ------------------------------------------------------------------ */
    /*  Link, handshake, settings                                          */
    /* ------------------------------------------------------------------ */

    public void initPreferences() {
        // Debug file logging follows the check box, which is stored as a string.
        NVXConfig.FILE_LOGGING = prefBoolean(":ixound:/pref/advanced_debug");
        new TelephoneAppIconTask(IxoundApplication.getInstance()).execute();
    }

    /**
     * Called by the main screen on each start: (re)opens the link if it is down.
     */
    public void onStart() {
        // While connected, nothing is reopened. SipProviderTask starts on every call regardless.
        if (!mConnected)
            connect();
        SipProviderTask.start();
    }

    private String mode() {
        // Network is the default when the mode has never been set.
        return IxoundApplication.getPrefs().getString(":ixound:/lemon_mode", MODE_NETWORK);
    }

    private int modeSource() {
        String mode = mode();
        if (MODE_USB.equals(mode))
            return SOURCE_USB;
        if (MODE_BLUETOOTH.equals(mode))
            return SOURCE_BLUETOOTH;
        return SOURCE_NETWORK;
    }

    private void connect() {
        int source = modeSource();
        // Cleared first because USB and Bluetooth only set it in onLinkUp. Until then, data and
        // link-down messages from them are ignored.
        mSource = -1;
        if (source == SOURCE_NETWORK) {
            String host = IxoundApplication.getPrefs().getString(":ixound:/pref/network_host", "");
            NetworkTask task = NetworkTask.getDefault();
            // An empty host falls back to DEFAULT_HOST; the port is always NETWORK_PORT.
            task.setHost(NVXUtils.stringEmpty(host) ? DEFAULT_HOST : host);
            task.setPort(NETWORK_PORT);
            // Set before start, so replies that follow HELO pass dispatch's source check.
            mSource = SOURCE_NETWORK;
            // NetworkTask sends HELO itself once connected.
            task.start();
        } else if (source == SOURCE_USB) {
            // UsbService answers the hello with a link state message when the accessory is open.
            IxoundApplication.getInstance().sayHello();
        } else {
            // The result arrives later as a link state message through sHandler.
            IxoundApplication.getInstance().onBluetoothConnect();
        }
    }

    /**
     * Drops the current link and opens the one the settings now name.
     */
    private void reconnect() {
        if (mSource == SOURCE_NETWORK && NetworkTask.getDefault().running) {
            // onSocketDidDisconnect follows and connects again.
            mReconnect = true;
            NetworkTask.getDefault().cancel();
            return;
        }
        // Only Bluetooth is told to close its socket; a USB link stays open and is merely no
        // longer listened to.
        if (mSource == SOURCE_BLUETOOTH)
            IxoundApplication.getInstance().onBluetoothDisconnect();
        // Called directly because, once connect() resets mSource, a down message from the old
        // transport would no longer match and would be ignored, leaving mConnected set.
        onLinkDown(mSource);
        connect();
    }

    private void onLinkUp(int source) {
        // A link from a transport the settings no longer name is ignored, for example a late
        // Bluetooth connect after switching to USB.
        if (source != modeSource())
            return;
        mSource = source;
        // Cleared so that partial text from before this link cannot prefix the first reply.
        mBuffers[source].setLength(0);
        // mConnected waits for the base's own HELO, handled in onHello.
        Map<String, String> map = command("HELO");
        map.put("info", "vendor lemon iphone app v1.0");
        send(map);
    }

    private void onLinkDown(int source) {
        // Only the transport in use can go down. -1 means none, and the check also guards the
        // mBuffers index.
        if (source != mSource || source < 0)
            return;
        mBuffers[source].setLength(0);
        // Screens are told only when a handshaken link drops, not when one that never got a HELO
        // goes away.
        if (mConnected) {
            mConnected = false;
            mClearActivity = true;
            onLinkLost();
            EventBus.getDefault().post(new NVXEvent.onConnectEvent());
        }
    }

    /**
     * Runs onLinkDown for the network link even when it was cancelled on purpose, then opens the
     * transport now configured.
     */
    public void onSocketDidDisconnect() {
        onLinkDown(SOURCE_NETWORK);
        if (mReconnect) {
            mReconnect = false;
            connect();
        }
    }

    /**
     * Cuts complete objects out of what the source has sent so far, by brace depth, and handles
     * each one.
     */
    public void onIncomingData(String data, int source) {
        // Null data and out-of-range sources are ignored; the range check also keeps the mBuffers
        // index valid.
        if (data == null || source < 0 || source >= mBuffers.length)
            return;
        StringBuilder buffer = mBuffers[source];
        buffer.append(data);
        ArrayList<String> messages = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        boolean inString = false;
        // Example buffer x{"a":"}"}{"b. The x lies outside any object. The brace at 1 opens depth
        // 1, and the quoted } does not count. The } at 9 closes the object, giving {"a":"}"}. The
        // { at 10 leaves depth 1, so {"b is kept for the next read. A } with no open object is
        // ignored, and nested objects come out whole with their outer object.
        for (int i = 0; i < buffer.length(); i++) {
            char c = buffer.charAt(i);
            if (inString) {
                // A backslash skips the next character, so \" does not end the string.
                if (c == '\\')
                    i++;
                else if (c == '"')
                    inString = false;
            } else if (c == '"') {
                // Quotes outside any object are not strings, so a stray quote between messages
                // cannot hide the next brace.
                inString = depth > 0;
            } else if (c == '{') {
                if (depth++ == 0)
                    start = i;
            } else if (c == '}' && depth > 0) {
                if (--depth == 0)
                    messages.add(buffer.substring(start, i + 1));
            }
        }
        // Text outside any object is dropped; an unfinished object stays for the next read.
        buffer.delete(0, depth > 0 ? start : buffer.length());
        // Each object is parsed on its own, so one bad message is logged and skipped without
        // losing the rest.
        for (String json : messages) {
            try {
                Map<String, String> map = mGson.fromJson(json, mMapType);
                // A JSON null literal parses to null and is dropped.
                if (map != null)
                    dispatch(map, source);
            } catch (JsonParseException e) {
                Log.e(TAG, "bad message " + json, e);
            }
        }
    }

    private void dispatch(Map<String, String> map, int source) {
        String cmd = map.get("cmd");
        // Messages without cmd are dropped, as is late data from a transport that is no longer the
        // current one.
        if (cmd == null || source != mSource)
            return;
        Log.d(TAG, "received " + cmd);
        switch (cmd) {
            case "HELO":
                onHello(map);
                break;
            case "param":
                onParam(map.get("key"), map.get("value"));
                break;
            case "ack":
                onAck(map);
                break;
            // calls
            case "call":
                onCallEvent(map);
                break;
            case "audio":
                onAudio(map);
                break;
            case "volume":
                onVolume(map);
                break;
            case "key":
                onKey(map);
                break;
            case "history":
                onHistory(map);
                break;
            // accounts, Skype, provisioning, wizards, notifications, firmware
            case "skype":
                onSkype(map);
                break;
            case "pwd_change":
                onPasswordChange(map);
                break;
            case "contact":
                onContact(map);
                break;
            case "sip":
                onSip(map);
                break;
            case "provisioning":
                onProvisioning(map);
                break;
            case "notif":
                onNotification(map);
                break;
            case "notif_remove":
                onNotificationRemove(map);
                break;
            case "progress":
                onProgress(map);
                break;
            case "dialog":
                onDialog(map);
                break;
            case "wizard":
                onWizard(map);
                break;
            case "register":
                onRegister(map);
                break;
            default:
                Log.w(TAG, "unknown command " + cmd);
        }
    }

    /**
     * Every outgoing message starts as a mutable map holding its cmd; string members are added
     * after.
     */
    private Map<String, String> command(String cmd) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("cmd", cmd);
        return map;
    }

    /**
     * Writes one message to the transport in use.
     */
    private void send(Map<String, String> map) {
        // HashMap keeps no member order, so cmd may appear anywhere in the object. A newline
        // follows each object.
        final String json = mGson.toJson(map, mMapType) + "\n";
        Log.d(TAG, "send " + map.get("cmd"));
        // Before onLinkUp or after a drop, mSource is -1 and the message is dropped, not queued.
        switch (mSource) {
            case SOURCE_NETWORK:
                // Android refuses socket writes on the main thread.
                mNetworkWriter.execute(new Runnable() {
                    @Override
                    public void run() {
                        NetworkTask.getDefault().SendDataToNetwork(json);
                    }
                });
                break;
            case SOURCE_USB:
                IxoundApplication.getInstance().writeUSB(json);
                break;
            case SOURCE_BLUETOOTH:
                IxoundApplication.getInstance().writeBluetooth(json);
                break;
            default:
                Log.w(TAG, "no link, dropped " + map.get("cmd"));
        }
    }

    /**
     * Takes key and value pairs: send("get", "key", "k") sends cmd get with key k. An odd last
     * argument is ignored.
     */
    private void send(String cmd, String... keyValues) {
        Map<String, String> map = command(cmd);
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            map.put(keyValues[i], keyValues[i + 1]);
        send(map);
    }

    private void onHello(Map<String, String> map) {
        // api and dock come with each HELO, so they are refreshed on every reconnect.
        mApiVersion = NVXUtils.safeParseInt(map.get("api"));
        mDock = NVXUtils.booleanValue(map.get("dock"));
        mConnected = true;
        // The base (re)started: no network change is pending any more.
        IxoundApplication.storeInSharedPreference(":ixound:/network", "");
        // It reports its home notifications again.
        notifCache.clear();
        // Posts three events: connection state, home accounts, and closing the connection view,
        // which AdsPagerActivity finishes on.
        EventBus.getDefault().post(new NVXEvent.onConnectEvent());
        EventBus.getDefault().post(new NVXEvent.HomeAccountEvent());
        EventBus.getDefault().post(new NVXEvent.DismissConnectionEvent());
    }

    private void onParam(String key, String value) {
        if (key == null || value == null)
            return;
        // Holds the key only while it is being stored; an echo that arrives after that is sent to
        // the base.
        mIncomingKey = key;
        // A base flag for another setting's row is a boolean; Voice prompts, a setting whose own key
        // ends so, keeps the string its screen stores.
        if ((key.endsWith("_disable") || key.endsWith("_supervised"))
                && !key.equals(":ixound:/sound_voice_disable")) {
            // The audio lab code keeps its controls shown whatever the base says.
            boolean audioLab = IxoundApplication.getPrefs().getBoolean("ixoundTestModeAudio", false)
                    && key.startsWith(":runtime:/alsa/plugins/");
            if (!audioLab)
                IxoundApplication.storeInSharedPreference(key, NVXUtils.booleanValue(value));
        } else {
            // Every other value is stored as the string received.
            IxoundApplication.storeInSharedPreference(key, value);
        }
        mIncomingKey = null;
        // The IP layer state also drives the network status line.
        if (key.equals(":runtime:/netd/layers/ip/state"))
            onNetworkState(value);
        // The listener and the menu refresh run after the store, so they read the new value.
        if (mListener != null)
            mListener.onParameter(key, value);
        EventBus.getDefault().post(new NVXEvent.RefreshMenuEvent());
    }

    private void onNetworkState(String state) {
        String notConnected = IxoundApplication.getInstance().getString(R.string.pref_system_network_not_connected);
        String current = IxoundApplication.getPrefs().getString(":ixound:/network", "");
        // Any state other than RUNNING shows not-connected. RUNNING clears only that text, so a
        // pending message such as the reboot notice from onAck stays.
        if (!"RUNNING".equals(state))
            IxoundApplication.storeInSharedPreference(":ixound:/network", notConnected);
        else if (current.equals(notConnected))
            IxoundApplication.storeInSharedPreference(":ixound:/network", "");
    }

    private void onAck(Map<String, String> map) {
        NVXEvent.ToastCmdAckEvent event = new NVXEvent.ToastCmdAckEvent();
        event.cmd = map.get("ack");
        boolean ok = "ok".equals(map.get("result"));
        // A successful network_set leaves the reboot message in the network status line.
        if ("network_set".equals(event.cmd) && ok)
            networkStatus(R.string.pref_system_network_reboot);
        event.textId = ok ? R.string.pref_system_network_reboot : R.string.pref_system_network_not_connected;
        EventBus.getDefault().post(event);
    }

    /** Reads a check box setting, which its screen stores as a string. */
    private static boolean prefBoolean(String key) {
        return NVXUtils.booleanValue(IxoundApplication.getPrefs().getString(key, ""));
    }

    public void onUpdateSQL() {
        // The provider drops its tables right after this: let the feeds that fill them run again.
        IxoundApplication.getPrefs().edit()
                .remove(":ixound:/sip/provider")
                .remove(":ixound:/smartphone/calllog/timetamp")
                .commit();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isDock() {
        return mDock;
    }

    public int getApiVersion() {
        return mApiVersion;
    }

    public boolean isClearActivity() {
        return mClearActivity;
    }

    /**
     * isClearActivity stays true until a screen calls this.
     */
    public void resetClearActivity() {
        mClearActivity = false;
    }

    public void setParameter(String key, String value) {
        send("set", "key", key, "value", value);
    }

    public void getParameter(String key) {
        send("get", "key", key);
    }

    /**
     * Replaces any earlier listener and asks the base for each key. Values reach the listener as
     * param messages arrive, in whatever order the base sends them.
     */
    public void registerParameterListener(OnParameterListener listener, ArrayList<String> keys) {
        mListener = listener;
        for (String key : keys)
            getParameter(key);
    }

    public void unregisterParameterListener() {
        mListener = null;
    }

    /**
     * A screen has just stored this setting: act on the app's own link settings, send the others.
     */
    public void settingsDidChange(String key) {
        // Null keys, and the echo of a value being stored from the base, are not sent.
        if (key == null || key.equals(mIncomingKey))
            return;
        // Link settings belong to the app: they reopen the link instead of going to the base.
        if (key.equals(":ixound:/pref/network_host") || key.equals(":ixound:/lemon_mode")) {
            reconnect();
            return;
        }
        if (key.equals(":ixound:/pref/advanced_debug")) {
            NVXConfig.FILE_LOGGING = prefBoolean(key);
            return;
        }
        // Sends the value in whatever type it was stored: true, 12 or some text become "true",
        // "12" or the text. A removed key is sent as an empty string.
        Object value = IxoundApplication.getPrefs().getAll().get(key);
        setParameter(key, value == null ? "" : String.valueOf(value));
    }

    public boolean shouldBeDisabled(String key) {
        // Reads the flag that onParam stores under key + "_disable"; it is false until the base
        // sends one.
        return IxoundApplication.getPrefs().getBoolean(key + "_disable", false);
    }

    public boolean shouldBeSupervised(String key) {
        return IxoundApplication.getPrefs().getBoolean(key + "_supervised", false);
    }

    public void networkStatus(int stringResId) {
        IxoundApplication.storeInSharedPreference(":ixound:/network",
                IxoundApplication.getInstance().getString(stringResId));
    }

    public void networkSet(boolean dhcp, ContentValues params) {
        Map<String, String> map = command("network_set");
        // dhcp goes as "true" or "false", and each params value goes as a string.
        map.put("dhcp", String.valueOf(dhcp));
        for (String key : params.keySet())
            map.put(key, params.getAsString(key));
        send(map);
    }

    /**
     * Dial-out: 1 SIP, 2 Skype, 3 SIP because there is no Skype account.
     */
    public void setDefaultDialOut(int dialOut, boolean apply) {
        IxoundApplication.storeInSharedPreference(":ixound:/voip/dial_out", Integer.toString(dialOut));
        // Without apply, the value is only stored locally; settingsDidChange sends it to the base.
        if (apply)
            settingsDidChange(":ixound:/voip/dial_out");
    }

    public void resolveForcedDialOut() {
        // The forced fallback 3 becomes the chosen SIP default 1, and that value is sent.
        if ("3".equals(IxoundApplication.getPrefs().getString(":ixound:/voip/dial_out", "")))
            setDefaultDialOut(1, true);
    }

    public void updateDialPlan() {
        String dialplan = IxoundApplication.getPrefs().getString(":system:/ep/sip/dialplan", "");
        // An empty dial plan leaves the region unchanged. Otherwise the plan, upper-cased, becomes
        // the region, so "fr" becomes "FR".
        if (!NVXUtils.stringEmpty(dialplan))
            NVXPhoneUtils.getDefault().setDefaultRegion(dialplan.toUpperCase());
    }

    /**
     * Admin mode lifts the base's read-only overrides on the network and SIP advanced screens.
     */
    public boolean testToggleAdminMode() {
        // The first call writes both overrides as "true", the next back to "false".
        mAdminMode = !mAdminMode;
        IxoundApplication.storeInSharedPreference(":ixound:/override/network_readonly", String.valueOf(mAdminMode));
        IxoundApplication.storeInSharedPreference(":ixound:/override/sip_advanced_disabled", String.valueOf(mAdminMode));
        return mAdminMode;
    }

    /**
     * The link is gone: whatever the base was doing is over.
     */
    private void onLinkLost() {
        // Idle states have no call to end. Any other state is ended as if the base had said ended.
        if (CallManager.state != CallManager.State.CallIdle && CallManager.state != CallManager.State.CallOutIdle)
            endCalls();
    }

    /* ------------------------------------------------------------------ */
    /*  Calls                                                              */
    /* ------------------------------------------------------------------ */

    public boolean isRefreshRecentsNeeded() {
        return mRefreshRecents;
    }

    public void recentsRefreshDone() {
        mRefreshRecents = false;
    }

    /**
     * Places a call the default way (:ixound:/voip/dial_out: 1 or 3 SIP, 2 Skype) or, with choose,
     * asks which way when there is more than one.
     */
    public void makeCall(String number, String displayName, boolean choose) {
        // Example with SIP and Skype accounts, choose false and dial_out "2": Skype is used when
        // logged in, otherwise the SIP fallback dialog appears. With only Skype, dial_out is
        // ignored; with only SIP, SIP is called.
        boolean sip = hasSip();
        boolean skype = hasSkype();
        if (!sip && !skype) {
            postDialog(NVXEvent.type.DIALOG_NO_ACCOUNT, number, displayName);
            return;
        }
        if (choose) {
            // choose prompts only when there is a choice: with both accounts, or for a phone
            // number when a telephone app exists. Otherwise it falls through to the default.
            boolean phone = NVXPhoneUtils.isPhoneNumber(number);
            boolean cellular = phone && telephoneAppInfo != null;
            if (sip && skype) {
                if (!phone)
                    postDialog(NVXEvent.type.DIALOG_SIP_SKYPE, number, displayName);
                else if (cellular)
                    postDialog(NVXEvent.type.DIALOG_SIP_SKYPEOUT_GSM, number, displayName);
                else
                    postDialog(NVXEvent.type.DIALOG_SIP_SKYPEOUT, number, displayName);
                return;
            }
            // With one account, a phone number still offers cellular when a telephone app was
            // found.
            if (cellular) {
                postDialog(NVXEvent.type.DIALOG_GSM, number, displayName);
                return;
            }
        }
        String dialOut = IxoundApplication.getPrefs().getString(":ixound:/voip/dial_out", "");
        // Skype is taken when it is the only account or dial_out is "2". With SIP present, "1",
        // "3" or an unset value means SIP.
        if (skype && (!sip || "2".equals(dialOut))) {
            if (isSkypeLoggedIn())
                makeSkypeCall(number, displayName);
            else if (sip)
                postDialog(NVXEvent.type.DIALOG_SIP_FALLBACK, number, displayName);
            else
                postDialog(NVXEvent.type.DIALOG_LOGGED_OUT, number, displayName);
        } else {
            makeSipCall(number, displayName);
        }
    }

    private void postDialog(NVXEvent.type type, String username, String displayName) {
        NVXEvent.DialogEvent event = new NVXEvent.DialogEvent();
        event.type = type;
        event.username = username;
        event.displayname = displayName;
        EventBus.getDefault().post(event);
    }

    public void makeSipCall(String username, String displayName) {
        dial("sip", username, displayName);
    }

    public void makeSkypeCall(String username, String displayName) {
        dial("skype", username, displayName);
    }

    private void dial(String voip, String username, String displayName) {
        // Stored before sending, so redial has the number even when the link is down and the
        // message is dropped.
        IxoundApplication.storeInSharedPreference("ixoundLastNumberRedial", username);
        // A null display name goes as an empty string.
        send("dial", "voip", voip, "username", username, "displayname", displayName == null ? "" : displayName);
        // A second call placed from the in-call screens closes them.
        if (CallManager.callActive())
            EventBus.getDefault().post(new NVXEvent.DismissInCallEvent());
    }

    public void makeCellularCall(String number) {
        postDialog(NVXEvent.type.DIALOG_GSM_ACTIVITY, number, null);
    }

    /**
     * A number picked on the in-call screens: forward to it, or call it as a second call.
     */
    public void makeInCallAction(String number) {
        makeInCallAction(number, null, false, false);
    }

    public void makeInCallAction(String username, String displayName, boolean sip, boolean skype) {
        // In forward mode a transfer dialog replaces the call. Otherwise the flags choose the way,
        // and with neither set, makeCall picks the default without a prompt.
        if (CallManager.getDefault().inCallAction == CallManager.InCallForward)
            postDialog(NVXEvent.type.DIALOG_TRANSFER, username, displayName);
        else if (sip)
            makeSipCall(username, displayName);
        else if (skype)
            makeSkypeCall(username, displayName);
        else
            makeCall(username, displayName, false);
    }

    public void makeBlindTransfer(String username) {
        // The in-call screens close at once, without waiting for the base.
        send("transfer", "username", username);
        EventBus.getDefault().post(new NVXEvent.DismissInCallEvent());
    }

    public void callVoicemail() {
        // Voicemail is always a SIP call to the number stored from the base's parameters; with
        // none stored, a dialog appears.
        String voicemail = IxoundApplication.getPrefs().getString(":system:/ep/sip/voicemail", "");
        if (NVXUtils.stringEmpty(voicemail)) {
            postDialog(NVXEvent.type.DIALOG_NO_VOICEMAIL, null, null);
        } else {
            makeSipCall(voicemail, null);
        }
    }

    public void notifyDTMF(String digit) {
        send("dtmf", "digit", digit);
    }

    public void notifyBackDTMF() {
        send("dtmf", "digit", "back");
    }

    /**
     * callId goes as decimal text, as in the other call commands below.
     */
    public void answerCall(int callId) {
        send("answer", "callId", Integer.toString(callId));
    }

    public void releaseCall(int callId) {
        send("release", "callId", Integer.toString(callId));
    }

    public void releaseCallOneOfMany(int callId) {
        send("release_one", "callId", Integer.toString(callId));
    }

    public void holdCall(boolean hold, int callId) {
        send("hold", "callId", Integer.toString(callId), "hold", String.valueOf(hold));
    }

    public void switchToCall(int callId) {
        send("switch", "callId", Integer.toString(callId));
    }

    public void mergeWithCall(int callId) {
        send("merge", "callId", Integer.toString(callId));
    }

    public void forwardToCall(int callId) {
        send("forward", "callId", Integer.toString(callId));
    }

    public void privateCall(int callId) {
        send("private", "callId", Integer.toString(callId));
    }

    public void switchAudio(boolean speaker) {
        send("audio", "speaker", String.valueOf(speaker));
    }

    public void switchAudio(int audioId) {
        send("audio", "audio_id", Integer.toString(audioId));
    }

    public void muteAudio(boolean mute) {
        send("mute", "mute", String.valueOf(mute));
    }

    public void focusAudio(boolean front) {
        send("focus", "front", String.valueOf(front));
    }

    public void deleteAllConversations() {
        send("conversations_delete");
    }

    public void clearMissedCallsIndicator() {
        // Does nothing unless notification type 4 is cached. The cache entry goes first, so a
        // second call sends nothing.
        if (notifCache.get(4) == null)
            return;
        notifCache.remove(4);
        NVXEvent.RemoveHomeNotifEvent event = new NVXEvent.RemoveHomeNotifEvent();
        event.type = 4;
        EventBus.getDefault().post(event);
        send("missed_clear");
    }

    private NVXEvent.CallStatusObject callStatus(Map<String, String> map) {
        NVXEvent.CallStatusObject obj = new NVXEvent.CallStatusObject();
        // callerId defaults to "", but callerName and voip may be null.
        obj.callId = NVXUtils.safeParseInt(map.get("callId"));
        obj.voip = map.get("voip");
        obj.callerId = NVXUtils.string(map.get("callerId"), "");
        obj.callerName = map.get("callerName");
        return obj;
    }

    /** Shows "call ended" for a moment, then closes the call screens. */
    private final Runnable mFinishCall = new Runnable() {
        @Override
        public void run() {
            // Goes back to idle only after the delay, so a ringing or starting event in the
            // meantime can cancel it.
            CallManager.state = CallManager.State.CallIdle;
            EventBus.getDefault().post(new NVXEvent.finishCallEvent());
        }
    };

    private void endCalls() {
        CallManager.state = CallManager.State.CallEnded;
        CallManager.getDefault().onCallEnded();
        // Removing first keeps a single pending finish: two ended events 1 s apart close the
        // screens 1.5 s after the second.
        sHandler.removeCallbacks(mFinishCall);
        sHandler.postDelayed(mFinishCall, 1500);
    }

    private void onCallEvent(Map<String, String> map) {
        CallManager cm = CallManager.getDefault();
        String event = NVXUtils.string(map.get("event"), "");
        int callId = NVXUtils.safeParseInt(map.get("callId"));
        switch (event) {
            case "ringing":
                // A new call cancels a pending finish, so the fresh call screens are not closed.
                sHandler.removeCallbacks(mFinishCall);
                CallManager.state = CallManager.State.CallRinging;
                cm.onCallRinging(callStatus(map), true, false);
                break;
            case "starting":
                sHandler.removeCallbacks(mFinishCall);
                CallManager.state = CallManager.State.CallStarting;
                cm.onCallStarting(callStatus(map), true);
                break;
            case "ack":
                cm.onCallAck(callId, map.get("voip"));
                break;
            case "started":
                CallManager.state = CallManager.State.CallStarted;
                cm.onCallStarted(callId, NVXUtils.safeParseInt(map.get("count")));
                break;
            case "ending":
                CallManager.state = CallManager.State.CallEnding;
                cm.onCallEnding();
                break;
            case "ended":
                // An ended event while already idle is ignored, so no finish is scheduled.
                if (CallManager.state != CallManager.State.CallIdle)
                    endCalls();
                break;
            case "release":
                // The app may already have dropped this call (ignored call waiting, one leg ended).
                if ((cm.incomingCallObject != null && cm.incomingCallObject.callId == callId)
                        || cm.callObjectWithId(callId) != null)
                    cm.onCallRelease(callId);
                break;
            case "adding":
                // Whether this is a forward comes from the local in-call action, not from the
                // message.
                cm.onCallAdding(callStatus(map), cm.inCallAction == CallManager.InCallForward,
                        NVXUtils.safeParseInt(map.get("count")));
                break;
            case "added":
                cm.onCallAdded(callId, map.get("voip"));
                break;
            case "add_incoming":
                cm.onCallAddIncoming(callStatus(map));
                break;
            case "swapped":
                cm.onCallSwapped();
                break;
            case "merged":
                cm.onCallMerged();
                break;
            case "replaced":
                cm.onCallReplaced(callStatus(map));
                break;
            case "active":
                cm.onCallActive(callId);
                break;
            case "hold":
                // remote true means the other party holds or resumes the call.
                if (NVXUtils.booleanValue(map.get("remote")))
                    cm.holdRemoteCall(callId, NVXUtils.booleanValue(map.get("hold")));
                else
                    cm.holdCall(callId, NVXUtils.booleanValue(map.get("hold")));
                break;
            case "mute":
                cm.muteCall(NVXUtils.booleanValue(map.get("mute")));
                break;
            case "focus":
                cm.focusMicArray(NVXUtils.safeParseInt(map.get("mode")));
                break;
            case "too_many":
                postDialog(NVXEvent.type.DIALOG_TOO_MANY_SIMULTANEOUS_SESSIONS, null, null);
                break;
            default:
                Log.w(TAG, "unknown call event " + event);
        }
    }

    private void onAudio(Map<String, String> map) {
        if (NVXUtils.booleanValue(map.get("notify"))) {
            NVXAudioSources.getDefault().notifyAudio(map);
        } else {
            // The first path of a new listing marks the known ones; those not listed again go.
            if (NVXUtils.booleanValue(map.get("first")))
                NVXAudioSources.getDefault().audioUpdated();
            NVXAudioSources.getDefault().updateAudioPath(map);
        }
    }

    private void onVolume(Map<String, String> map) {
        NVXEvent.ShowVolumeEvent event = new NVXEvent.ShowVolumeEvent();
        event.type = NVXUtils.safeParseInt(map.get("type"));
        event.gain = NVXUtils.safeParseInt(map.get("gain"));
        event.gainMin = NVXUtils.safeParseInt(map.get("gain_min"));
        event.gainMax = NVXUtils.safeParseInt(map.get("gain_max"));
        EventBus.getDefault().post(event);
    }

    private void onKey(Map<String, String> map) {
        String key = map.get("key");
        // Any other key is ignored.
        if ("keypad".equals(key))
            EventBus.getDefault().post(new NVXEvent.SelectKeypadFragmentEvent());
        else if ("send".equals(key))
            EventBus.getDefault().post(new NVXEvent.CallWithCurrentNumberEvent());
        else if ("onhook".equals(key))
            EventBus.getDefault().post(new NVXEvent.ResetNumberEvent());
    }

    /**
     * A finished SIP or Skype call: one row in Recents.
     */
    private void onHistory(Map<String, String> map) {
        String direction = map.get("direction");
        ContentValues values = new ContentValues();
        values.put(IxoundContract.Recents.COLUMN_NAME_USERNAME, NVXUtils.string(map.get("callerId"), ""));
        values.put(IxoundContract.Recents.COLUMN_NAME_DISPLAYNAME, map.get("callerName"));
        values.put(IxoundContract.Recents.COLUMN_NAME_VOIP, map.get("voip"));
        // "in" and "missed" map to their directions; any other value, or none, is outgoing.
        values.put(IxoundContract.Recents.COLUMN_NAME_DIRECTION, "in".equals(direction)
                ? IxoundContract.Recents.DIRECTION_INCOMING : "missed".equals(direction)
                ? IxoundContract.Recents.DIRECTION_MISSED : IxoundContract.Recents.DIRECTION_OUTGOING);
        // The timestamp is divided by 1000 with the remainder dropped, so 1500000999 becomes
        // 1500000.
        values.put(IxoundContract.Recents.COLUMN_NAME_TIMESTAMP, Long.parseLong(map.get("timestamp")) / 1000);
        IxoundApplication.getInstance().getContentResolver().insert(IxoundContract.Recents.CONTENT_URI, values);
        // A rematch runs after each insert; the flag and the event let Recents reload.
        new RematchTask().execute();
        mRefreshRecents = true;
        EventBus.getDefault().post(new NVXEvent.RefreshRecentsEvent());
    }

    /* ------------------------------------------------------------------ */
    /*  Accounts, Skype, provisioning, wizards, notifications,             */
    /*  firmware                                                           */
    /* ------------------------------------------------------------------ */

    public static String getSipName() {
        return IxoundApplication.getPrefs().getString(":system:/ep/sip/username", "");
    }

    public static String getSkypeName() {
        return IxoundApplication.getPrefs().getString(":ixound:/skype/name", "");
    }

    public static boolean isSipLoggedIn() {
        // Mirrors the SIP state that onSip stores as a boolean.
        return IxoundApplication.getPrefs().getBoolean(":ixound:/sip/icon_on", false);
    }

    public static boolean isSkypeLoggedIn() {
        return sSkypeLoggedIn;
    }

    public static boolean isSkypeEnabled() {
        // Skype counts as enabled until the base sends a true _disable flag for the account key.
        return !getDefault().shouldBeDisabled(":ixound:/skype/account");
    }

    public static boolean isDisplayWizard() {
        return sDisplayWizard;
    }

    public static void resetDisplayWizard() {
        sDisplayWizard = false;
    }

    public static boolean isCfeEnd() {
        return sCfeEnd;
    }

    public static void clearCfeEnd() {
        sCfeEnd = false;
    }

    public boolean hasSip() {
        // An account exists when a SIP username is stored, whether or not it is signed in.
        return !NVXUtils.stringEmpty(getSipName());
    }

    public boolean hasSkype() {
        return !isSkypeBlank();
    }

    public boolean isSkypeBlank() {
        return NVXUtils.stringEmpty(IxoundApplication.getPrefs().getString(":ixound:/skype/username", ""));
    }

    /**
     * The base is provisioned by a company (:ixound:/provisioning/company_state "pending",
     * "restricted" for the trial, or "active").
     */
    public boolean isProvisioning() {
        return !NVXUtils.stringEmpty(IxoundApplication.getPrefs().getString(":ixound:/provisioning/company_state", ""));
    }

    /**
     * Signs SIP out, keeping the account's values for the sign-in form unless told not to remember.
     */
    public void sipSignOut() {
        SharedPreferences prefs = IxoundApplication.getPrefs();
        // For each cacheSipParams entry: remembering copies the value stored under the entry's key
        // into the key it maps to, and forgetting removes that second key.
        boolean forget = prefs.getBoolean(":ixound:/sip/clear_data", false);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : SipAccountDataSource.cacheSipParams.entrySet()) {
            if (forget)
                editor.remove(entry.getValue());
            else
                editor.putString(entry.getValue(), prefs.getString(entry.getKey(), ""));
        }
        editor.commit();
        // The base is told only after the copies are written.
        send("sip_signout");
    }

    public void skypeSignIn(String username, String password, boolean autoLogin) {
        // Credentials are stored before the request goes out, so they are kept even if the link is
        // down.
        IxoundApplication.storeInSharedPreference(":ixound:/skype/username", username);
        IxoundApplication.storeInSharedPreference(":ixound:/skype/password", password);
        send("skype_signin", "username", username, "password", password, "auto_login", String.valueOf(autoLogin));
    }

    public void skypeSignOut() {
        send("skype_signout");
        // With clear_data set, the stored credentials and the Skype contacts table are removed
        // after the signout is sent.
        if (IxoundApplication.getPrefs().getBoolean(":ixound:/skype/clear_data", false)) {
            IxoundApplication.getPrefs().edit().remove(":ixound:/skype/username")
                    .remove(":ixound:/skype/password").commit();
            IxoundApplication.getInstance().getContentResolver().delete(IxoundContract.Contacts.CONTENT_URI, null, null);
        }
    }

    public void skypeAgreementAccepted() {
        IxoundApplication.storeInSharedPreference(":ixound:/skype/eula_disable", true);
        send("skype_eula");
    }

    /**
     * Unknown and null codes map to the system error text.
     */
    public int decodeSkypeError(String errorCode) {
        if ("timeout".equals(errorCode))
            return R.string.dialog_message_skype_timeout;
        if ("unknown_user".equals(errorCode))
            return R.string.dialog_message_skype_unknown_user;
        if ("incorrect_password".equals(errorCode))
            return R.string.dialog_message_skype_incorrect_password;
        return R.string.dialog_message_skype_system_error;
    }

    public void updateContact(String username, boolean images) {
        send("skype_contact", "username", username, "images", String.valueOf(images));
    }

    /**
     * The company account is still to be created.
     */
    public boolean presentProvisioningWizard() {
        return "pending".equals(IxoundApplication.getPrefs().getString(":ixound:/provisioning/company_state", ""));
    }

    public void provisioningCreateAccount(String email) {
        send("provisioning_create", "email", email);
    }

    public void provisioningNotification() {
        send("provisioning_notification");
    }

    public void dismissedDockWizard(String email) {
        send("dock_wizard", "email", email);
    }

    /**
     * A home notification was tapped: voicemail (1) calls it; the base does the rest (3 reboots).
     */
    public void presentNotified(int notificationType) {
        if (notificationType == 1)
            callVoicemail();
        // The voicemail type also sends notified, after the call request.
        send("notified", "type", Integer.toString(notificationType));
    }

    public void tetherUpdateFirmwareMenu() {
        send("firmware", "action", "tether");
    }

    public void checkFirmwareUpdate() {
        send("firmware", "action", "check");
    }

    public void startFirmwareUpdate() {
        send("firmware", "action", "start");
    }

    public void rebootFirmwareUpdate() {
        send("firmware", "action", "reboot");
    }

    public void factoryReset() {
        send("factory_reset");
    }

    private void onSkype(Map<String, String> map) {
        String state = NVXUtils.string(map.get("state"), "");
        switch (state) {
            case "online":
            case "offline":
                // Only online and offline change the login state. Name and availability keep their
                // stored values when the message lacks them.
                sSkypeLoggedIn = state.equals("online");
                IxoundApplication.storeInSharedPreference(":ixound:/skype/status", state);
                if (map.get("name") != null)
                    IxoundApplication.storeInSharedPreference(":ixound:/skype/name", map.get("name"));
                if (map.get("availability") != null)
                    IxoundApplication.storeInSharedPreference(":ixound:/skype/availability", map.get("availability"));
                EventBus.getDefault().post(new NVXEvent.HomeAccountEvent());
                break;
            case "error":
                // The base's error code travels in the dialog event's username field.
                postDialog(NVXEvent.type.DIALOG_SKYPE_SIGNIN_FAIL, map.get("error"), null);
                break;
            case "system_error":
                postDialog(NVXEvent.type.DIALOG_SKYPE_SIGNIN_FAIL_SYSTEM_ERROR, null, null);
                break;
            case "timeout":
                postDialog(NVXEvent.type.DIALOG_SKYPE_SIGNIN_FAIL_TIMEOUT, null, null);
                break;
            case "signout_error":
                postDialog(NVXEvent.type.DIALOG_SKYPE_SIGNOUT_FAIL_SYSTEM_ERROR, null, null);
                break;
            case "signout_timeout":
                postDialog(NVXEvent.type.DIALOG_SKYPE_SIGNOUT_FAIL_TIMEOUT, null, null);
                break;
            default:
                Log.w(TAG, "unknown skype state " + state);
        }
    }

    private void onPasswordChange(Map<String, String> map) {
        if ("ok".equals(map.get("result")))
            postDialog(NVXEvent.type.DIALOG_PWD_CHANGE_OK, null, null);
        else
            postDialog(NVXEvent.type.DIALOG_PWD_CHANGE_FAIL, map.get("error"), null);
    }

    /**
     * A Skype contact: stored by ContactTask, which asks for the avatar when it has none.
     */
    private void onContact(Map<String, String> map) {
        ContentValues contact = new ContentValues();
        // Members missing from the message are left out of the values rather than stored as null.
        for (String key : new String[] {"username", "displayname", "avatar", "oid"}) {
            if (map.get(key) != null)
                contact.put(key, map.get(key));
        }
        if (map.get("availability") != null)
            contact.put("availability", NVXUtils.safeParseInt(map.get("availability")));
        // availability becomes a number and images a boolean; a missing images flag goes through
        // booleanValue like the rest.
        contact.put("images", NVXUtils.booleanValue(map.get("images")));
        new ContactTask().execute(contact);
    }

    private void onSip(Map<String, String> map) {
        String state = NVXUtils.string(map.get("state"), "");
        // Only "online" lights the SIP icon, but every state string is kept as the status.
        IxoundApplication.storeInSharedPreference(":ixound:/sip/icon_on", state.equals("online"));
        IxoundApplication.storeInSharedPreference(":ixound:/sip/status", state);
        // The listener gets the SIP state under a key that the base never sends as a param.
        if (mListener != null)
            mListener.onParameter(":ixound:/sip/status", state);
        EventBus.getDefault().post(new NVXEvent.HomeAccountEvent());
    }

    private void onProvisioning(Map<String, String> map) {
        String result = map.get("result");
        // No result means account data to store. An error picks the dialog by reason: mac, both,
        // or otherwise an existing account. Any other result does nothing.
        if (result == null) {
            SipAccountDataSource.onProvisioning(map, map.get("path"));
        } else if (result.equals("error")) {
            String reason = map.get("reason");
            postDialog("mac".equals(reason) ? NVXEvent.type.DIALOG_PROVISIONING_ERROR_EXISTING_MAC
                    : "both".equals(reason) ? NVXEvent.type.DIALOG_PROVISIONING_ERROR_EXISTING_BOTH
                    : NVXEvent.type.DIALOG_PROVISIONING_ERROR_EXISTING_ACCOUNT, null, null);
        }
    }

    private void onNotification(Map<String, String> map) {
        NVXEvent.HomeNotifEvent event = new NVXEvent.HomeNotifEvent();
        event.type = NVXUtils.safeParseInt(map.get("type"));
        event.text = NVXUtils.string(map.get("text"), "");
        // Keyed by type, so a repeated type replaces its text and the cache holds one entry per
        // type.
        notifCache.put(event.type, event.text);
        EventBus.getDefault().post(event);
    }

    private void onNotificationRemove(Map<String, String> map) {
        NVXEvent.RemoveHomeNotifEvent event = new NVXEvent.RemoveHomeNotifEvent();
        event.type = NVXUtils.safeParseInt(map.get("type"));
        notifCache.remove(event.type);
        EventBus.getDefault().post(event);
    }

    private void onProgress(Map<String, String> map) {
        String value = map.get("value");
        if ("done".equals(value)) {
            EventBus.getDefault().post(new NVXEvent.ProgressGoneEvent());
        } else {
            NVXEvent.ProgressVisibleEvent event = new NVXEvent.ProgressVisibleEvent();
            // The base counts in percent; the screens' setProgress takes 0 to 10000.
            event.progress = NVXUtils.safeParseInt(value) * 100;
            EventBus.getDefault().post(event);
        }
    }

    private void onDialog(Map<String, String> map) {
        NVXEvent.type type;
        try {
            // The base's name picks the dialog: END_CFE gives DIALOG_END_CFE. A name with no
            // matching type, or a missing name, is logged and ignored.
            type = NVXEvent.type.valueOf("DIALOG_" + map.get("name"));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "unknown dialog " + map.get("name"));
            return;
        }
        if (type == NVXEvent.type.DIALOG_END_CFE)
            sCfeEnd = true;
        postDialog(type, map.get("username"), null);
    }

    /**
     * The base suggests a wizard; the setup one only runs while there is no account and the user
     * has not turned it off.
     */
    private void onWizard(Map<String, String> map) {
        String name = map.get("name");
        EventBus bus = EventBus.getDefault();
        if ("setup".equals(name)) {
            // The setup_wizard preference defaults to true, so the wizard stays on until the user
            // turns it off.
            if (!IxoundApplication.getPrefs().getBoolean(":ixound:/setup_wizard", true) || hasSip() || hasSkype())
                return;
            // With the main screen away, it starts the wizard when it comes back.
            if (bus.hasSubscriberForEvent(NVXEvent.ShowSetupWizardEvent.class))
                bus.post(new NVXEvent.ShowSetupWizardEvent());
            else
                sDisplayWizard = true;
        } else if ("provisioning".equals(name)) {
            bus.post(new NVXEvent.ShowProvisioningWizardEvent());
        }
    }

    /**
     * The base asks for the SIP account to be registered again from the cached credentials.
     */
    private void onRegister(Map<String, String> map) {
        // An empty or missing timer still goes through safeParseInt, and autoRegistrationCondition
        // decides whether the cached account registers again.
        int timer = NVXUtils.safeParseInt(IxoundApplication.getPrefs().getString(
                ":system:/ep/sip/automatic_unregistration_timer", ""));
        if (SipAccountListFragment.autoRegistrationCondition(timer))
            SipAccountListFragment.autoRegister();
    }
}
