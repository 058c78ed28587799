/*
 * Steps the main looper until a condition holds or ten seconds of wall-clock time pass. It
 * alternates virtual looper time on the test thread with real sleeps, so background threads such
 * as the network link can deliver work that the looper then runs.
 */
package com.lanvalio.ixound;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds, waiting for the work of the app's other threads. */
public class Idle {
    /**
     * The condition is checked after each looper step and before the deadline check, so a
     * condition that already holds returns after one 20 ms step.
     */
    public static void until(BooleanSupplier condition) {
        // 10_000_000_000 ns is ten seconds of real time, whatever virtual time the looper has
        // advanced.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // A little clock time lets layout passes and short delays run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after a failed check, so the condition always gets one
            // last look before the timeout.
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // A real sleep, unlike the looper's virtual time, lets other threads run; at about
                // 20 ms per round, roughly 500 rounds fit before the timeout.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
