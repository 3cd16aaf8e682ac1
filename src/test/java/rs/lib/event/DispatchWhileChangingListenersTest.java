/*
 * Each test registers listeners that record their names into the shared calls list and change the
 * listener set from inside a dispatch, then compares the recorded order. The same cases run once
 * against Signal and once against EventDispatcher: adding, removing, addOnce and a nested
 * dispatch.
 */
package rs.lib.event;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.core.event.Signal;

/**
 * Listeners that add or remove listeners while a dispatch runs: both the engine's Signal and the
 * app's EventDispatcher must call a listener added during a dispatch only from the next dispatch
 * on, skip a listener removed during a dispatch at once, and call an addOnce listener once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DispatchWhileChangingListenersTest {
    /**
     * A fresh list for each test, since JUnit makes a new instance for each test method; every
     * listener from record appends to it.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // Signal checks the thread through the controller of the current (main) thread.
        Engine.init(RuntimeEnvironment.getApplication());
        // Fails early if the test thread is not the main looper's thread, which every dispatch
        // below depends on.
        assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
    }

    private Listener<Event> record(String name) {
        return e -> calls.add(name);
    }

    @Test
    public void signalAddedDuringDispatchWaitsForNextDispatch() {
        Signal<Event> signal = new Signal<>();
        Listener<Event> late = record("late");
        signal.add(e -> {
            calls.add("first");
            // The contains check stops the second dispatch, where first runs again, from adding
            // late a second time; dispatch one calls only first, dispatch two calls first and then
            // late.
            if (!signal.contains(late)) signal.add(late);
        });
        signal.dispatch(new Event("x"));
        assertEquals(List.of("first"), calls);
        signal.dispatch(new Event("x"));
        assertEquals(List.of("first", "first", "late"), calls);
    }

    @Test
    public void signalRemovedDuringDispatchIsSkippedAtOnce() {
        Signal<Event> signal = new Signal<>();
        Listener<Event> second = record("second");
        signal.add(e -> {
            calls.add("first");
            // Removing second after first has started must skip second within this same dispatch
            // while third still runs, and the removal still holds on the next dispatch.
            signal.remove(second);
        });
        signal.add(second);
        signal.add(record("third"));
        signal.dispatch(new Event("x"));
        assertEquals(List.of("first", "third"), calls);
        calls.clear();
        signal.dispatch(new Event("x"));
        assertEquals(List.of("first", "third"), calls);
    }

    @Test
    public void signalOnceListenerRemovingItselfRunsOnce() {
        Signal<Event> signal = new Signal<>();
        Listener<Event>[] self = new Listener[1];
        self[0] = e -> {
            calls.add("once");
            // The listener is both an addOnce listener and removes itself; the expected list
            // checks that the two removals together neither call it twice nor knock out always.
            signal.remove(self[0]);
        };
        signal.addOnce(self[0]);
        signal.add(record("always"));
        signal.dispatch(new Event("x"));
        signal.dispatch(new Event("x"));
        assertEquals(List.of("once", "always", "always"), calls);
    }

    @Test
    public void signalNestedDispatchKeepsRemovalsUntilOuterEnds() {
        Signal<Event> signal = new Signal<>();
        Listener<Event> b = record("b");
        boolean[] nested = new boolean[1];
        signal.add(e -> {
            calls.add("a");
            if (!nested[0]) {
                nested[0] = true;
                signal.remove(b);
                // Trace: outer calls a, which removes b and dispatches inner; inner calls a
                // (nested is now set) and c, skipping b; outer then resumes, skips b and calls c,
                // giving a, a, c, c.
                signal.dispatch(new Event("inner"));
            }
        });
        signal.add(b);
        signal.add(record("c"));
        signal.dispatch(new Event("outer"));
        assertEquals(List.of("a", "a", "c", "c"), calls);
    }

    @Test
    public void dispatcherAddedDuringDispatchWaitsForNextDispatch() {
        EventDispatcher<Event> d = new EventDispatcher<>();
        Listener<Event> late = record("late");
        d.add(e -> {
            calls.add("first");
            // Same rule as the Signal case, checked through has instead of contains.
            if (!d.has(late)) d.add(late);
        });
        d.dispatch(new Event("x"));
        d.dispatch(new Event("x"));
        assertEquals(List.of("first", "first", "late"), calls);
    }

    @Test
    public void dispatcherRemovedDuringDispatchIsSkippedAtOnceAndReAddKeepsOneCopy() {
        EventDispatcher<Event> d = new EventDispatcher<>();
        Listener<Event> second = record("second");
        d.add(e -> {
            calls.add("first");
            d.remove(second);
            // Remove, add and remove of the same listener inside one dispatch nets out to removed:
            // second is not called now, and size stays 1 because no pending copy survives the
            // dispatch.
            d.add(second);
            d.remove(second);
        });
        d.add(second);
        d.dispatch(new Event("x"));
        assertEquals(List.of("first"), calls);
        assertEquals(1, d.size());
        // Added outside a dispatch, second is present again, and the next dispatch's remove, add,
        // remove churn once more leaves only one listener.
        d.add(second);
        calls.clear();
        d.dispatch(new Event("x"));
        assertEquals(List.of("first"), calls);
        assertEquals(1, d.size());
    }

    @Test
    public void dispatcherNestedDispatchKeepsRemovalsUntilOuterEnds() {
        EventDispatcher<Event> d = new EventDispatcher<>();
        Listener<Event> b = record("b");
        boolean[] nested = new boolean[1];
        d.add(e -> {
            calls.add("a");
            if (!nested[0]) {
                nested[0] = true;
                d.remove(b);
                d.dispatch(new Event("inner"));
            }
        });
        d.add(b);
        d.dispatch(new Event("outer"));
        // b was removed before the inner dispatch, so neither dispatch calls it.
        assertEquals(List.of("a", "a"), calls);
    }

    @Test
    public void dispatcherOnceListenerAndCompletedEvent() {
        EventDispatcher<Event> d = new EventDispatcher<>();
        // The once listener is dropped after the first dispatch, so only one once is recorded and
        // size counts just the listener that stays.
        d.addOnce(record("once"));
        Event[] seen = new Event[1];
        d.add(e -> seen[0] = e);
        d.dispatch(new Event("x"));
        d.dispatch(new Event("x"));
        assertEquals(List.of("once"), calls);
        assertEquals(1, d.size());
    }
}
