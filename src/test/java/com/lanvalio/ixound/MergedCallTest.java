/*
 * Drives a conference call through the call screen. The base rings two numbers; the first is
 * answered, and the second is answered from the incoming menu with the first held. The two legs
 * are then merged. popupItem taps a leg's detail view and then one row of the popup it opens, and
 * it returns only after the popup has closed, so the asserts run after the item's action. merge
 * taps the merge button and waits until CallManager counts a merged leg. The test calls it twice,
 * because the Private item leaves no merged legs.
 */
package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lanvalio.ixound.lemon.CallManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The popup of a merged call's leg: "Private" and "End" act on the leg it was opened on. */
@RunWith(RobolectricTestRunner.class)
public class MergedCallTest extends OnBase {

    /** Taps a call detail and then one item of the popup it opens. */
    private static void popupItem(CallActivity screen, android.view.View detail, int item) {
        // The detail's click opens the popup, and Robolectric's application shadow keeps the
        // latest PopupWindow shown, which is the one this click opened.
        detail.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(item).performClick();
        // Returns only once the popup has closed, so the caller checks call statuses after the
        // chosen item has been handled.
        Idle.until(() -> !popup.isShowing());
    }

    private static void merge(CallActivity screen) {
        screen.findViewById(R.id.call_merge_big_button).performClick();
        // Merging counts as done once the call manager reports at least one merged leg.
        Idle.until(() -> CallManager.getDefault().numberOfMerged() > 0);
    }

    @Test
    public void popupItemsActOnTheChosenLeg() {
        sipAccount();
        IxoundActivity main = startMain();

        CallManager cm = CallManager.getDefault();
        mBase.console("ring 0611111111");
        Idle.until(() -> CallManager.state == CallManager.State.CallRinging);
        CallActivity screen = follow(main, CallActivity.class);
        screen.findViewById(R.id.callAnswerCall).performClick();
        // The second ring is sent only after the first leg is active, so it arrives as
        // cm.incomingCallObject while the first call is up.
        Idle.until(() -> cm.callObject1.status == CallManager.CallObjectStatusActive);
        mBase.console("ring 0622222222");
        Idle.until(() -> cm.incomingCallObject != null);
        // Hold the first and answer the second.
        ((ViewGroup) screen.findViewById(R.id.callIncomingMenu)).getChildAt(0).performClick();
        Idle.until(() -> cm.callObject2 != null && cm.callObject2.status == CallManager.CallObjectStatusActive);
        merge(screen);

        // The second leg's popup: that leg goes private, the other is held.
        popupItem(screen, screen.findViewById(R.id.callDetailParent).findViewWithTag(CallActivity.SUPPLEMENTARY_TAG), 0);
        // After item 0 of the second leg's popup, the merged count drops to zero, which is why
        // merge is called again below.
        assertEquals(CallManager.CallObjectStatusActive, cm.callObject2.status);
        assertEquals(CallManager.CallObjectStatusHold, cm.callObject1.status);
        assertEquals(0, cm.numberOfMerged());

        // The first leg's popup: that leg ends, the second stays.
        merge(screen);
        // Item 1 of the first leg's popup is End. The remaining leg moves into callObject1 and
        // callObject2 is cleared, as the check on 0622222222 shows.
        popupItem(screen, screen.findViewById(R.id.callDetail1), 1);
        assertEquals("0622222222", cm.callObject1.username);
        assertEquals(null, cm.callObject2);

        // The base ends the remaining call so the next test starts with CallManager idle.
        hangUp();
    }
}
