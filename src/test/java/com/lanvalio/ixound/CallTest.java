/*
 * Robolectric tests that place, receive and control calls through the main screen's keypad, the
 * call screen and the in-call screen, with the base driven by mBase.console commands. Keys are
 * pressed by dispatching raw down and up MotionEvents at views looked up by resource name. Screens
 * are followed in order main, call, in-call, each helper storing the activity it opened in a field
 * that the next helper reads. Progress is awaited with Idle.until on CallManager's static state
 * and on callObject1 and callObject2 before asserting.
 */
package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls placed, received and controlled from the app's screens, against the base stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends OnBase {
    /**
     * The shared CallManager, whose call objects are read after each wait.
     */
    private final CallManager cm = CallManager.getDefault();
    private IxoundActivity mMain;
    private CallActivity mCall;
    private InCallActivity mInCall;

    /** Starts the main screen against a base with a SIP account (unless told not to), connected. */
    private IxoundActivity startMain(boolean sip) {
        if (sip) {
            sipAccount();
        }
        mMain = startMain();
        // The base's SIP state comes after the HELO and all its settings.
        Idle.until(() -> (sip ? "online" : "offline").equals(pref(":ixound:/sip/status")));
        return mMain;
    }

    /** The view of the Keypad tab of the main screen. */
    private View keypad() {
        return tab(mMain, 3).getView();
    }

    private static void touch(View key, int action) {
        long now = SystemClock.uptimeMillis();
        // Coordinates 0,0 are the key's own top-left corner, so the event lands inside it.
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    /** A key of a keypad view: a digit, or C for the call key. */
    private static View key(View pad, char c) {
        // Builds names such as keypad_5_button or keypad_call_button; a name with no resource
        // gives id 0.
        return pad.findViewById(pad.getResources().getIdentifier(
                "keypad_" + (c == 'C' ? "call" : String.valueOf(c)) + "_button", "id", "com.lanvalio.ixound"));
    }

    private static void type(View pad, String keys) {
        for (char c : keys.toCharArray()) {
            touch(key(pad, c), MotionEvent.ACTION_DOWN);
            touch(key(pad, c), MotionEvent.ACTION_UP);
        }
    }

    /** Types the digits on a keypad view, then taps the call key. */
    private static void dial(View pad, String digits) {
        // With no digits, dial taps only the call key.
        type(pad, digits + "C");
    }

    /** Holds a key of a keypad view down long enough for its long press. */
    private static void longPress(View pad, char c) {
        touch(key(pad, c), MotionEvent.ACTION_DOWN);
        key(pad, c).performLongClick();
        touch(key(pad, c), MotionEvent.ACTION_UP);
    }

    /** Opens the call screen the main screen has asked for, with the main screen sent behind it. */
    private CallActivity callScreen() {
        // Kept in mCall for inCallScreen and for the attended-transfer test.
        return mCall = follow(mMain, CallActivity.class);
    }

    /** Opens the in-call screen a call screen button asks for, over the call screen. */
    private InCallActivity inCallScreen(int button) {
        mCall.findViewById(button).performClick();
        // Kept in mInCall for inCallKeypad and backToCallScreen.
        return mInCall = follow(mCall, InCallActivity.class);
    }

    /** The in-call screen's keypad tab. */
    private View inCallKeypad() {
        return tab(mInCall, 1).getView();
    }

    /** Back from the in-call screen, which has closed itself, to the call screen. */
    private void backToCallScreen() {
        // The in-call screen closes itself after its action; back() then returns to the call
        // screen.
        Idle.until(mInCall::isFinishing);
        back();
    }

    private static void choose(int item) {
        // Clicks the list row by position, also passed as its id, then waits on an always-true
        // condition before returning.
        dialog().getListView().performItemClick(null, item, item);
        Idle.until(() -> true);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String digits(String number) {
        // Keeps digits and plus signs only, so "06-12 34" becomes 061234.
        return number.replaceAll("[^0-9+]", "");
    }

    private void waitStarted(String number) {
        Idle.until(() -> CallManager.state == CallManager.State.CallStarted);
        // The call's username is compared after the same stripping.
        assertEquals(number, digits(cm.callObject1.username));
    }

    @Test
    public void keypadCallShowsTheCallScreenWithItsTimerUntilItEnds() {
        startMain(true);
        dial(keypad(), "0612345678");
        waitStarted("0612345678");
        CallActivity screen = callScreen();
        View detail = screen.findViewById(R.id.callDetail1);
        assertEquals("0612345678", digits(text(detail, R.id.CallDetail1Only)));

        // The timer is read from the call manager so the check holds whatever time had already
        // passed: 5 seconds then becomes 00:08 after the 3-second advance.
        int seconds = cm.getCurrentDuration();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(String.format("00:%02d", seconds + 3), text(detail, R.id.CallDetail1Counter));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.CallDetail1Counter).getVisibility());

        screen.findViewById(R.id.callEndCall).performClick();
        Idle.until(() -> CallManager.state == CallManager.State.CallEnded);
        // The status line shows the ended text in upper case before the screen finishes.
        assertEquals(screen.getString(R.string.call_ended_lowercase).toUpperCase(),
                text(screen.getWindow().getDecorView(), R.id.CallStatusText1));
        Idle.until(screen::isFinishing);
        assertEquals(CallManager.State.CallIdle, CallManager.state);
    }

    @Test
    public void callKeyAndRedialKeyRecallTheLastNumberAndTheBaseKeysCallIt() {
        startMain(true);
        // The base's keypad key must select the main screen's tab at index 3.
        mBase.console("key keypad");
        Idle.until(() -> mMain.getActionBar().getSelectedNavigationIndex() == 3);
        View pad = keypad();
        dial(pad, "0612345678");
        waitStarted("0612345678");
        hangUp();

        // The call key on an empty keypad fills in the last number instead of calling; the base's
        // send key then places it.
        dial(pad, "");
        assertEquals("0612345678", digits(text(pad, R.id.phoneNumber)));
        mBase.console("key send");
        waitStarted("0612345678");
        hangUp();

        // The redial key fills the empty keypad with the last number called.
        touch(pad.findViewById(R.id.keypad_redial_button), MotionEvent.ACTION_DOWN);
        assertEquals("0612345678", digits(text(pad, R.id.phoneNumber)));
    }

    @Test
    public void voicemailIsCalledWhenItHasANumber() {
        startMain(true);
        View pad = keypad();
        // A long press on 1 asks for voicemail; with no number set, a dialog appears and the
        // number field stays empty.
        longPress(pad, '1');
        Idle.until(() -> dialog() != null);
        assertEquals(pad.getResources().getString(R.string.dialog_message_no_voicemail),
                shadowOf(dialog()).getMessage().toString());
        assertEquals("", text(pad, R.id.phoneNumber));

        // Once the base sets a voicemail number, the same long press dials it.
        mBase.console("set :system:/ep/sip/voicemail 888");
        Idle.until(() -> "888".equals(pref(":system:/ep/sip/voicemail")));
        longPress(pad, '1');
        waitStarted("888");
        hangUp();
    }

    @Test
    public void longPressOnCallOffersEachKindOfCallAndEachChoicePlacesIt() {
        startMain(true);
        // A Skype account signed in, and the phone's own dialer.
        signInSkype();
        installDialer(mMain);

        View pad = keypad();
        String[] kinds = {"skype", "sip"};
        // Choices 0 and 1 place a Skype call then a SIP call; choice 2 hands the number to the
        // phone's dialer, checked after the loop.
        for (int i = 0; i < 3; i++) {
            type(pad, "0612345678");
            longPress(pad, 'C');
            choose(i);
            if (i < 2) {
                waitStarted("0612345678");
                assertEquals(kinds[i], cm.callObject1.voip);
                hangUp();
            }
        }
        // The dialer's ACTION_CALL intent is the next activity the main screen started.
        Intent phone = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, phone.getAction());
        assertEquals("0612345678", digits(phone.getData().getSchemeSpecificPart()));
    }

    @Test
    public void withoutAnAccountACallShowsTheNoAccountDialog() {
        startMain(false);
        dial(keypad(), "0612345678");
        AlertDialog dialog = dialog();
        assertEquals(mMain.getString(R.string.dialog_title_no_account), shadowOf(dialog).getTitle().toString());
        assertEquals(CallManager.State.CallIdle, CallManager.state);
    }

    @Test
    public void incomingCallRingsIsAnsweredHeldMutedAndReleased() {
        startMain(true);
        mBase.console("ring 0611111111");
        Idle.until(() -> CallManager.state == CallManager.State.CallRinging);
        CallActivity screen = callScreen();
        assertEquals("0611111111", digits(text(screen.findViewById(R.id.callDetail1), R.id.CallDetail1Only)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.callAnswerCall).getVisibility());

        screen.findViewById(R.id.callAnswerCall).performClick();
        waitStarted("0611111111");
        View hold = screen.findViewById(R.id.call_hold_button);
        hold.performClick();
        // Hold is confirmed first by the call's status, then by the button's selected state.
        Idle.until(() -> cm.callObject1.status == CallManager.CallObjectStatusHold);
        assertTrue(hold.isSelected());
        View mute = screen.findViewById(R.id.call_mute_button);
        mute.performClick();
        // Mute has no call status to watch, so the wait uses an always-true condition before the
        // check.
        Idle.until(() -> true);
        assertTrue(mute.isSelected());

        screen.findViewById(R.id.callEndCall).performClick();
        Idle.until(() -> CallManager.state == CallManager.State.CallIdle);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void secondCallIsAddedSwappedAndMergedThenAllEnded() {
        startMain(true);
        dial(keypad(), "0611111111");
        waitStarted("0611111111");
        CallActivity screen = callScreen();

        // The add button opens the in-call screen; dialing the second number there puts the first
        // call on hold.
        inCallScreen(R.id.call_add_button);
        dial(inCallKeypad(), "0622222222");
        backToCallScreen();
        Idle.until(() -> cm.callObject2 != null && cm.callObject2.status == CallManager.CallObjectStatusActive);
        assertEquals("0622222222", digits(cm.callObject2.username));
        assertEquals(CallManager.CallObjectStatusHold, cm.callObject1.status);

        // Swap makes the first call active again and holds the second.
        screen.findViewById(R.id.call_swap_big_button).performClick();
        Idle.until(() -> cm.callObject1.status == CallManager.CallObjectStatusActive);
        assertEquals(CallManager.CallObjectStatusHold, cm.callObject2.status);

        screen.findViewById(R.id.call_merge_big_button).performClick();
        // Merge joins both calls, giving two merged.
        Idle.until(() -> cm.numberOfMerged() == 2);

        screen.findViewById(R.id.callEndCall).performClick();
        Idle.until(() -> CallManager.state == CallManager.State.CallIdle);
    }

    /** Starts a call, then opens the transfer screen and enters the target on its keypad. */
    private void transferTo(String number) {
        startMain(true);
        dial(keypad(), "0611111111");
        waitStarted("0611111111");
        callScreen();
        inCallScreen(R.id.call_transfer_button);
        dial(inCallKeypad(), number);
        // The dialog, titled with the target number, offers attended transfer at item 0 and blind
        // transfer at item 1.
        assertEquals(number, digits(shadowOf(dialog()).getTitle().toString()));
    }

    @Test
    public void blindTransferHandsTheCallOver() {
        transferTo("0633333333");
        // Blind transfer hands the call over, so the state goes straight back to idle.
        choose(1);
        backToCallScreen();
        Idle.until(() -> CallManager.state == CallManager.State.CallIdle);
    }

    @Test
    public void attendedTransferCallsTheTargetThenJoinsBoth() {
        transferTo("0633333333");
        choose(0);
        backToCallScreen();
        Idle.until(() -> cm.callObject2 != null && cm.callObject2.status == CallManager.CallObjectStatusActive);
        assertEquals("0633333333", digits(cm.callObject2.username));

        // The big transfer button joins the held call and the target, which ends both calls here.
        mCall.findViewById(R.id.call_transfer_big_button).performClick();
        Idle.until(() -> CallManager.state == CallManager.State.CallIdle);
    }

    // The rules the calls rest on: routing by dial-out and accounts, the call state back to idle.

    /** Signs a Skype account in from its settings page, its licence accepted there first. */
    private void signInSkype() {
        signIn(skypePage(), "echo123", "secret");
        Idle.until(LemonDataExchange::isSkypeLoggedIn);
        back();
    }

    @Test
    public void dialOutSkypeCallsBySkypeAndOffersSipWhileSkypeIsSignedOut() {
        // Dial-out 2 routes the call by Skype; after sign-out, the dialog's positive button falls
        // back to SIP and the base's setting becomes 1.
        mBase.console("set :ixound:/voip/dial_out 2");
        startMain(true);
        signInSkype();
        View pad = keypad();
        dial(pad, "0612345678");
        waitStarted("0612345678");
        assertEquals("skype", cm.callObject1.voip);
        hangUp();

        LemonDataExchange.getDefault().skypeSignOut();
        Idle.until(() -> !LemonDataExchange.isSkypeLoggedIn());
        dial(pad, "0612345678");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitStarted("0612345678");
        assertEquals("sip", cm.callObject1.voip);
        Idle.until(() -> "1".equals(mBase.console("get :ixound:/voip/dial_out")));
        hangUp();
    }

    @Test
    public void aSkypeOnlyAccountSignedOutRefusesTheCall() {
        startMain(false);
        // A Skype account known to the app, which the base has not signed in.
        IxoundApplication.storeInSharedPreference(":ixound:/skype/username", "echo123");
        Idle.until(() -> !LemonDataExchange.isSkypeLoggedIn());
        View pad = keypad();
        dial(pad, "0612345678");
        assertEquals(pad.getResources().getString(R.string.dialog_message_skype_nodial),
                shadowOf(dialog()).getMessage().toString());
        assertEquals(CallManager.State.CallIdle, CallManager.state);
    }

    @Test
    public void aCallTheBaseCannotPlaceEndsAndLeavesTheCallStateIdle() {
        mBase.console("set :system:/ep/sip/username 100"); // known to the base, not registered
        startMain(false);
        dial(keypad(), "0612345678");
        // The base cannot place the call, so it ends without starting; the call screen still opens
        // and then finishes.
        Idle.until(() -> CallManager.state == CallManager.State.CallEnded);
        CallActivity screen = callScreen();
        Idle.until(() -> CallManager.state == CallManager.State.CallIdle);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void losingTheLinkDuringACallEndsItAndLeavesTheCallStateIdle() {
        startMain(true);
        dial(keypad(), "0612345678");
        waitStarted("0612345678");
        CallActivity screen = callScreen();
        // drop cuts the link to the base during the call.
        mBase.console("drop");
        Idle.until(() -> CallManager.state == CallManager.State.CallIdle);
        assertTrue(screen.isFinishing());
    }
}
