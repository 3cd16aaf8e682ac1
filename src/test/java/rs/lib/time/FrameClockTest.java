/*
 * Runs the main looper on virtual time with idleFor, so a second of frames or timers passes at
 * once and the same way every run. Each test checks counts of clock ticks, timer fires or deferred
 * runs.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.thread.DeferredCall;
import rs.lib.timer.RsTimer;

/**
 * The frame loop of the main thread's controller: the engine's timers tick through the looper,
 * the frame clock sends a tick each frame, and a deferred call posted several times in one frame
 * runs once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameClockTest {
    @Before
    public void setUp() {
        Engine.init(RuntimeEnvironment.getApplication());
    }

    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void frameClockTicksWhileActiveOnly() {
        FrameClock clock = new FrameClock();
        int[] ticks = new int[1];
        clock.tickEvent.add((Event e) -> ticks[0]++);
        clock.setActive(true);
        // One second of looper time with the clock active.
        advance(1000);
        // About 30 frames a second.
        assertTrue("ticks=" + ticks[0], ticks[0] >= 25 && ticks[0] <= 31);
        clock.setActive(false);
        int stopped = ticks[0];
        advance(1000);
        // Once inactive, another second adds no ticks.
        assertEquals(stopped, ticks[0]);
        clock.release();
    }

    @Test
    public void timerWithRepeatLimitStopsItself() {
        RsTimer timer = new RsTimer(100, 3);
        List<Long> fired = new ArrayList<>();
        timer.getTickSignal().add((Event e) -> fired.add(System.nanoTime()));
        timer.start();
        // 100 ms interval with a limit of 3: over 1000 ms it fires exactly three times and then
        // stops itself, though time keeps running.
        advance(1000);
        assertEquals(3, fired.size());
        assertTrue(!timer.isRunning());
    }

    @Test
    public void deferredCallPostedTwiceInOneFrameRunsOnce() {
        int[] runs = new int[1];
        DeferredCall call = new DeferredCall(() -> runs[0]++, "test");
        // Two posts before the looper runs collapse into one run; a post after that run schedules
        // a new one, so the count reaches 2.
        call.postCallback();
        call.postCallback();
        advance(50);
        assertEquals(1, runs[0]);
        call.postCallback();
        advance(50);
        assertEquals(2, runs[0]);
    }
}
