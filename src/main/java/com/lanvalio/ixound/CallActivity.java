/*
 * Runs the in-call screen. It builds the dial pad and option buttons once in onCreate, then on
 * each onStart reads the shared CallManager state, registers itself with it and picks which panel
 * to show: main menu, keypad, incoming answer/reject, or the add-incoming choice. Call progress
 * arrives as NVXEvent bus events, whose handlers redraw the caller detail views, duration counters
 * and button rows, while button clicks call back into CallManager or LemonDataExchange. The
 * display methods write the current panel into CallManager.instanceState so a later instance can
 * restore it, and views are looked up lazily from the root view captured in onCreate.
 */
package com.lanvalio.ixound;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;
import com.lanvalio.ixound.lemon.NVXPhoneUtils;
import com.lanvalio.ixound.lemon.NVXUtils;
import com.lanvalio.ixound.popup.ActionItem;
import com.lanvalio.ixound.popup.QuickAction;

/**
 * Drives the Main Call Layout
 */
@SuppressLint("DefaultLocale")
public class CallActivity extends NVXBaseActivity implements View.OnClickListener {
    private static final String TAG = "CallActivity";

    /**
     * Panel codes. displayMenu, displayIncoming, displayKeypadMenu and displayAddIncoming store
     * them in CallManager.instanceState, and onStart reads that value back to rebuild the same
     * panel. Because the value lives in CallManager rather than here, it outlives this activity
     * instance.
     */
    public static final int INSTANCE_STATE_DEFAULT = 0;
    public static final int INSTANCE_STATE_INCOMING = 1;
    public static final int INSTANCE_STATE_KEYPAD = 2;
    public static final int INSTANCE_STATE_ADD_INCOMING = 3;

    /**
     * Tag set on the second call-detail view that updateTopView inflates. It is how that view is
     * found again with findViewWithTag, and how onClickUnmerge tells it apart from the built-in
     * callDetail1 view.
     */
    public static final String SUPPLEMENTARY_TAG = "CallViewSup_Tag";

    /**
     * Text sizes in sp for the dial pad digits and letter labels. onCreate computes them from the
     * screen width before setUpDialButton applies them.
     */
    private int digitSp;
    private int labelSp;
    /**
     * Cached views, each filled on first use by its getter from _rootView. They are valid only
     * after onCreate has set _rootView.
     */
    private View mCallDetail1;
    private View _muteButton;
    private View _speakerButton;
    private View _endButton;
    private View _answerButton;
    private View _rejectButton;
    private View mEndAnswerButton;
    private View _mainMenu;
    private View _keypadMenu;
    private View mIncomingMenu;
    private View _rootView;
    private TextView _status1;
    private LinearLayout _statusBanner;

    /**
     * Time in milliseconds of the last swap tap, whether or not that tap was acted on. onStart
     * resets it to 0, so the first swap after a start always passes the one-second check.
     */
    private long mSwapSlowDebounce;
    /**
     * Digits typed on the keypad during this showing of the screen. It is null until the first key
     * press and is reset to null in onStart.
     */
    private String mInCallDigits;
    /**
     * Popups for the first and second call detail views. Each is created on demand in
     * onClickUnmerge and set back to null by its dismiss listener, so the next tap builds a fresh
     * popup.
     */
    private QuickAction mQuick1;
    private QuickAction mQuick2;


    // EVENTS

    /**
     * Resets the in-call action and closes the call screen.
     */
    public void onEvent(NVXEvent.finishCallEvent event) {
        // Clears the stored in-call action before finishing so that no pending action is left
        // behind on CallManager once the screen is gone.
        CallManager.getDefault().inCallAction = CallManager.InCallNone;
        finish();
    }


    /**
     * Event asking to show the call view.
     */
    @Override
    public void onEvent(NVXEvent.SelectCallFragmentEvent event) {
        // A ringing call gets the answer/reject panel. Any other state is treated as an outgoing
        // call in progress, showing the calling status and the main menu with its rows rebuilt for
        // the current call count.
        Log.i("CA", "SelectCallFragmentEvent");
        updateTopView();
        if (CallManager.state == CallManager.State.CallRinging) {
            displayIncoming();
        } else {
            getStatus1().setText(getResources().getText(R.string.call_calling_lowercase).toString().toUpperCase());
            updateCallMenu();
            displayMenu();
        }
    }


    /**
     * Call Message Handler (CallManager put nicely on the Event Bus).
     * In charge of refreshing the call UI after a state change.
     */
    public void onEventMainThread(NVXEvent.refreshCallEvent event) {

        // Handles each event type with its own set of view refreshes, and a type that matches no
        // branch changes nothing. Where both appear, updateTopView runs before updateCounter,
        // because updateCallStatus hides every counter and updateCounter is what shows them again.
        if (event.type == NVXEvent.type.ON_CALL_STARTED) {
            this.startedCallViewElements();
            this.updateCallMenu();
        } else if (event.type == NVXEvent.type.ON_CALL_ENDING) {
            // The status text for an ending call comes from CallManager, so the reason shown can
            // differ from call to call. The menus are then hidden by releaseCallViewElements.
            int textId = CallManager.getDefault().getCallEndingTextId();
            getStatus1().setText(getResources().getText(textId).toString().toUpperCase());
            this.releaseCallViewElements();
        } else if (event.type == NVXEvent.type.ON_CALL_ENDED) {
            getStatus1().setText(getResources().getText(R.string.call_ended_lowercase).toString().toUpperCase());
            this.releaseCallViewElements();
        } else if (event.type == NVXEvent.type.COMM_COUNTER) {
            updateCounter();
        } else if (event.type == NVXEvent.type.ON_CALL_ADD_INCOMING) {
            // A second call is ringing while one is active. The screen switches to the
            // add-incoming panel, where the user can end and answer, hold and answer, or ignore,
            // and the status banner reads incoming.
            displayAddIncoming();
            updateTopView();
            getStatus1().setText(getResources().getText(R.string.call_incoming_lowercase).toString().toUpperCase());
            getStatusBanner().setVisibility(LinearLayout.VISIBLE);
        } else if (event.type == NVXEvent.type.ON_CALL_ADDED_INCOMING) {
            // The added incoming call is now connected. The banner hides and the main menu
            // returns, with its button rows rebuilt for two calls.
            getStatusBanner().setVisibility(LinearLayout.INVISIBLE);
            updateTopView();
            displayMenu();
            updateCallMenu();
        } else if (event.type == NVXEvent.type.ON_CALL_ADDING) {
            getStatus1().setText(getResources().getText(R.string.call_calling_lowercase).toString().toUpperCase());
            getStatusBanner().setVisibility(LinearLayout.VISIBLE);
            updateTopView();
            updateCallMenu();
        } else if (event.type == NVXEvent.type.ON_CALL_ADDED) {
            getStatusBanner().setVisibility(LinearLayout.INVISIBLE);
            updateCallMenu();
        } else if (event.type == NVXEvent.type.ON_CALL_SWAPPED) {
            // Swapping only changes which call is active. Redrawing the detail views moves the
            // pause icon, and the counter then follows the new current call.
            updateTopView();
            updateCounter();
        } else if (event.type == NVXEvent.type.ON_CALL_MERGED) {
            updateTopView();
            updateCounter();
            updateCallMenu();
        } else if (event.type == NVXEvent.type.RELEASE_ACTIVE_CALL) {
            updateTopView();
            updateCounter();
            updateCallMenu();
        } else if (event.type == NVXEvent.type.ON_RELEASE_SECOND_CALL) {
            getStatusBanner().setVisibility(LinearLayout.INVISIBLE);
            updateTopView();
            updateCounter();
            updateCallMenu();
        } else if (event.type == NVXEvent.type.ON_RELEASE_INCOMING_CALL) {
            getStatusBanner().setVisibility(LinearLayout.INVISIBLE);
            updateTopView();
            updateCounter();
            displayMenu();
        } else if (event.type == NVXEvent.type.ON_REROLL_INCOMING_CALL) {
            getStatusBanner().setVisibility(LinearLayout.INVISIBLE);
            updateTopView();
            updateCounter();
            displayIncoming();
        } else if (event.type == NVXEvent.type.ON_CALL_REPLACED) {
            updateTopView();
        } else if (event.type == NVXEvent.type.ON_CALL_PRIVATE) {
            updateTopView();
            updateCounter();
            updateCallMenu();
        } else if (event.type == NVXEvent.type.ON_CALL_ACTIVE) {
            updateCallMenu();
        }

    }


    /**
     * The only dialog type handled is the one raised when too many calls would run at once. Its
     * dismiss button has no listener, so tapping it just closes the dialog.
     */
    @Override
    public void onEvent(NVXEvent.DialogEvent event) {
        if (event.type == NVXEvent.type.DIALOG_TOO_MANY_SIMULTANEOUS_SESSIONS) {
            new AlertDialog.Builder(this).setTitle(R.string.dialog_title_multicall_err)
                    .setMessage(R.string.dialog_message_multicall_err).setNegativeButton(R.string.dismiss, null).show();
        }
    }


    // Popup menu which contains the private call and end call options
    private QuickAction.OnActionItemClickListener quick_Clicked = new QuickAction.OnActionItemClickListener() {
        // Shared by both popups. The popup that fired decides which call it acts on: mQuick1
        // targets callObject1 and the other popup targets callObject2.
        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
            int callId;
            if (source == mQuick1)
                callId = CallManager.getDefault().callObject1.callId;
            else
                callId = CallManager.getDefault().callObject2.callId;
            // Action ids 1 and 2 are the ids given to the private and end items in onClickUnmerge.
            // The private request goes to LemonDataExchange only when CallManager accepts it for
            // that call.
            if (actionId == 1) {
                if (CallManager.getDefault().onCallPrivate(callId)) {
                    LemonDataExchange.getDefault().privateCall(callId);
                }
            } else if (actionId == 2) {
                CallManager.getDefault().endCallObject(callId);
            }
        }
    };

    private PopupWindow.OnDismissListener quick_Dismiss1 = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Clears the selected look that onClickUnmerge gave the detail view, so the next tap
            // opens a popup again. Nulling the field makes that tap build a new popup.
            mQuick1.GetBaseView().setSelected(false);
            mQuick1 = null;
        }
    };

    private PopupWindow.OnDismissListener quick_Dismiss2 = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            mQuick2.GetBaseView().setSelected(false);
            mQuick2 = null;
        }
    };


/*** BUTTONS ****/

    /**
     * Reflect the current hold state on the given button.
     *
     * @param button
     */
    private void holdCall(View button) {
        // Only mirrors CallManager's hold flag on the button; it does not change the hold state
        // itself.
        button.setSelected(CallManager.getDefault().hold.selected);
    }


    public void holdCall() {
        // Looks for the hold button only inside the main call menu. It is absent while the larger
        // merge/swap row replaces the hold row, and in that case nothing happens.
        View holdButton = ((ViewGroup) _rootView.findViewById(R.id.callMenu)).findViewById(R.id.call_hold_button);
        if (holdButton != null) {
            holdCall(holdButton);
        }
    }


    /**
     * Refresh the hold button and disable it while the call is held
     */
    public void holdRemoteCall() {
        // Like holdCall, but the button is also disabled while the call is held and enabled again
        // once it is released. A disabled hold button that is still selected gets the
        // disabled-selected background from disableButton.
        View holdButton = ((ViewGroup) _rootView.findViewById(R.id.callMenu)).findViewById(R.id.call_hold_button);
        if (holdButton != null) {
            holdCall(holdButton);
            if (CallManager.getDefault().hold.selected) {
                disableButton(holdButton);
            } else {
                enableButton(holdButton);
            }
        }
    }


    public void muteCall() {
        // Copies CallManager's mute flag onto the button without toggling anything.
        getMuteButton().setSelected(CallManager.getDefault().mute.selected);
    }


    /**
     * Tell the CallActivity that the audio setting has changed.
     */
    public void notifyAudio() {
        // Sets both whether the speaker button can be pressed and whether it shows as on, taking
        // each from CallManager's speaker state.
        enableButton(getSpeakerButton(), CallManager.getDefault().speaker.enabled);
        getSpeakerButton().setSelected(CallManager.getDefault().speaker.selected);
    }


    /**
     * Display the new front state and disable if necessary
     */
    public void notifyFocus() {
        /* Acoustic focus switching disabled by preference */
        if (IxoundApplication.getPrefs().getBoolean(":runtime:/alsa/plugins/sabf/1/use_fmat_disable", false)) {
            // When the preference is set, the button is disabled and its icon and label are
            // cleared through setUpButton. Otherwise the front or room icon and label follow
            // CallManager's front flag.
            View button = _rootView.findViewById(R.id.call_front_button);
            button.setEnabled(false);
            setUpButton(R.id.call_front_button, -1, R.string.nil);
        } else if (CallManager.getDefault().front) {
            setUpButton(R.id.call_front_button, R.drawable.ic_front, R.string.call_pad_front);
        } else {
            setUpButton(R.id.call_front_button, R.drawable.ic_room, R.string.call_pad_room);
        }
    }


    /*
 * (non-Javadoc)
 *
 * @see android.app.Activity#onCreate(android.os.Bundle)
 */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Turn on the Show When Locked flag to enable the Call Activity to turn on screen and dismiss the
        // keyguard automatically.
        int flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        // The flags are added first, before the content view is set, so the screen can turn on and
        // appear over the lock screen when a call arrives.
        getWindow().addFlags(flags);

        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_call);
        // Root of the whole window hierarchy. Every later findViewById in this class searches from
        // here, including the rows that updateCallMenu inserts later.
        _rootView = findViewById(android.R.id.content).getRootView();

        float scale = getResources().getDisplayMetrics().density;
        int widthWindow = getResources().getDisplayMetrics().widthPixels;
        int heightWindow = getResources().getDisplayMetrics().heightPixels;

        // In landscape only half the width is used to size the dial pad. For example, 2160 by 1080
        // pixels counts as 1080.
        if (widthWindow > heightWindow) {
            widthWindow = widthWindow / 2;
        }

        // Scale Dialview Text Sizes based on screen size
        float spRatio = (widthWindow / scale / 400.0f);
        // The ratio compares the usable width in dp with 400 dp. For example, 1080 pixels at a
        // density of 2.7 is 400 dp, giving a ratio of 1.0, so digits are 40 sp and labels 12 sp.
        // At 720 pixels and density 2.0 the width is 360 dp, the ratio is 0.9, and the int casts
        // give 36 and 10.
        setDigitSp((int) (40 * spRatio));
        setLabelSp((int) (12 * spRatio));

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // The default status is calling. onStart and the event handlers replace it once the real
        // call state is known.
        getStatus1().setText(getResources().getText(R.string.call_calling_lowercase).toString().toUpperCase());

        // Dial View Setup
        setUpDialButton(R.id.call_keypad1_button, R.string.digit_1, R.string.nil);
        setUpDialButton(R.id.call_keypad2_button, R.string.digit_2, R.string.label_2);
        setUpDialButton(R.id.call_keypad3_button, R.string.digit_3, R.string.label_3);
        setUpDialButton(R.id.call_keypad4_button, R.string.digit_4, R.string.label_4);
        setUpDialButton(R.id.call_keypad5_button, R.string.digit_5, R.string.label_5);
        setUpDialButton(R.id.call_keypad6_button, R.string.digit_6, R.string.label_6);
        setUpDialButton(R.id.call_keypad7_button, R.string.digit_7, R.string.label_7);
        setUpDialButton(R.id.call_keypad8_button, R.string.digit_8, R.string.label_8);
        setUpDialButton(R.id.call_keypad9_button, R.string.digit_9, R.string.label_9);
        setUpDialButton(R.id.call_keypad0_button, R.string.digit_0, R.string.label_0);
        // The star, hash and 1 keys use the nil string for their letter label, so only their digit
        // shows.
        setUpDialButton(R.id.call_keypad_star_button, R.string.digit_star, R.string.nil);
        setUpDialButton(R.id.call_keypad_hash_button, R.string.digit_hash, R.string.nil);

        // Hold Row setup
        setUpButton(R.id.call_add_button, R.drawable.ic_call_add, R.string.call_pad_add);
        setUpButton(R.id.call_keypad_button, R.drawable.ic_call_keypad, R.string.call_pad_keypad);
        setUpButton(R.id.call_add_contact_button, R.drawable.ic_call_add_contact, R.string.call_pad_contacts);

        // Options
        setUpButton(R.id.call_speaker_button, R.drawable.ic_call_speaker, R.string.call_pad_speaker);
        setUpButton(R.id.call_mute_button, R.drawable.ic_call_mute, R.string.call_pad_mute);
    }


    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart " + this);

        // With no call in progress, close the activity instead of showing it.
        if (CallManager.state != CallManager.State.CallIdle && CallManager.state != CallManager.State.CallOutIdle) {
            // At this point a call is either in progress or ending. All of the app's notifications
            // are cleared because this screen now stands for the call.
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancelAll();

            CallManager cm = CallManager.getDefault();
            // The stored panel is read before any display method runs, because each of those
            // methods overwrites instanceState. Without this, the keypad check further down would
            // always see the value just written.
            int instanceState = CallManager.getDefault().instanceState;
            View speakerButton = getSpeakerButton();
            // Disabling is one-way here: an enabled speaker button is left as the layout made it,
            // and notifyAudio changes it later.
            if (!cm.speaker.enabled) {
                disableButton(speakerButton);
            }

            speakerButton.setSelected(cm.speaker.selected);
            View muteButton = getMuteButton();
            muteButton.setSelected(cm.mute.selected);
            notifyFocus();
            // Registers this activity with CallManager. onDestroy sets the reference back to null.
            cm.setCallActivity(this);
            mInCallDigits = null;
            mSwapSlowDebounce = 0;

            // The saved add-incoming panel takes priority over the live state. After it come
            // ringing, started and releasing. In any other state the main menu is shown, which
            // also resets instanceState to default.
            if (instanceState == INSTANCE_STATE_ADD_INCOMING) {
                displayAddIncoming();
                getStatus1().setText(getResources().getText(R.string.call_incoming_lowercase).toString().toUpperCase());
            } else if (CallManager.state == CallManager.State.CallRinging) {
                displayIncoming();
            } else if (CallManager.state == CallManager.State.CallStarted) {
                startedCallViewElements();
            } else if (cm.isReleasingCall()) {
                int textId = cm.getCallEndingTextId();
                getStatus1().setText(getResources().getText(textId).toString().toUpperCase());
                releaseCallViewElements();
            } else {
                displayMenu();
            }

            // The keypad panel is restored on top of whatever the branch above showed, since
            // displayKeypadMenu only swaps the main menu for the keypad.
            if (instanceState == INSTANCE_STATE_KEYPAD) {
                displayKeypadMenu();
            }

            updateTopView();
            updateCallMenu();

        } else {
            // Reached when CallManager is idle, so no call screen is shown.
            clearActivity();
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Open popups are dismissed when the activity pauses. Their dismiss listeners then clear
        // the selected state and null the fields.
        if (mQuick1 != null) {
            mQuick1.dismiss();
        }
        if (mQuick2 != null) {
            mQuick2.dismiss();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

    }

    /**
     * The back key does nothing here, so the call screen can only be left by ending the call.
     */
    @Override
    public void onBackPressed() {
        // In call Screen:
        // We do not let the user go back to the normal screen, only exit
        // through either End call
    }

    /*
     * onClick handlers
     */

    public void endCall(View view) {
        // The end-and-answer button ends the current call and takes the waiting one, then resets
        // the panel. Any other end button ends only the active call when two separate calls exist,
        // and otherwise ends the whole call. In that case the later call events redraw the screen.
        CallManager cm = CallManager.getDefault();
        if (view.getId() == R.id.callEndAndAnswer) {
            cm.callAddIncomingAndRelease();
            getStatusBanner().setVisibility(View.INVISIBLE);
            updateTopView();
            displayMenu();
            updateCallMenu();
        } else {
            updateTopView();
            if (cm.twoUnmergedCalls()) {
                cm.releaseActiveCall();
            } else {
                cm.releaseCall();
            }
        }
    }

    /**
     * Answers the waiting call while holding the current one, then shows the main menu at once
     * instead of waiting for an event.
     */
    public void holdAndAnswerCall(View view) {
        CallManager.getDefault().callAddIncomingAndHold();
        getStatusBanner().setVisibility(View.INVISIBLE);
        updateTopView();
        displayMenu();
        updateCallMenu();
    }

    /**
     * Refuses the waiting call and goes back to the normal menu for the call still in progress.
     */
    public void ignoreCall(View view) {
        CallManager.getDefault().ignoreIncomingCall();
        getStatusBanner().setVisibility(View.INVISIBLE);
        updateTopView();
        displayMenu();
        updateCallMenu();

    }

    public void answerCall(View view) {
        // Answers through LemonDataExchange using callObject1's id, so it is meant for the single
        // ringing call. A waiting second call is handled by the add-incoming buttons instead.
        LemonDataExchange.getDefault().answerCall(CallManager.getDefault().callObject1.callId);
    }

    public void onClickMenu(View view) {
        updateTopView();
        displayMenu();
    }

    @Override
    public void onDestroy() {
        // Clears the reference set in onStart before the activity goes away.
        CallManager.getDefault().setCallActivity(null);
        super.onDestroy();

    }

    private void setUpButton(int buttonID, int imageID, int labelID) {

        // The button must already be attached under _rootView, which is why updateCallMenu adds a
        // row before calling this. Every button set up here sends its clicks to onClick.
        View button = _rootView.findViewById(buttonID);
        button.setOnClickListener(this);
        ImageView image = (ImageView) button.findViewById(R.id.image);
        image.setImageResource(imageID);
        TextView label = (TextView) button.findViewById(R.id.label);
        label.setText(labelID);
    }

    private void setUpDialButton(int buttonID, int digitID, int labelID) {
        View button = _rootView.findViewById(buttonID);
        button.setOnClickListener(this);
        // The key background and the text sizes come from the ratio computed in onCreate.
        button.setBackgroundResource(R.drawable.ic_call_button_bg);
        TextView digit = (TextView) button.findViewById(R.id.digit);
        digit.setText(digitID);
        digit.setTextSize(getDigitSp());
        TextView label = (TextView) button.findViewById(R.id.label);
        label.setText(labelID);
        label.setTextSize(getLabelSp());
    }

    public void disableButton(View button) {
        boolean selected = false;
        // Only the hold and speaker buttons can keep a selected look while disabled. Any other
        // button just loses its enabled state.
        switch (button.getId()) {
            case R.id.call_hold_button:
                selected = CallManager.getDefault().hold.selected ? true : false;
                break;
            case R.id.call_speaker_button:
                selected = CallManager.getDefault().speaker.selected ? true : false;
                break;
            default:
                break;
        }

        // A selected hold or speaker button gets a dedicated color, so the user can still see it
        // is on. Otherwise the background is left unchanged.
        if (selected) {
            button.setBackgroundResource(R.color.call_button_disabled_selected_color);
        }
        ImageView image = (ImageView) button.findViewById(R.id.image);
        image.setEnabled(false);
        button.setEnabled(false);
    }

    private void enableButton(View button, boolean enable) {
        // Picks enableButton or disableButton from a CallManager flag, so one call keeps a button
        // in line with that flag.
        if (enable == true)
            enableButton(button);
        else
            disableButton(button);
    }

    public void enableButton(View button) {
        // Resetting the background also removes the disabled-selected color that disableButton may
        // have set.
        button.setBackgroundResource(R.drawable.ic_call_button_bg);
        ImageView image = (ImageView) button.findViewById(R.id.image);
        image.setEnabled(true);
        button.setEnabled(true);
    }

    public int getLabelSp() {
        return labelSp;
    }

    public void setLabelSp(int labelSp) {
        this.labelSp = labelSp;
    }

    public int getDigitSp() {
        return digitSp;
    }

    public void setDigitSp(int digitSp) {
        this.digitSp = digitSp;
    }

	/*
     * (non-Javadoc)
	 * 
	 * @see
	 * android.view.View.OnClickListener#onClick(android.view.View)
	 */

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view. An id with no case does nothing.
        CallManager cm = CallManager.getDefault();

        switch (v.getId()) {
            case R.id.call_transfer_button:
            case R.id.call_transfer_big_button:
                // With two separate calls, transfer connects them through CallManager. Otherwise
                // the current call is held and InCallActivity opens in forward mode so the user
                // can choose the target.
                if (CallManager.getDefault().twoUnmergedCalls()) {
                    Log.d(TAG, "Call Forwarding");
                    CallManager.getDefault().forwardCall();
                } else {
                    Log.d(TAG, "initiating Call Forward");
                    CallManager.getDefault().holdForSecondCall();
                    Intent intent = new Intent(this, InCallActivity.class);
                    intent.putExtra("option", "com.lanvalio.ixound.InCall.Forward");
                    startActivity(intent);
                }
                break;
            case R.id.call_hold_button:
                // The button is set from CallManager after the toggle instead of being flipped
                // locally, so it always shows the real hold state.
                cm.toggleHold();
                v.setSelected(cm.hold.selected);
                break;
            case R.id.call_keypad1_button:
                // Each key sends its character as a DTMF tone and appends it to the shown digits.
                notifyDTMF("1");
                break;
            case R.id.call_keypad2_button:
                notifyDTMF("2");
                break;
            case R.id.call_keypad3_button:
                notifyDTMF("3");
                break;
            case R.id.call_keypad4_button:
                notifyDTMF("4");
                break;
            case R.id.call_keypad5_button:
                notifyDTMF("5");
                break;
            case R.id.call_keypad6_button:
                notifyDTMF("6");
                break;
            case R.id.call_keypad7_button:
                notifyDTMF("7");
                break;
            case R.id.call_keypad8_button:
                notifyDTMF("8");
                break;
            case R.id.call_keypad9_button:
                notifyDTMF("9");
                break;
            case R.id.call_keypad_star_button:
                notifyDTMF("*");
                break;
            case R.id.call_keypad0_button:
                notifyDTMF("0");
                break;
            case R.id.call_keypad_hash_button:
                notifyDTMF("#");
                break;
            case R.id.call_merge_big_button:
                CallManager.getDefault().mergeCall();
                break;
            case R.id.call_swap_big_button:
                // The swap is debounced to 1 second
                long timestamp = System.currentTimeMillis();
                // Each tap moves the stored time forward, even when it is ignored. With taps at 0
                // ms, 800 ms and 1600 ms after a swap, both later taps are ignored, because each
                // is within 1000 ms of the tap before it.
                if (timestamp - mSwapSlowDebounce > 1000) {
                    CallManager.getDefault().swapCall();
                } else {
                    Log.d(TAG, "Call Swap 1 second Debounce");
                }
                mSwapSlowDebounce = timestamp;
                break;
            case R.id.call_add_button:
                // Holds the current call first, then opens InCallActivity with the keyboard option
                // to dial a second number.
                CallManager.getDefault().holdForSecondCall();
                Intent intentkeyboard = new Intent(this, InCallActivity.class);
                intentkeyboard.putExtra("option", "com.lanvalio.ixound.InCall.Keyboard");
                startActivity(intentkeyboard);
                break;
            case R.id.call_keypad_button:
                displayKeypadMenu();
                break;
            case R.id.call_add_contact_button:
                // Opens InCallActivity on its contacts option without holding the call.
                Intent intentcontacts = new Intent(this, InCallActivity.class);
                intentcontacts.putExtra("option", "com.lanvalio.ixound.InCall.Contact");
                startActivity(intentcontacts);
                break;
            case R.id.call_speaker_button:
                cm.toggleSpeaker();
                v.setSelected(cm.speaker.selected);
                break;
            case R.id.call_mute_button:
                cm.toggleMute();
                v.setSelected(cm.mute.selected);
                break;
            case R.id.call_front_button:
                // The toggle is shown through notifyFocus, which also honours the preference that
                // disables the button.
                cm.toggleFront();
                notifyFocus();
                break;
        }
    }

    public void onClickUnmerge(View v) {
        // The tag decides which detail view was tapped and therefore which popup, and through it
        // which call, the menu acts on. A view that is already selected has its popup open, so a
        // second tap is ignored.
        if (NVXUtils.safeEquals((String) v.getTag(), SUPPLEMENTARY_TAG)) {
            if (!v.isSelected()) {
                // The popup is built only once per showing. Its items use ids 1 and 2, which
                // quick_Clicked maps to private and end.
                if (mQuick2 == null) {
                    mQuick2 = new QuickAction(this, LinearLayout.VERTICAL);
                    ActionItem action1 = new ActionItem(1, getString(R.string.call_private), null);
                    ActionItem action2 = new ActionItem(2, getString(R.string.call_end), null);
                    mQuick2.addActionItem(action1);
                    mQuick2.addActionItem(action2);
                    mQuick2.setOnActionItemClickListener(quick_Clicked);
                    mQuick2.setOnDismissListener(quick_Dismiss2);
                    mQuick2.setAnimStyle(2);
                }
                mQuick2.show(v);
                v.setSelected(true);
            }
        } else {
            if (!v.isSelected()) {
                if (mQuick1 == null) {
                    mQuick1 = new QuickAction(this, LinearLayout.VERTICAL);
                    ActionItem action1 = new ActionItem(1, getString(R.string.call_private), null);
                    ActionItem action2 = new ActionItem(2, getString(R.string.call_end), null);
                    mQuick1.addActionItem(action1);
                    mQuick1.addActionItem(action2);
                    mQuick1.setOnActionItemClickListener(quick_Clicked);
                    mQuick1.setOnDismissListener(quick_Dismiss1);
                    mQuick1.setAnimStyle(2);
                }
                mQuick1.show(v);
                v.setSelected(true);
            }
        }
    }

    /**
     * Typed digits replace the caller name in the first detail view. They stay until
     * updateCallStatus redraws that view.
     */
    private void notifyDTMF(String dtmf) {
        // show the typed digits alone, hiding the name and label
        TextView textOnly = (TextView) getCallDetail1().findViewById(R.id.CallDetail1Only);
        TextView textLabel = (TextView) getCallDetail1().findViewById(R.id.CallDetail1Label);
        TextView textMain = (TextView) getCallDetail1().findViewById(R.id.CallDetail1Main);

        // The tone goes to CallManager before the text is updated. The running string grows one
        // character per key, for example "1" then "12".
        CallManager.getDefault().notifyDTMF(dtmf);
        if (mInCallDigits == null)
            mInCallDigits = "";
        mInCallDigits += dtmf;
        textOnly.setText(mInCallDigits);
        textOnly.setVisibility(View.VISIBLE);
        textLabel.setVisibility(View.INVISIBLE);
        textMain.setVisibility(View.INVISIBLE);
    }


/****** MENU MANAGEMENT ****/

    private void displayMenu() {
        // The full default layout: main menu and end button shown, every other panel and button
        // hidden. It also records the default panel state.
        getMainMenu().setVisibility(View.VISIBLE);
        getKeypadMenu().setVisibility(View.INVISIBLE);
        getIncomingMenu().setVisibility(View.INVISIBLE);
        getEndButton().setVisibility(View.VISIBLE);
        getAnswerButton().setVisibility(View.INVISIBLE);
        getRejectButton().setVisibility(View.INVISIBLE);
        getEndAnswerButton().setVisibility(View.INVISIBLE);
        CallManager.getDefault().instanceState = INSTANCE_STATE_DEFAULT;
    }

    /**
     * Only the main menu and keypad are swapped, and the end button and other panels stay as they
     * were. onClickMenu brings the main menu back.
     */
    private void displayKeypadMenu() {
        getMainMenu().setVisibility(View.INVISIBLE);
        getKeypadMenu().setVisibility(View.VISIBLE);
        CallManager.getDefault().instanceState = INSTANCE_STATE_KEYPAD;
    }

    /**
     * Hides every menu first, then shows only answer and reject with the incoming status.
     */
    private void displayIncoming() {
        hideMenu();
        getStatus1().setText(getResources().getText(R.string.call_incoming_lowercase).toString().toUpperCase());
        getAnswerButton().setVisibility(View.VISIBLE);
        getRejectButton().setVisibility(View.VISIBLE);
        CallManager.getDefault().instanceState = INSTANCE_STATE_INCOMING;
    }

    /**
     * The add-incoming panel has its own menu and an end-and-answer button. The end button follows
     * hideMenu's rule.
     */
    private void displayAddIncoming() {
        hideMenu();
        getIncomingMenu().setVisibility(View.VISIBLE);
        getEndAnswerButton().setVisibility(View.VISIBLE);
        CallManager.getDefault().instanceState = INSTANCE_STATE_ADD_INCOMING;
    }

    /**
     * Clears all panels. The end button stays visible only while a call is being released, so the
     * user can still end it.
     */
    private void hideMenu() {
        getMainMenu().setVisibility(View.INVISIBLE);
        getKeypadMenu().setVisibility(View.INVISIBLE);
        getIncomingMenu().setVisibility(View.INVISIBLE);
        // only show endButton for ending call
        if (CallManager.getDefault().isReleasingCall()) {
            getEndButton().setVisibility(View.VISIBLE);
        } else {
            getEndButton().setVisibility(View.INVISIBLE);
        }
        getAnswerButton().setVisibility(View.INVISIBLE);
        getRejectButton().setVisibility(View.INVISIBLE);
        getEndAnswerButton().setVisibility(View.INVISIBLE);
    }

    /**
     * Keeps exactly one of two rows at position 1 of the main menu. The merge/swap/transfer row is
     * used when CallManager reports the extra options are enabled, and the hold/transfer row
     * otherwise. The wrong row is removed and the right one inflated only if missing, then every
     * button's enabled state is refreshed from CallManager flags.
     */
    private void updateCallMenu() {
        CallManager cm = CallManager.getDefault();
        View moreRow = _rootView.findViewById(R.id.call_more_big_row);
        View holdRow = _rootView.findViewById(R.id.call_hold_row);
        ViewGroup callMenu = (ViewGroup) _rootView.findViewById(R.id.callMenu);

        if (cm.isCallMoreEnabled()) {
            if (holdRow != null) {
                callMenu.removeView(holdRow);
            }

            if (moreRow == null) {
                // Inflated with no parent and then added by hand, so it can be placed at a fixed
                // position among the menu's children.
                moreRow = LayoutInflater.from(this).inflate(R.layout.call_more_big_row, null);
                if (moreRow == null) {
                    Log.d(TAG, "R.layout.call_more_big_row could not inflate");
                    return;
                }
                // The row is added before its buttons are set up, because setUpButton finds them
                // by searching from _rootView.
                callMenu.addView(moreRow, 1);
                setUpButton(R.id.call_transfer_big_button, R.drawable.ic_call_forward, R.string.call_pad_forward);
                setUpButton(R.id.call_merge_big_button, R.drawable.ic_call_merge, R.string.call_pad_merge);
                setUpButton(R.id.call_swap_big_button, R.drawable.ic_call_swap, R.string.call_pad_swap);
            }

            // These run on every refresh, not only after inflating, because the merge, swap and
            // forward flags change as calls are added or released.
            View merge = moreRow.findViewById(R.id.call_merge_big_button);
            enableButton(merge, cm.merge.enabled);

            View swap = moreRow.findViewById(R.id.call_swap_big_button);
            enableButton(swap, cm.swap.enabled);

            View transfer = moreRow.findViewById(R.id.call_transfer_big_button);
            enableButton(transfer, cm.forward.enabled);
        } else {
            if (moreRow != null) {
                callMenu.removeView(moreRow);
            }

            if (holdRow == null) {
                holdRow = LayoutInflater.from(this).inflate(R.layout.call_hold_row, null);
                if (holdRow == null) {
                    Log.d(TAG, "R.layout.call_hold_row could not inflate");
                    return;
                }
                callMenu.addView(holdRow, 1);
                setUpButton(R.id.call_transfer_button, R.drawable.ic_call_forward, R.string.call_pad_forward);
                setUpButton(R.id.call_hold_button, R.drawable.ic_call_pause, R.string.call_pad_hold);
            }

            View hold = holdRow.findViewById(R.id.call_hold_button);
            enableButton(hold, cm.hold.enabled);
            // Besides enabling it, the hold button is set to show CallManager's current hold flag.
            holdCall(hold);

            View transfer = holdRow.findViewById(R.id.call_transfer_button);
            enableButton(transfer, cm.forward.enabled);
        }

        // The add and contacts buttons live outside both rows, so they are refreshed whichever row
        // is shown.
        View add = callMenu.findViewById(R.id.call_add_button);
        enableButton(add, cm.add.enabled);

        View contacts = callMenu.findViewById(R.id.call_add_contact_button);
        enableButton(contacts, cm.contacts.enabled);

    }

    /**
     * Shows the main menu and starts showing the duration once a call connects.
     */
    private void startedCallViewElements() {
        displayMenu();
        getStatusBanner().setVisibility(LinearLayout.INVISIBLE);
        updateCounter();
    }

    /**
     * Hides both counters and all menus and shows the status banner that holds the ending text.
     */
    private void releaseCallViewElements() {
        hideCounter();
        getStatusBanner().setVisibility(LinearLayout.VISIBLE);
        hideMenu();
        // In landscape mode, when releasing the call, the counter, caller name
        // and status view need to span the entire width.
        View view = _rootView.findViewById(R.id.callDetailParent);
        // Only the landscape layout tags this parent. Its width is set to the root view's current
        // width so the details span the screen.
        if (NVXUtils.safeEquals((String) view.getTag(), "Landscape")) {
            LinearLayout mainColumn = (LinearLayout) view;
            if (mainColumn != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainColumn.getLayoutParams();
                if (params != null) {
                    params.width = _rootView.getWidth();
                    mainColumn.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Redraws the caller detail views from CallManager. A second detail view is added as the
     * parent's first child when calls are merged or when two separate calls exist, and it is
     * removed when there is only one. Every call to updateCallStatus hides the counters.
     */
    private void updateTopView() {
        CallManager cm = CallManager.getDefault();
        int nbMerge = cm.numberOfMerged();
        LinearLayout layout = (LinearLayout) _rootView.findViewById(R.id.callDetailParent);
        View detail2View = layout.findViewWithTag(SUPPLEMENTARY_TAG);

        // Merged calls show no pause icon, and both views are made clickable with the triangle, so
        // each can open the private/end popup.
        if (nbMerge > 0) {
            if (detail2View == null) {
                LayoutInflater inflater = LayoutInflater.from(this);
                detail2View = inflater.inflate(R.layout.call_detail_view, null);
                if (detail2View != null) {
                    detail2View.setTag(SUPPLEMENTARY_TAG);
                    layout.addView(detail2View, 0);
                }
            }
            updateCallStatus(cm.callObject2, detail2View, false, true);
            updateCallStatus(cm.callObject1, getCallDetail1(), false, true);
        } else if (cm.twoUnmergedCalls()) {
            if (detail2View == null) {
                LayoutInflater inflater = LayoutInflater.from(this);
                detail2View = inflater.inflate(R.layout.call_detail_view, null);
                if (detail2View != null) {
                    detail2View.setTag(SUPPLEMENTARY_TAG);
                    layout.addView(detail2View, 0);
                }
            }

            boolean SecondOnHold = false;
            if (cm.getCurrentIndex() == 0) {
                SecondOnHold = true;
            }
            updateCallStatus(cm.callObject2, detail2View, SecondOnHold);
            updateCallStatus(cm.callObject1, getCallDetail1(), SecondOnHold ? false : true);

        } else {
            // A waiting incoming call takes the single detail view ahead of callObject1.
            if (detail2View != null) {
                layout.removeView(detail2View);
            }
            if (cm.incomingCallObject != null) {
                updateCallStatus(cm.incomingCallObject, getCallDetail1(), false);
            } else {
                updateCallStatus(cm.callObject1, getCallDetail1(), false);
            }
        }
    }

    /**
     * Writes durations into the counter of the current call's view. A negative current index shows
     * nothing. Merged calls show both calls' own durations, index 0 uses callDetail1, and any
     * other index uses the tagged second view.
     */
    private void updateCounter() {
        LinearLayout layout = (LinearLayout) _rootView.findViewById(R.id.callDetailParent);
        CallManager cm = CallManager.getDefault();
        int currentIndex = cm.getCurrentIndex();

        if (currentIndex >= 0) {

            if (cm.oneMergeCall()) {
                View detailView = layout.findViewById(R.id.callDetail1);
                TextView counter = (TextView) detailView.findViewById(R.id.CallDetail1Counter);
                int commCounter = cm.callObject1.duration;
                counter.setText(timeFormatFromInterval(commCounter));
                counter.setVisibility(View.VISIBLE);
                detailView = layout.findViewWithTag(SUPPLEMENTARY_TAG);
                if (detailView != null) {
                    TextView counter1 = (TextView) detailView.findViewById(R.id.CallDetail1Counter);
                    commCounter = cm.callObject2.duration;
                    counter1.setText(timeFormatFromInterval(commCounter));
                    counter1.setVisibility(View.VISIBLE);
                }
            } else if (currentIndex == 0) {
                // The first view's counter stays hidden while an incoming call is shown there,
                // since that view then holds the incoming caller.
                View detailView = layout.findViewById(R.id.callDetail1);
                TextView counter = (TextView) detailView.findViewById(R.id.CallDetail1Counter);
                if (counter != null) {
                    if (CallManager.getDefault().incomingCallObject != null) {
                        counter.setVisibility(View.INVISIBLE);
                    } else {
                        int commCounter = cm.getCurrentDuration();
                        counter.setText(timeFormatFromInterval(commCounter));
                        counter.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Any index above 0 belongs to the tagged second view. Nothing is written if that
                // view is not present.
                View detailView = layout.findViewWithTag(SUPPLEMENTARY_TAG);
                if (detailView != null) {
                    TextView counter = (TextView) detailView.findViewById(R.id.CallDetail1Counter);
                    if (counter != null) {
                        int commCounter = cm.getCurrentDuration();
                        counter.setText(timeFormatFromInterval(commCounter));
                        counter.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Hides the counters in both detail views. The second view's counter is hidden only if that
     * view exists.
     */
    private void hideCounter() {
        LinearLayout layout = (LinearLayout) _rootView.findViewById(R.id.callDetailParent);
        View detailView = layout.findViewWithTag(SUPPLEMENTARY_TAG);
        if (detailView != null) {
            View counter = detailView.findViewById(R.id.CallDetail1Counter);
            counter.setVisibility(View.INVISIBLE);
        }

        View counter = layout.findViewById(R.id.callDetail1).findViewById(R.id.CallDetail1Counter);
        counter.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes the view not clickable, for screens where the detail view opens no popup.
     */
    private void updateCallStatus(CallManager.CallObject callObject, View parentView, boolean hold) {
        this.updateCallStatus(callObject, parentView, hold, false);
    }

    /**
     * Fills one detail view from a call object, and a null view is skipped. The name area takes
     * one of three forms: the no-caller-id text, the formatted number alone, or the name with the
     * number beneath. The counter is always hidden here and the pause icon and triangle follow the
     * arguments.
     */
    private void updateCallStatus(CallManager.CallObject callObject, View parentView, boolean hold, boolean clickable) {
        if (parentView != null) {
            TextView textOnly = (TextView) parentView.findViewById(R.id.CallDetail1Only);
            TextView textLabel = (TextView) parentView.findViewById(R.id.CallDetail1Label);
            TextView textMain = (TextView) parentView.findViewById(R.id.CallDetail1Main);

            // A display name of exactly "U" shows the no-caller-id text instead of any name or
            // number.
            if (NVXUtils.safeEquals(callObject.displayname, "U")) {
                textOnly.setText(getString(R.string.no_caller_id));
                textOnly.setVisibility(View.VISIBLE);
                textMain.setVisibility(View.INVISIBLE);
                textLabel.setVisibility(View.INVISIBLE);
            } else if (NVXUtils.stringEmpty(callObject.displayname) || NVXUtils.safeEquals(callObject.displayname, callObject.username)) {
                // With no separate name, or a name equal to the username, the formatted number is
                // shown alone.
                textOnly.setText(NVXPhoneUtils.getDefault().format(callObject.username));
                textOnly.setVisibility(View.VISIBLE);
                textMain.setVisibility(View.INVISIBLE);
                textLabel.setVisibility(View.INVISIBLE);
            } else {
                // A distinct name goes in the main text, with the formatted number as its label.
                textMain.setText(callObject.displayname);
                textLabel.setText(NVXPhoneUtils.getDefault().format(callObject.username));
                textOnly.setVisibility(View.INVISIBLE);
                textMain.setVisibility(View.VISIBLE);
                textLabel.setVisibility(View.VISIBLE);
            }
            TextView counter = (TextView) parentView.findViewById(R.id.CallDetail1Counter);
            counter.setVisibility(View.INVISIBLE);

            View pause = parentView.findViewById(R.id.icon_detail_pause);
            if (hold) {
                pause.setVisibility(View.VISIBLE);
            } else {
                pause.setVisibility(View.INVISIBLE);
            }
            View triangle = parentView.findViewById(R.id.icon_triangle);
            if (clickable) {
                parentView.setClickable(true);
                triangle.setVisibility(View.VISIBLE);
            } else {
                triangle.setVisibility(View.INVISIBLE);
                parentView.setClickable(false);
            }
        }
    }

    /**
     * Each getter looks its view up once and then reuses it, so it must not run before onCreate
     * sets _rootView.
     */
    private TextView getStatus1() {
        if (_status1 == null) {
            _status1 = (TextView) _rootView.findViewById(R.id.CallStatusText1);
        }
        return _status1;
    }

    private LinearLayout getStatusBanner() {
        if (_statusBanner == null) {
            _statusBanner = (LinearLayout) _rootView.findViewById(R.id.callStatusLayout1);
        }
        return _statusBanner;
    }

    private View getMuteButton() {
        if (_muteButton == null) {
            _muteButton = _rootView.findViewById(R.id.call_mute_button);
        }
        return _muteButton;
    }

    private View getSpeakerButton() {
        if (_speakerButton == null) {
            _speakerButton = _rootView.findViewById(R.id.call_speaker_button);
        }
        return _speakerButton;
    }

    private View getEndButton() {
        if (_endButton == null) {
            _endButton = _rootView.findViewById(R.id.callEndCall);
        }
        return _endButton;
    }

    private View getAnswerButton() {
        if (_answerButton == null) {
            _answerButton = _rootView.findViewById(R.id.callAnswerCall);
        }
        return _answerButton;
    }

    private View getRejectButton() {
        if (_rejectButton == null) {
            _rejectButton = _rootView.findViewById(R.id.callRejectCall);
        }
        return _rejectButton;
    }

    private View getEndAnswerButton() {
        if (mEndAnswerButton == null) {
            mEndAnswerButton = _rootView.findViewById(R.id.callEndAndAnswer);
        }
        return mEndAnswerButton;
    }

    private View getKeypadMenu() {
        if (_keypadMenu == null) {
            _keypadMenu = _rootView.findViewById(R.id.callKeypadMenu);
        }
        return _keypadMenu;
    }

    private View getMainMenu() {
        if (_mainMenu == null) {
            _mainMenu = _rootView.findViewById(R.id.callMenu);
        }
        return _mainMenu;
    }

    private View getIncomingMenu() {
        if (mIncomingMenu == null) {
            mIncomingMenu = _rootView.findViewById(R.id.callIncomingMenu);
        }
        return mIncomingMenu;
    }

    private View getCallDetail1() {
        if (mCallDetail1 == null) {
            mCallDetail1 = _rootView.findViewById(R.id.callDetail1);
        }
        return mCallDetail1;
    }

    // format is MM:ss, or HH:MM:ss from one hour on
    private String timeFormatFromInterval(int interval) {
        // For example, 75 seconds gives "01:15". 3725 seconds gives 1 hour with 125 seconds left
        // over, which is 2 minutes and 5 seconds, so "01:02:05".
        String s;
        if (interval < 3600) {
            s = String.format("%02d:%02d", interval / 60, interval % 60);
        } else {
            int remains = interval % 3600;
            s = String.format("%02d:%02d:%02d", interval / 3600, remains / 60, remains % 60);
        }
        return s;
    }

}
