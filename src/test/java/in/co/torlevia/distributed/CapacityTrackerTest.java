/*
 * Checks CapacityTracker's slot rules: a slot asked for by number is given again even when already
 * held, and asking with -1 takes a free slot, throws once none is left and succeeds again after a
 * release.
 */
package in.co.torlevia.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CapacityTrackerTest {

    @Test
    public void aSlotAskedForTwiceIsReassigned() throws Exception {
        // With a single slot, the second request for slot 0 still answers 0 instead of failing.
        CapacityTracker tracker = new CapacityTracker(1);
        assertEquals(0, tracker.acquire(0));
        assertEquals(0, tracker.acquire(0));
    }

    @Test
    public void noFreeSlotForAnyThrowsUntilReleased() throws Exception {
        CapacityTracker tracker = new CapacityTracker(2);
        assertEquals(0, tracker.acquire(-1));
        assertEquals(1, tracker.acquire(-1));
        try {
            tracker.acquire(-1);
            fail("no slot should be free");
        } catch (Exception expected) {
        }
        // Freeing slot 0 makes it the slot the next -1 request receives.
        tracker.release(0);
        assertEquals(0, tracker.acquire(-1));
    }
}
