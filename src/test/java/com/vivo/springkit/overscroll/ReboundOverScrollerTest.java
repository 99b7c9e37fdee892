/*
 * Drives ReboundOverScroller like a view's draw loop. Each frame advances the main looper clock by
 * 16 ms and then calls computeScrollOffset, recording Y until the scroller reports it has stopped.
 * The recorded frames are checked for deceleration, overshoot and return to a bound, and the
 * velocity is read straight after a fling without advancing the clock.
 */
package com.vivo.springkit.overscroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 16: the scroller driven frame by frame, 16 ms of clock a frame, as a view's computeScroll does. */
@RunWith(RobolectricTestRunner.class)
public class ReboundOverScrollerTest {
    /**
     * JUnit makes a new instance for each test, so no scroller state carries between tests.
     */
    private final ReboundOverScroller scroller = new ReboundOverScroller(RuntimeEnvironment.getApplication());

    /** The Y positions of each frame until the scroller stops. */
    private List<Integer> framesY() {
        List<Integer> positions = new ArrayList<>();
        // The 1000-frame limit turns a scroller that never settles into a failure instead of a
        // hang. The last entry recorded is the final frame that still reported motion.
        while (positions.size() < 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (!scroller.computeScrollOffset()) {
                return positions;
            }
            positions.add(scroller.getCurrY());
        }
        throw new AssertionError("still moving after 1000 frames");
    }

    @Test
    public void flingDeceleratesAndStopsInsideItsRange() {
        // Flings down at 1000 from 0 with Y allowed up to 10000, far past where it stops, so only
        // deceleration ends it.
        scroller.fling(0, 0, 0, 1000, 0, 0, 0, 10000);
        List<Integer> frames = framesY();
        int end = frames.get(frames.size() - 1);
        assertTrue("rests at " + end, end > 300 && end < 600);
        assertEquals(end, scroller.getCurrY());
        // The step between the first two frames must be larger than the step at the middle frame,
        // which shows the fling slows down.
        assertTrue(frames.get(1) - frames.get(0) > frames.get(frames.size() / 2) - frames.get(frames.size() / 2 - 1));
        for (int i = 1; i < frames.size(); i++) {
            assertTrue(frames.get(i) >= frames.get(i - 1));
        }
        assertEquals(0, scroller.getCurrX());
    }

    @Test
    public void flingPastTheEndBouncesBackToTheBound() {
        // A fling at 5000 toward a max of 1000, with 100 of overscroll allowed, must pass 1000 but
        // stay within 1100, then rest exactly on 1000.
        scroller.flingWithOverscroll(0, 0, 0, 5000, 0, 0, 0, 1000, 0, 100);
        List<Integer> frames = framesY();
        int furthest = 0;
        for (int position : frames) {
            furthest = Math.max(furthest, position);
        }
        assertTrue("went to " + furthest, furthest > 1000 && furthest <= 1100);
        assertEquals(1000, scroller.getCurrY());

        // A fling from 500 upward at -5000, with a min of 0, must end exactly on the lower bound.
        scroller.fling(0, 500, 0, -5000, 0, 0, 0, 1000);
        framesY();
        assertEquals(0, scroller.getCurrY());
    }

    @Test
    public void velocityIsCappedAndASameDirectionFlingAddsUp() {
        // Requesting 15000 reads back 10000. A second fling of 25000 in the same direction,
        // started before the first has moved, reads 30000, above the single-fling figure.
        scroller.fling(0, 0, 0, 15000, 0, 0, 0, 100000);
        assertEquals(10000f, scroller.getCurrVelocityY(), 0f);
        scroller.fling(0, scroller.getCurrY(), 0, 25000, 0, 0, 0, 100000);
        assertEquals(30000f, scroller.getCurrVelocityY(), 0f);
    }

    @Test
    public void springBackReturnsToTheNearerBoundOnlyFromOutside() {
        // 500 is inside 0..1000, so there is nothing to spring back: it returns false and the
        // scroller stays finished.
        assertFalse(scroller.springBackX(500, 0, 1000));
        assertTrue(scroller.isFinished());

        // From 1200, past the max, springBackX returns true and starts at 1200, and each of the
        // five frames must bring X closer.
        assertTrue(scroller.springBackX(1200, 0, 1000));
        assertEquals(1200, scroller.getCurrX());
        int last = 1200;
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            assertTrue(scroller.computeScrollOffset());
            assertTrue(scroller.getCurrX() < last);
            last = scroller.getCurrX();
        }
        // abortAnimation jumps to the final position, 1000, the bound the spring was heading for.
        scroller.abortAnimation();
        assertEquals(1000, scroller.getCurrX());
        assertTrue(scroller.isFinished());

        // From -300, below the min, the spring must end at 0.
        assertTrue(scroller.springBackY(-300, 0, 1000));
        framesY();
        assertEquals(0, scroller.getCurrY());
    }
}
