/*
 * Keeps the state of up to two call legs (callObject1, callObject2) and one waiting incoming call
 * (incomingCallObject) for an in-call screen, driven by telephony callbacks and by user actions.
 * Each callback updates those slots, recomputes the CallButton flags through enableCallMoreMenu
 * and posts a refreshCallEvent on the EventBus so the UI redraws. User actions go out as
 * LemonDataExchange commands. The local statuses change when the matching callback arrives, except
 * in the callAddIncoming* methods, which update them at once. A one-second CountDownTimer, started
 * in onCallStarted and stopped in releaseCallElements, advances call durations. Most methods read
 * callObject1 without a null check, so initCallObjects or onCallCreateStatus must have filled it
 * first.
 */
package com.lanvalio.ixound.lemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;

import com.lanvalio.ixound.AlarmReceiver;
import com.lanvalio.ixound.CallActivity;
import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.Log;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.NVXEvent.CallStatusObject;
import com.lanvalio.ixound.lemon.NVXEvent.refreshCallEvent;
import com.lanvalio.ixound.lemon.NVXEvent.type;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class CallManager {

	public static final String TAG = "CallManager";


    /**
     * Codes for inCallAction; initCallObjects resets inCallAction to 0, which is InCallNone.
     */
    public static final int InCallNone = 0;
    public static final int InCallForward = 1;
    public static final int InCallContact = 2;
    public static final int InCallAdd = 3;

    /**
     * Values for CallObject.status. Their order matters: incrementCounters tests status >=
     * CallObjectStatusActive, so Active and Hold calls count time while WaitId and Inactive calls
     * do not.
     */
    public static final int CallObjectStatusWaitId = 0;
    public static final int CallObjectStatusInactive = 1;
    public static final int CallObjectStatusActive = 2;
    public static final int CallObjectStatusHold = 3;


	/**
	 * Only the static field state uses these values; callActive treats CallStarting, CallAccepted
	 * and CallStarted as in a call.
	 */
	public static enum State {
        CallIdle,
        CallOutIdle,
        CallRinging,
        CallStarting,
        CallAccepted,
        CallStarted,
        CallEnding,
        CallEnded
    }

    /**
     * Prefixes of the current SIP account name. initCallObjects sets announcedTransferOnly when
     * the account starts with any of them, which keeps forward off during a transfer until
     * onCallActive turns it back on.
     */
    private static final ArrayList<String> ANNOUNCED_TRANSFER_ONLY = new ArrayList<String>();
    static {
        ANNOUNCED_TRANSFER_ONLY.add("avaya_");
    }

	/**
	 * Recomputed by checkParticular from both calls' voip strings; when set, enableCallMoreMenu
	 * turns merge and forward off.
	 */
	public boolean gsmParticular;
	public boolean skypeNoMerge;
	
    /**
     * This class only sets it to true, once any call gets an id above -1 (initCallObjects,
     * onCallAck). While it is false, enableCallMoreMenu forces add and forward off.
     */
    public boolean allowMultiCall = false;

	/**
	 * UI state of one in-call button: selected is its toggled look, enabled whether it can be
	 * pressed.
	 */
	public class CallButton {
		public boolean selected;
		public boolean enabled;
	}
	
	/**
	 * One call leg. A callId of -1 or less means the id is not yet known (status WaitId) until
	 * onCallAck supplies it; duration counts timer ticks, one per second.
	 */
	public class CallObject {
		public String username;
		public String displayname;
		public String voip;
		public int callId;
		public int duration;
		public boolean merged;
		public int status;
	} 
	
	public static String cachedNumber = "";
    public static String previousNumber = "";
	/**
	 * True during the 500 ms delay inside backgroundFullScreenNotification, false once the alarm
	 * is being set.
	 */
	public static boolean delayCallBackgroundWatcher;
	public int inCallAction;
	public boolean front;
	/**
	 * Set when a second call is added for a transfer (onCallAdding, onCallXferInit) and cleared by
	 * initCallObjects; it switches enableCallMoreMenu to its transfer rules.
	 */
	public boolean inForward;
	/**
	 * 3 while a waiting incoming call is shown (onCallAddIncoming), reset to 0 when it is added,
	 * released or a new call starts.
	 */
	public int instanceState;

    /**
     * A second call ringing during a call; it is not part of the two slots until onCallAdded,
     * callAddIncomingAndHold or callAddIncomingAndRelease moves it in.
     */
    public CallObject incomingCallObject;
	public CallObject callObject1;
	public CallObject callObject2;

	public CallButton speaker = new CallButton();
	public CallButton hold = new CallButton();
	public CallButton mute = new CallButton();
	public CallButton merge = new CallButton();
	public CallButton swap = new CallButton();
	public CallButton add = new CallButton();
	public CallButton contacts = new CallButton();
	public CallButton forward = new CallButton();

	public static State state = State.CallIdle;
	/**
	 * True for GSM calls and outgoing calls, so onCallRinging skips the background call watcher
	 * for them.
	 */
	private boolean ignoreNotification;
	private CountDownTimer mCallTimer;

	private boolean announcedTransferOnly;
	/**
	 * Set by the notifyAudio methods so initCallObjects leaves the speaker button as the audio
	 * layer reported it; releaseCallElements clears it when a call ends.
	 */
	private boolean speakerDisableOverride;

	private CallActivity callActivity;
	/**
	 * Read by the UI through isReleasingCall; onCallEnding sets it from waitingIfNeeded and
	 * onCallEnded clears it.
	 */
	private boolean releasingCall;
	private int callEndingTextId;


	// Singleton implementation
	private static volatile CallManager defaultInstance;
	
	/**
	 * Double-checked locking: the volatile field makes the instance fully visible to other
	 * threads, and the second null check inside the lock stops two threads from each creating one.
	 */
	public static CallManager getDefault() {
		if (defaultInstance == null) {
			synchronized (CallManager.class) {
				if (defaultInstance == null) {
					defaultInstance = new CallManager();
				}
			}
		}
		return defaultInstance;
	}

	public CallManager() {
		// Registering is what delivers RematchEvent to onEvent; the greenrobot EventBus finds
		// handlers by the method name onEvent.
		EventBus.getDefault().register(this);
	}

	/**
	 * Applies a resolved display name to the first slot whose username matches, then refreshes the
	 * UI whether or not any slot matched.
	 */
	public void onEvent(NVXEvent.RematchEvent ev) {
		updateRematch(ev);	
		sendRefreshEvent(type.ON_CALL_REPLACED);	
	}		
	
	/**
	 * Starts an incoming call: it resets all slots through initCallObjects, asks the UI to show
	 * the call fragment and starts an async name lookup whose result comes back as a RematchEvent.
	 * A GSM call, by caller id prefix or voip value, never triggers the app-level incoming call
	 * handler. Other calls trigger it only when the app is in the background.
	 */
	public void onCallRinging(CallStatusObject obj, boolean main, boolean lockmenu) {
		Log.d(TAG, "onCallRinging: " + obj.callerId + "withId: " + obj.callId + ", " +obj.voip);
		initCallObjects(obj);
		EventBus.getDefault().post(new NVXEvent.SelectCallFragmentEvent());
		RematchOneTask task = new RematchOneTask();
		task.execute(obj.callerId);
		ignoreNotification = false;
		if (obj.callerId.startsWith("GSM") || NVXUtils.safeEquals(obj.voip, "gsm")) {
			ignoreNotification = true;
		}
		if (!ignoreNotification && !LemonDataExchange.isForeground())
			backgroundCallWatcher();	
		//lockmenu not used
		
	}
	
	/**
	 * Outgoing counterpart of onCallRinging; it always sets ignoreNotification, so no background
	 * watcher runs.
	 */
	public void onCallStarting(CallStatusObject obj, boolean main) {
		Log.d(TAG, "onCallStarting: " + obj.callerId);
		initCallObjects(obj);
		EventBus.getDefault().post(new NVXEvent.SelectCallFragmentEvent());
		ignoreNotification = true;
		RematchOneTask task = new RematchOneTask();
		task.execute(obj.callerId);
	}	
		
	/**
	 * Marks the first call active with the duration the stack reports as count, so the timer
	 * continues from there. enableCallMoreMenu(true, false, true) uses the single-call rules: add,
	 * forward and hold enabled, merge and swap off.
	 */
	public void onCallStarted(int callId, int count) {
		Log.d(TAG, "onCallStarted: " + callId + ", " + count);
			callObject1.duration = count;
			callObject1.status = CallManager.CallObjectStatusActive;
			enableCallMoreMenu(true, false, true);
			sendRefreshEvent(type.ON_CALL_STARTED);
			if (!ignoreNotification && !LemonDataExchange.isForeground())
				ignoreNotification = true;
			startTimer();
	}

    public void onCallEnding() {
        onCallEnding(R.string.call_ending_lowercase, false);
    }

	/**
	 * The UI reads the text id and releasingCall through their getters after ON_CALL_ENDING.
	 * releaseCallElements disables the menu, stops the timer and drops volatile audio sources
	 * before the event goes out.
	 */
	public void onCallEnding(int textResId, boolean waitingIfNeeded) {
		Log.d(TAG, "onCallEnding");
        releasingCall = waitingIfNeeded;
        callEndingTextId = textResId;
		releaseCallElements();
		sendRefreshEvent(type.ON_CALL_ENDING);
	}
	
	public void onCallEnded() {
        releasingCall = false;
        releaseCallElements();
		sendRefreshEvent(type.ON_CALL_ENDED);
	}
	
	public void onCallReset() {
		releaseCallElements();
	}

	/**
	 * Registers a second call being dialed. It does nothing if the id already matches a slot,
	 * including -1 when a slot still waits for its id. numeric=true with setState=false keeps
	 * merge and swap off until onCallAdded confirms the call. Example: obj.callId -1 gives status
	 * WaitId, and onCallAck later fills the id.
	 */
	public void onCallAdding(CallStatusObject obj, boolean chackForward, int count) {
		Log.d(TAG, "onCallAdding: " + obj.callerId + "withId: " + obj.callId + "dur: " + count + ", " + obj.voip);
		CallObject call = callObjectWithId(obj.callId); 
		if (call == null) {
			if (callObject2 == null)
				callObject2 = new CallObject();		
			RematchOneTask task = new RematchOneTask();
			task.execute(obj.callerId);
			callObject2.username = obj.callerId;		
			// An id of -1 or less is not yet known, so the call waits for onCallAck.
			if (obj.callId > -1)
				callObject2.status = CallObjectStatusInactive;
			else
				callObject2.status = CallObjectStatusWaitId;
			if (obj.voip != null)
				callObject2.voip = obj.voip;
			else
				callObject2.voip = "";
			callObject2.callId = obj.callId;
			callObject2.duration = count;
			callObject2.merged = false;
			callObject1.status = CallObjectStatusHold;
			inForward = chackForward;
			enableCallMoreMenu(true, true, false);
			hold.selected = false;
			sendRefreshEvent(type.ON_CALL_ADDING);
		}
	}	
	
	/**
	 * Confirms a second call. If it is the waiting incoming call, that object moves into slot 2.
	 * Otherwise the dialed callObject2 gets the id. In both cases slot 2 becomes active, and the
	 * first call is put on hold except for a linked GSM incoming call.
	 */
	public void onCallAdded(int callId, String voip) {
		Log.d(TAG, "onCallAdded: " + callId);
		instanceState = 0;
		if (incomingCallObject != null && incomingCallObject.callId == callId) {
            if (!NVXUtils.safeEquals(voip, "gsm"))	//gsm instance if linked we don't hold active call
			    callObject1.status = CallObjectStatusHold;
            callObject2 = incomingCallObject;
            incomingCallObject = null;
			callObject2.status = CallManager.CallObjectStatusActive;
			enableCallMoreMenu(true, true, true);
            sendRefreshEvent(type.ON_CALL_ADDED_INCOMING);
		} else {
			if (callObject2 != null) {
				callObject1.status = CallObjectStatusHold;
				callObject2.status = CallManager.CallObjectStatusActive;
				callObject2.callId = callId;
				enableCallMoreMenu(true, true, true);
				sendRefreshEvent(type.ON_CALL_ADDED);
			}
		}
	}

	/**
	 * Gives the reported id to the first slot still in WaitId, trying callObject1 before
	 * callObject2. Example: slot 1 Inactive, slot 2 WaitId, ack with id 7 sets slot 2 to id 7 and
	 * status Inactive.
	 */
	public void onCallAck(int callId, String voip) {
		Log.d(TAG, "onCallAck: " + callId + ", " + voip);
		if (callId > -1)
			allowMultiCall = true;
		CallObject circleCall = null;
		if (callObject1.status == CallObjectStatusWaitId)
			circleCall = callObject1;
		else if (callObject2 != null && callObject2.status == CallObjectStatusWaitId) 
			circleCall = callObject2;
		if (circleCall != null) {
			circleCall.callId = callId;
			circleCall.voip = voip;
			circleCall.status = CallObjectStatusInactive;
		}
	}	
	
	/**
	 * A new call rings while one is in progress. It fills incomingCallObject, reusing the object
	 * if one exists, and raises a full-screen alarm notification when the app is in the
	 * background, except for GSM.
	 */
	public void onCallAddIncoming(CallStatusObject obj) {
		Log.d(TAG, "onCallAddIncoming: " + obj.callerId + ", " + obj.callId + ", " + obj.voip);
		instanceState = 3;		
		if (incomingCallObject == null)
			incomingCallObject = new CallObject();		
		incomingCallObject.username = obj.callerId;
		RematchOneTask task = new RematchOneTask();
		task.execute(obj.callerId);	
		if (obj.callId > -1)
			incomingCallObject.status = CallObjectStatusInactive;
		else
			incomingCallObject.status = CallObjectStatusWaitId;
		if (obj.voip != null)
			incomingCallObject.voip = obj.voip;
		else
			incomingCallObject.voip = "";
		incomingCallObject.callId = obj.callId;
		incomingCallObject.duration = 0;
		incomingCallObject.merged = false;
		sendRefreshEvent(type.ON_CALL_ADD_INCOMING);
		if (!LemonDataExchange.isForeground())
            if (!NVXUtils.safeEquals(obj.voip, "gsm"))  //exeption gsm in incall screen
			    backgroundFullScreenNotification();		
	}	
	
	/**
	 * Answers the waiting call and holds the first one, then updates local statuses at once
	 * instead of waiting for callbacks. The menu is recomputed even when no call was waiting.
	 */
	public void callAddIncomingAndHold() {
		if (incomingCallObject != null) {
			LemonDataExchange.getDefault().answerCall(incomingCallObject.callId);
			LemonDataExchange.getDefault().holdCall(true, callObject1.callId);
			callObject1.status = CallManager.CallObjectStatusHold;
			callObject2 = incomingCallObject;
			callObject2.status = CallObjectStatusActive;
			incomingCallObject = null;
		}
		enableCallMoreMenu(true, true, true);
	}	
	
	/**
	 * Releases the first call before answering the waiting one, which then takes slot 1;
	 * callObject2 is left as it was.
	 */
	public void callAddIncomingAndRelease() {		
		if (incomingCallObject != null) {
			LemonDataExchange.getDefault().releaseCall(callObject1.callId);
			LemonDataExchange.getDefault().answerCall(incomingCallObject.callId);
			callObject1 = incomingCallObject;
			callObject1.status = CallObjectStatusActive;
			incomingCallObject = null;
			getDefault().hold.selected = false;
		}
	}	
	
	public void ignoreIncomingCall() {
		if (incomingCallObject != null) {
			LemonDataExchange.getDefault().releaseCall(incomingCallObject.callId);
			incomingCallObject = null;
		}
	}	
	
	/**
	 * Flips the hold and active statuses of the two calls based on slot 1; callObject2 must be
	 * non-null.
	 */
	public void onCallSwapped() {
		if (callObject1.status == CallManager.CallObjectStatusHold) {
			callObject1.status = CallManager.CallObjectStatusActive;
			callObject2.status = CallManager.CallObjectStatusHold;
		} else {
			callObject1.status = CallManager.CallObjectStatusHold;
			callObject2.status = CallManager.CallObjectStatusActive;
		}
		sendRefreshEvent(type.ON_CALL_SWAPPED);
	}

	/**
	 * Sets the buttons directly rather than through enableCallMoreMenu, so a merged call has swap,
	 * merge, forward, hold and add all off.
	 */
	public void onCallMerged() {
		callObject1.status = CallManager.CallObjectStatusActive;
		callObject1.merged = true;
		callObject2.status = CallManager.CallObjectStatusActive;
		callObject2.merged = true;
		swap.enabled = false;
		merge.enabled = false;
		forward.enabled = false;
		hold.enabled = false;
		add.enabled = false;
		sendRefreshEvent(type.ON_CALL_MERGED);
	}
	
	/**
	 * Builds a slot from a status report for an id not yet tracked. It fills slot 1 if empty,
	 * otherwise slot 2, replacing any object there. The display name is set only when non-empty
	 * and voip is left unset.
	 */
	public void onCallCreateStatus(CallStatusObject obj, int count) {
		CallObject call = callObjectWithId(obj.callId); 
		if (call == null) {
			Log.i(TAG, "onCallCreateStatus " + obj.callerId + " withId " + obj.callId);			
			call = new CallObject();		
			call.username = obj.callerId;
			if (!NVXUtils.stringEmpty(obj.callerName))
				call.displayname = obj.callerName;
			if (obj.callId > -1)
				call.status = CallObjectStatusInactive;
			else
				call.status = CallObjectStatusWaitId;
			call.callId = obj.callId;
			call.duration = count;
			call.merged = false;
			if (callObject1 == null)
				callObject1 = call;
			else 
				callObject2 = call;
			RematchOneTask task = new RematchOneTask();
			task.execute(obj.callerId);
				
		}
	}
		
	/**
	 * Derives merged from the statuses: the calls count as merged when neither is on hold.
	 * Example: Active/Active gives merged and onCallMerged runs; Active/Hold gives two separate
	 * calls with merge and swap enabled.
	 */
	public void onCallUpdateStatus() {
		if (callObject2 != null) {
			boolean merged = !(callObject1.status == CallObjectStatusHold || callObject2.status == CallObjectStatusHold);
			callObject1.merged = merged;
			callObject2.merged = merged;
			if (merged) {
				enableCallMoreMenu(true, false, true);
				onCallMerged();
			} else {
				enableCallMoreMenu(true, true, true);
				sendRefreshEvent(type.ON_CALL_STARTED);
			}
		}
	}
	
	/**
	 * Rewrites the identity of a tracked call in place, keeping its slot, status and duration, and
	 * starts a new name lookup.
	 */
	public void onCallReplaced(CallStatusObject obj) {
		CallObject call = callObjectWithId(obj.callId); 
		if (call != null) {
			Log.i(TAG, "onCallReplaced " + obj.callerId + " withId " + obj.callId);
			call.username = obj.callerId;
			call.displayname = obj.callerName;
			call.voip = obj.voip;
			RematchOneTask task = new RematchOneTask();
			task.execute(obj.callerId);
			sendRefreshEvent(type.ON_CALL_REPLACED);		
		}
	}

	/**
	 * During a transfer on an announced-transfer-only account, enableCallMoreMenu turned forward
	 * off; it comes back on only here, once the call is active.
	 */
	public void onCallActive(int callId) {
		CallObject co = callObjectWithId(callId);
		if (co != null)
			co.status = CallManager.CallObjectStatusActive;
		if (inForward && announcedTransferOnly) {
			forward.enabled = true;
			sendRefreshEvent(type.ON_CALL_ACTIVE);
		}			
	}	
	
	public void onCallAnswered(int callId) {
	}
	
	/**
	 * Returns false and changes nothing when the calls are not merged. Otherwise callId must match
	 * a tracked call and callObject2 must exist: that call becomes active and unmerged, and the
	 * other goes on hold.
	 */
	public boolean onCallPrivate(int callId) {
		boolean privateModeAvaillable = true;
		if (twoUnmergedCalls()) {
			privateModeAvaillable = false;
		} else {
			CallObject co = callObjectWithId(callId);
			co.status = CallManager.CallObjectStatusActive;
			co.merged = false;
			if (co == callObject1) {
				callObject2.status = CallManager.CallObjectStatusHold;
				callObject2.merged = false;
			} else {
				callObject1.status = CallManager.CallObjectStatusHold;
				callObject1.merged = false;
			}
			enableCallMoreMenu(true, true, true);
			sendRefreshEvent(type.ON_CALL_PRIVATE);
		}	
		return privateModeAvaillable;
	}
	
	public void onCallSwitchTo(int callId) {
		sendRefreshEvent(type.ON_CALL_SWAPPED);	//force UI update
	}	
	
	public void onCallXferInit() {
		inForward = true;
	}

	/**
	 * callId must match a tracked call. After the release, the remaining call always ends up in
	 * callObject1, and callObject2 is cleared.
	 */
	public void endCallObject(int callId) {
		CallObject co = callObjectWithId(callId);
		co.merged = false;		
		LemonDataExchange.getDefault().releaseCall(callId);		
		if (co == callObject2) {
			callObject2 = null;
		} else {
			callObject1 = callObject2;
			callObject2 = null;
		}
		cleanMergeLeftOver();
		enableCallMoreMenu(true, false, true);
		sendRefreshEvent(type.ON_RELEASE_SECOND_CALL);		
	}
	
	/**
	 * Checks slot 1 first, so if both calls share a username only slot 1 gets the name.
	 */
	public boolean updateRematch(NVXEvent.RematchEvent ev) {
		boolean match = false;
		if (callObject1 != null && NVXUtils.safeEquals(callObject1.username, ev.username)) {
			callObject1.displayname = ev.rematchname;
			match = true;
		}
		else if (callObject2 != null && NVXUtils.safeEquals(callObject2.username, ev.username)) {
			callObject2.displayname = ev.rematchname;		
			match = true;
		}
		return match;
	}

	/**
	 * With two unmerged calls the hold button stays as it is, because the hold state then belongs
	 * to individual calls, not to the whole screen.
	 */
	public void holdCall(int callId, boolean mode) {
		if (!twoUnmergedCalls()) {
			hold.selected = mode;
		}
		CallObject co = callObjectWithId(callId);
		if (co != null) {
			if (mode)
				co.status = CallManager.CallObjectStatusHold;
			else
				co.status = CallManager.CallObjectStatusActive;
		}
		if (callActivity != null)
			callActivity.holdCall();
	}	
	
	public void holdRemoteCall(int callId, boolean mode) {
		if (!twoUnmergedCalls()) {
			hold.selected = mode;
		}
		CallObject co = callObjectWithId(callId);
		if (co != null) {
			if (mode)
				co.status = CallManager.CallObjectStatusHold;
			else
				co.status = CallManager.CallObjectStatusActive;
		}		
		if (callActivity != null)
			callActivity.holdRemoteCall();
	}
	
	/**
	 * Holds the first call before a second one is added; if hold is already selected, toggling
	 * would resume it, so nothing is sent.
	 */
	public void holdForSecondCall() {
		if (!hold.selected)
			toggleHold();		
	}
	
	
	public void focusMicArray(int mode) {
		// 0 selects the front microphones; values of 2 and above are ignored
		if (mode < 2) {
			// Mode 0 focuses the front microphones and mode 1 the other side.
			front = mode == 0;
			if (callActivity != null)
				callActivity.notifyFocus();
		}
	}

	/**
	 * The speaker button can be pressed only when more than one audio path exists.
	 */
	public void updateAudioPath(String audio) {
		speaker.enabled = NVXAudioSources.isMultiplePath();
		if (callActivity != null)
			callActivity.notifyAudio();
	}	

	/**
	 * Takes the speaker look from the reported audio source and locks it against the reset in
	 * initCallObjects until the call ends.
	 */
	public void notifyAudio(int mode, String audio) {
        		speakerDisableOverride = true;
				speaker.selected = NVXAudioSources.isSpeakerIcon(audio);
		if (callActivity != null)
				callActivity.notifyAudio();
	}	
	
	/**
	 * Mode 0 selects the speaker, mode 1 enables it unselected and locks that state; any other
	 * mode only notifies the activity.
	 */
	public void notifyAudio(int mode) {
		if (mode == 0) {
                speaker.selected = true;
		} else if (mode == 1) {
				speakerDisableOverride = true;
				speaker.enabled = true;
				speaker.selected = false;
		}
		if (callActivity != null)
				callActivity.notifyAudio();
	}
	
	public void muteCall(boolean mode) {
		mute.selected = mode;
		if (callActivity != null)
			callActivity.muteCall();
	}
	
	/**
	 * Handles three cases. If the waiting incoming call is released, it is dropped. If slot 1 is
	 * released while a call waits and there is no slot 2, the waiting call takes slot 1 and state
	 * returns to CallRinging so the UI rings again. Otherwise slot 2 moves up or is cleared. The
	 * merge leftovers, menu and hold button are fixed before the event.
	 */
	public void onCallRelease(int callId) {
		if (incomingCallObject != null && incomingCallObject.callId == callId) {
			incomingCallObject = null;
			instanceState = 0;	
			sendRefreshEvent(type.ON_RELEASE_INCOMING_CALL);
		} else {
			boolean keepCellie = false;
			if (callObject1.callId == callId) {
				if (incomingCallObject != null && callObject2 == null) {
					// the waiting incoming call takes the place of the released one
					keepCellie = true;
					callObject1 = incomingCallObject;
					incomingCallObject = null;
				} else {
					callObject1 = callObject2;
					callObject2 = null;
				}
			} else if (callObject2.callId == callId) {
				callObject2= null; 
			}
			cleanMergeLeftOver();
			enableCallMoreMenu(true, false, true);
			updateHoldButton();
			if (keepCellie) {
				state = State.CallRinging;
				sendRefreshEvent(type.ON_REROLL_INCOMING_CALL);				
			} else {
				sendRefreshEvent(type.ON_RELEASE_SECOND_CALL);
			}
		}
	}
	
	/**
	 * Releases whichever call is active, checking slot 1 first. When slot 1 goes, slot 2 moves up;
	 * the else branch needs callObject2 to be non-null.
	 */
	public void releaseActiveCall() {
			if (callObject1.status == CallManager.CallObjectStatusActive) {
				LemonDataExchange.getDefault().releaseCallOneOfMany(callObject1.callId);
				callObject1 = callObject2;
				callObject2 = null;
			} else {
				LemonDataExchange.getDefault().releaseCallOneOfMany(callObject2.callId);
				callObject2 = null;
			} 
			enableCallMoreMenu(true, false, true);
			updateHoldButton();
			sendRefreshEvent(type.RELEASE_ACTIVE_CALL);
	}	
	
	public void releaseCall() {
		// A merged first call sends -1 rather than a call id.
		if (callObject1.merged)
			LemonDataExchange.getDefault().releaseCall(-1);
		else
			LemonDataExchange.getDefault().releaseCall(callObject1.callId);
	}
	
	/**
	 * Swap two calls. (operation on the hold call)
	 */
	public void swapCall() {
		// Only sends the request to the held call; local statuses change when onCallSwapped runs.
		if (callObject1.status == CallManager.CallObjectStatusHold)
			LemonDataExchange.getDefault().switchToCall(callObject1.callId);
		else if (callObject2 != null)
			LemonDataExchange.getDefault().switchToCall(callObject2.callId);
	}	
	
	public void mergeCall() {
		if (callObject1.status == CallManager.CallObjectStatusHold) 
			LemonDataExchange.getDefault().mergeWithCall(callObject1.callId);
		else if (callObject2 != null)
			LemonDataExchange.getDefault().mergeWithCall(callObject2.callId);
	}
	
	public void forwardCall() {
		if (callObject1.status == CallManager.CallObjectStatusHold) 
			LemonDataExchange.getDefault().forwardToCall(callObject1.callId);
		else if (callObject2 != null)
			LemonDataExchange.getDefault().forwardToCall(callObject2.callId);
	}		
	

	/**
	 * delayCallBackgroundWatcher stays true for the 500 ms before the alarm is set. The note
	 * carries the incoming call's username as read when this is called. RTC_WAKEUP at the current
	 * time makes the alarm due at once and wakes the device. Request code 0 with
	 * FLAG_UPDATE_CURRENT makes repeated notifications replace the extras of the same
	 * PendingIntent.
	 */
	public void	backgroundFullScreenNotification() {
		delayCallBackgroundWatcher = true;
		// The caller is read now because incomingCallObject can be cleared or replaced before the
		// delayed runnable runs.
		final String caller = incomingCallObject.username;
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				CallManager.delayCallBackgroundWatcher = false;
		    	Context context = IxoundApplication.getInstance();

		        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		        alarmIntent.putExtra("title", "IncomingCall");
		        alarmIntent.putExtra("note", caller);
		        PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pending);
			}
		}, 500);
	}
	
	public void backgroundCallWatcher() {
	    IxoundApplication.getInstance().onIncomingCall();
	}
	
	/**
	 * Resets all per-call state for a new first call: slot 2 and the waiting call are dropped,
	 * hold is off, mute is on and unselected, and the speaker defaults to selected but not
	 * pressable unless an audio notification set the override.
	 */
	public void initCallObjects(CallStatusObject obj) {
		if (callObject1 == null)
			callObject1 = new CallObject();		
		callObject1.username = obj.callerId;
		callObject1.displayname = obj.callerName;
		callObject1.callId = obj.callId;
		// Any real call id lets the add and forward buttons work for the rest of the session.
		if (callObject1.callId > -1) {
			callObject1.status = CallObjectStatusInactive;
			allowMultiCall = true;
		} else {
			callObject1.status = CallObjectStatusWaitId;
		}
		callObject1.merged = false;
		if (obj.voip != null)
			callObject1.voip = obj.voip;
		else
			callObject1.voip = "";
		inForward = false;
		callObject2 = null;
        incomingCallObject = null;
		if (! speakerDisableOverride) {	
			speaker.enabled = false; //if multiPath see updateAudioPath
			speaker.selected = true;
		}
		hold.enabled = false;
		hold.selected = false;
		mute.enabled = true;
		mute.selected = false;
		inCallAction = 0;
		instanceState = 0;

		announcedTransferOnly = false;
		// Re-reads the account preference on each pass and stops at the first matching prefix;
		// with an empty preference no prefix other than an empty one matches.
		for (String prefix : ANNOUNCED_TRANSFER_ONLY) {
			String account = IxoundApplication.getPrefs().getString(
					":system:/ep/ixound/cache/sip_current_account", "");
			if (account.startsWith(prefix)) {
				announcedTransferOnly = true;
				break;
			}
		}
		
	}
	
	/**
	 * True when ending one call would still leave another, either waiting or in slot 2.
	 */
	public boolean checkReleaseOneOfMany() {
		return incomingCallObject != null || callObject2 != null;
	}
	
	/**
	 * True only when a second call exists and is not part of a merge.
	 */
	public boolean twoUnmergedCalls() {
		return (callObject2 != null && !callObject2.merged);
	}
	
	public boolean oneMergeCall() {
		return (callObject2 != null && callObject2.merged);
	}
	
	/**
	 * A count of 1 means a merge lost one side; cleanMergeLeftOver uses this to clear the stray
	 * flag.
	 */
	public int numberOfMerged() {
		int count = 0;
		if (callObject1 != null && callObject1.merged)
			count++;
		if (callObject2 != null && callObject2.merged)
			count++;	
		return count;
	}	
	
	/**
	 * Slot 1 is checked first, so if both slots carry the same id, slot 1 is returned; null when
	 * neither matches.
	 */
	public CallObject callObjectWithId(int callID) {
		CallObject co = null; 
		if (callObject1 != null && callObject1.callId == callID)
			co = callObject1;
		else if (callObject2 != null && callObject2.callId == callID)
			co = callObject2;
		return co;
	}	
	
	public static boolean callActive() {
		return (state == State.CallStarting || state == State.CallStarted || state == State.CallAccepted);
	}
	
	/**
	 * For each call, only the first substring match counts: a voip string matching both tests sets
	 * only skypeNoMerge. Flags from the two calls add up, so one matching call is enough.
	 */
	private void checkParticular() {
		skypeNoMerge = false;
		gsmParticular = false;
		if (callObject1.voip != null) {
			if (callObject1.voip.contains("skype"))
				skypeNoMerge = true;
			else if (callObject1.voip.contains("gsm"))
				gsmParticular = true;
		}
		if (callObject2 != null && callObject2.voip != null) {		
			if (callObject2.voip.contains("skype"))
				skypeNoMerge = true;	
			else if (callObject2.voip.contains("gsm"))
				gsmParticular = true;
		}
	}
	
	public boolean isCallMoreEnabled() {
		return merge.enabled || swap.enabled;
	}
	
	public boolean isAddCallRestricted() {
		return !add.enabled;
	}
	
	/**
	 * numeric=true applies the rules while a second call is being set up: add and hold off, and
	 * merge off during a transfer. Otherwise the single-call rules apply: add, forward and hold
	 * follow enabled && setState, while merge and swap are off. Overrides run last. Example:
	 * onCallAdding passes (true, true, false) outside a transfer, so forward is on and merge and
	 * swap are off. A GSM leg then turns forward off too.
	 */
	private void enableCallMoreMenu(boolean enabled, boolean numeric, boolean setState) {
		// contacts follow "enabled" only, the other buttons also need a confirmed state
		boolean confirmEnabled = enabled && setState;
		
		if (numeric) {
			add.enabled = false;
			contacts.enabled = enabled;
			if (inForward) {
				if (announcedTransferOnly) {
					forward.enabled = false;
				} else {
					forward.enabled = true;
				}
				merge.enabled = false;
				swap.enabled = confirmEnabled;
			} else {
				forward.enabled = true;
				merge.enabled = confirmEnabled;
				swap.enabled = confirmEnabled;				
			}
			hold.enabled = false;
			hold.selected = false;
		} else {
			add.enabled = confirmEnabled;
			contacts.enabled = enabled;			
			forward.enabled = confirmEnabled;				
			hold.enabled = confirmEnabled;
			merge.enabled = false;
			swap.enabled = false;				
		}
		// A merged second call cannot be forwarded whatever the mode above chose.
		if (oneMergeCall())
			forward.enabled = false;
		
		if (!allowMultiCall) {
			add.enabled = false;
			forward.enabled = false;

		}
		checkParticular();
		if (skypeNoMerge) {
			merge.enabled = false;
			forward.enabled = false;
		}
		if (gsmParticular) {
			merge.enabled = false;	
			forward.enabled = false;
		}
		
	}	
	
	public void setCallActivity(CallActivity activity) {
		this.callActivity = activity;
	}
		
	/**
	 * Without registered audio sources the speaker is switched on or off directly. Otherwise
	 * NVXAudioSources picks the next port, and a negative port sends nothing and is only logged.
	 */
	public void toggleSpeaker() {
		speaker.selected = !speaker.selected;		
		if (NVXAudioSources.isEmpty()) {
			LemonDataExchange.getDefault().switchAudio(speaker.selected);
		} else {		
			int toPort = NVXAudioSources.getDefault().switchAudio();
			if (toPort < 0)
				Log.v(TAG, "call button active but more than 2 paths");
			else
				LemonDataExchange.getDefault().switchAudio(toPort);
		}
	}

	public void toggleMute() {
		mute.selected = !mute.selected;		
		LemonDataExchange.getDefault().muteAudio(mute.selected);
	}
	
	public void toggleFront() {
		front = !front;
		LemonDataExchange.getDefault().focusAudio(front);
	}

	/**
	 * Always acts on callObject1, so with two calls it holds or resumes only the first.
	 */
	public void toggleHold() {
		hold.selected = !hold.selected;		
		LemonDataExchange.getDefault().holdCall(hold.selected, callObject1.callId);
		Log.d("CM", "hold + " + callObject1.voip);
	}
	
	public void notifyDTMF(String dtmf) {
		LemonDataExchange.getDefault().notifyDTMF(dtmf);
	}

	/**
	 * Called on each timer tick. Statuses at or above Active include Hold, so a held call keeps
	 * counting.
	 */
	public void incrementCounters() {
		if (callObject1.status >= CallObjectStatusActive) {
			callObject1.duration += 1;
		}
		if (callObject2 != null && callObject2.status >= CallObjectStatusActive) {
			callObject2.duration += 1;
		}
	}
	
	/**
	 * Shows the second call's time when the first is on hold, otherwise the first call's.
	 */
	public int getCurrentDuration() {
		int returned = callObject1.duration;
		if (callObject2 != null && callObject1.status == CallObjectStatusHold)
			returned = callObject2.duration;
		return returned;
	}

	/**
	 * Index of the active call.
	 * 
	 * @return 0 for the first call, 1 for the second call when the first is on hold
	 *         and the second is active, -1 when neither is active.
	 */
	public int getCurrentIndex() {
		int index = 0;

		if (callObject2 != null && callObject1.status == CallObjectStatusHold) {
			index = (callObject2.status == CallObjectStatusActive ? 1 : -1);
		}

		return index;
	}

	/**
	 * With two separate calls the single hold button is meaningless and is disabled. Otherwise it
	 * mirrors whether the first call is held.
	 */
	private void updateHoldButton() {
		if (twoUnmergedCalls()) {
			hold.enabled = false;
			hold.selected = false;
		} else {
			hold.enabled = true;
			hold.selected = (callObject1.status == CallObjectStatusHold);
		}
	}

	/**
	 * Used by onCallEnding, onCallEnded and onCallReset; enabled=false leaves only contacts
	 * disabled with everything else off, and the override reset lets the next call start with
	 * default speaker state.
	 */
	private void releaseCallElements() {
		speakerDisableOverride = false;
  		enableCallMoreMenu(false, false, true);
  		stopTimer();
		NVXAudioSources.getDefault().removeVolatileSources();
	}
		
	private void sendRefreshEvent(type event) {
		refreshCallEvent refresh = new refreshCallEvent();
		refresh.type = event;
		EventBus.getDefault().post(refresh);		
	}	
	
	private void startTimer() {
    	if (mCallTimer == null) {
	        // Runs for 1000*60*60*10 = 36,000,000 ms, which is 10 hours, ticking every 1000 ms, so
	        // up to 36,000 counter increments. Only one timer exists at a time: a second start is
	        // ignored until stopTimer clears mCallTimer.
	        mCallTimer = new CountDownTimer(1000*60*60*10, 1000) {
	        // Each tick first advances durations, then tells the UI to redraw the counters.
	        public void onTick(long millisUntilFinished) {
	        	incrementCounters();
	        	sendRefreshEvent(type.COMM_COUNTER);
	        }

	        public void onFinish() {
	        }
	        };
	        mCallTimer.start();
    	}
	}	
	
	private void stopTimer() {
		if (mCallTimer != null) {
			mCallTimer.cancel();
			mCallTimer = null;
		}
	}

	/**
	 * After one side of a merge leaves, a single merged flag would wrongly mark the remaining call
	 * as a conference. The remaining call is moved into slot 1 if needed and unmerged.
	 */
	private void cleanMergeLeftOver() {
		if (numberOfMerged() == 1) {
			if (callObject1 == null) {
				callObject1 = callObject2;
				callObject2 = null;
			}
			callObject1.merged = false;
		}
	}

    public boolean isAnnouncedTransferOnly() {
        return announcedTransferOnly;
    }

    public boolean isReleasingCall() {
        return releasingCall;
    }

    public int getCallEndingTextId() {
        return callEndingTextId;
    }
		

}
