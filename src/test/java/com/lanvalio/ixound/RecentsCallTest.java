/*
 * Exercises the Recents tab, the Home recents list and the missed-call notice. The base rings
 * numbers and hangs up, and the test then reads and taps list rows. startMain is overridden so
 * each test first gives the base a SIP account and waits for sign-in; it also keeps the main
 * screen in mMain for the other helpers. rows reads a list back as a set of "number kind
 * direction" strings, so row order never matters. PhoneCallLog supplies the phone's call log to
 * the one test that registers it.
 */
package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.provider.IxoundContract;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Finished calls in Recents and on Home, calls placed from them, and the missed-call notice. */
@RunWith(RobolectricTestRunner.class)
public class RecentsCallTest extends OnBase {
    /**
     * The shared CallManager singleton. waitStarted reads the outgoing call from its callObject1.
     */
    private final CallManager cm = CallManager.getDefault();
    private IxoundActivity mMain;

    /** Starts the main screen against a base with a SIP account, signed in. */
    @Override
    protected IxoundActivity startMain() {
        sipAccount();
        mMain = super.startMain();
        // Calls placed from Recents are checked to go out as sip, so the SIP login must finish
        // first.
        Idle.until(LemonDataExchange::isSipLoggedIn);
        return mMain;
    }

    /** A call from that number rings and stops before it is answered. */
    private void missedCall(String number) {
        mBase.console("ring " + number);
        // Hanging up while the call still rings, without answering it, leaves it recorded as
        // missed.
        Idle.until(() -> CallManager.state == CallManager.State.CallRinging);
        hangUp();
    }

    private void waitStarted(String number, String voip) {
        // Waits for an outgoing call to reach CallStarted, then checks the number dialled and the
        // voip kind chosen.
        Idle.until(() -> CallManager.state == CallManager.State.CallStarted);
        assertEquals(number, cm.callObject1.username);
        assertEquals(voip, cm.callObject1.voip);
    }

    /** The list of the Recents tab, once it shows that many rows. */
    private ListView recents(int rows) {
        // Tab index 1 is Recents. The fragment swap may lag, so the cast waits until a
        // RecentsFragment is shown.
        tab(mMain, 1);
        Idle.until(() -> shown(mMain) instanceof RecentsFragment);
        ListView list = ((RecentsFragment) shown(mMain)).getListView();
        // Both the adapter count and the laid-out child count must match, so later getChildAt
        // calls find row views. recents(0) waits for an empty list.
        Idle.until(() -> list.getCount() == rows && list.getChildCount() == rows);
        return list;
    }

    /** Number, kind and direction of each row of a recents list. */
    private static Set<String> rows(ListView list) {
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            // Columns 1, 5 and 6 are read as number, kind and direction. For example, a missed SIP
            // call gives "0611111111 sip " followed by DIRECTION_MISSED.
            rows.add(row.getString(1) + " " + row.getString(5) + " " + row.getInt(6));
        }
        return rows;
    }

    @Test
    public void finishedCallsAreListedWithTheirKindAndDirectionUntilAllAreDeleted() {
        startMain();
        missedCall("alice.example skype");
        mBase.console("ring 0622222222");
        Idle.until(() -> CallManager.state == CallManager.State.CallRinging);
        // The ringing call's screen is opened directly rather than followed from the main screen.
        CallActivity call = open(CallActivity.class, null);
        call.findViewById(R.id.callAnswerCall).performClick();
        Idle.until(() -> CallManager.state == CallManager.State.CallStarted);
        call.findViewById(R.id.callEndCall).performClick();
        Idle.until(() -> CallManager.state == CallManager.State.CallIdle);
        // Closing the call screen brings the main screen back before the Recents tab is read.
        back();

        assertEquals(Set.of("alice.example skype " + IxoundContract.Recents.DIRECTION_MISSED,
                "0622222222 sip " + IxoundContract.Recents.DIRECTION_INCOMING), rows(recents(2)));

        // The menu item button1 asks to delete all recents. Its dialog is accepted, and the list
        // must then empty.
        shadowOf(mMain).clickMenuItem(android.R.id.button1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        recents(0);
    }

    @Test
    public void theCallButtonOfARecentsRowCallsItsNumberBack() {
        startMain();
        missedCall("0611111111");
        ListView list = recents(1);
        list.getChildAt(0).findViewById(R.id.recent_call_button).performClick();
        waitStarted("0611111111", "sip");
        hangUp();
        // Calling back adds an outgoing row next to the missed one, both of kind sip.
        assertEquals(Set.of("0611111111 sip " + IxoundContract.Recents.DIRECTION_MISSED,
                "0611111111 sip " + IxoundContract.Recents.DIRECTION_OUTGOING), rows(recents(2)));
    }

    @Test
    public void theCardOfARecentsRowCallsTheNumberPicked() {
        startMain();
        missedCall("0611111111");
        ListView list = recents(1);
        // Tapping a row opens a card dialog. Item 0 of the card's list is the number that gets
        // called.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AlertDialog card = dialog();
        ((ListView) card.findViewById(R.id.list)).performItemClick(null, 0, 0);
        waitStarted("0611111111", "sip");
        hangUp();
    }

    @Test
    public void homeListsTheLastThreeCallsAndCallsOneTapped() {
        startMain();
        // Four calls are missed, yet Home must list only three of them.
        for (String number : new String[] {"0611111111", "0622222222", "0633333333", "0644444444"})
            missedCall(number);
        ListView home = ((HomeRecentsFragment) mMain.getFragmentManager()
                .findFragmentById(R.id.homeRecentFragment)).getListView();
        Idle.until(() -> home.getCount() == 3);
        String number = ((Cursor) home.getItemAtPosition(0)).getString(1);
        // The number is read from the first row's cursor rather than assumed, so the test holds
        // whatever order Home sorts by.
        home.performItemClick(null, 0, home.getItemIdAtPosition(0));
        waitStarted(number, "sip");
        hangUp();
    }

    @Test
    public void theMissedCallNoticeGoesWhenTheMainScreenComesBack() {
        startMain();
        ViewGroup notices = mMain.findViewById(R.id.notifParentLayout);
        // The notices shown before the missed call. After comeBack the count must return to this.
        int shown = notices.getChildCount();
        // The main screen is in the background while the call is missed.
        leave();
        missedCall("0611111111");
        // The wait ends once notifCache holds an entry at 4. Coming back must remove that entry
        // and leave no new banner.
        Idle.until(() -> LemonDataExchange.notifCache.get(4) != null);

        comeBack();
        assertNull(LemonDataExchange.notifCache.get(4));
        assertEquals(shown, notices.getChildCount());
    }

    /** The phone's call log with one call received from a number. */
    public static class PhoneCallLog extends QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The row has four values, so a projection of another length makes addRow throw. The
            // current time as its date makes the call recent.
            cursor.addRow(new Object[] {1, "0655555555", System.currentTimeMillis(), CallLog.Calls.INCOMING_TYPE});
            return cursor;
        }
    }

    @Test
    public void aPhoneCallFromTheCallLogIsCalledBackByPhoneFromItsCard() {
        // Registered before startMain, so the app's reads of the call log find this one row.
        Robolectric.setupContentProvider(PhoneCallLog.class, CallLog.AUTHORITY);
        startMain();
        // installDialer runs before the card is used and returns once LemonDataExchange holds the
        // dialer.
        installDialer(mMain);
        ListView list = recents(1);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AlertDialog card = dialog();
        ((ListView) card.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // The call leaves the app as an ACTION_CALL intent with a tel: URI rather than through the
        // base.
        Intent phone = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, phone.getAction());
        assertEquals("tel:0655555555", phone.getDataString());
    }
}
