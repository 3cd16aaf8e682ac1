/*
 * Each test drives one task, or a CompositeTask holding tasks, to one of its endings and checks
 * the state flags, the finish and error signals and the order of hook calls. ManualTask adds its
 * start and finish hooks to a shared log and counts its cancel and retry hooks; the test ends it
 * by calling done(), cancel() or fail(). countFinishes hangs a counter on the finish signal so a
 * test can show that a task finished exactly once. The composite tests idle the main looper after
 * each step, so work the tasks post there runs before the checks.
 */
package rs.lib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.core.event.Event;
import rs.lib.task2.ExecutorTask;

/**
 * A task's ways to end: done, cancel and error (with and without a retry), for a single task and
 * for a CompositeTask and its children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskLifecycleTest {
    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * log; the asserts compare the whole sequence, so an extra or missing hook call fails them.
     */
    private final List<String> log = new ArrayList<>();

    /** A task that stays running until the test ends it. */
    private class ManualTask extends Task2 {
        /**
         * Counts doCancel calls, so a test can show that a second cancel() on a finished task
         * never reaches the hook.
         */
        int cancelCount;
        /**
         * Counts doRetry calls; stays 0 unless an error listener asks for a retry.
         */
        int retryCount;

        ManualTask(String name) {
            setName(name);
        }

        @Override
        protected void doStart() {
            log.add(getName() + ".start");
        }

        @Override
        protected void doCancel() {
            cancelCount++;
        }

        @Override
        protected void doRetry(boolean flag) {
            retryCount++;
        }

        @Override
        protected void doFinish(TaskEvent e) {
            log.add(getName() + ".finish");
        }

        /**
         * Ends the task with an error whose id the tests read back through getError().getId().
         */
        void fail(String id) {
            errorFinish(new TaskError(id, "failed"));
        }
    }

    @Before
    public void setUp() {
        Engine.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs every message queued on the main looper now, without advancing the clock.
     */
    private void runLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns a one-element array as a counter the listener lambda can change; after a single
     * finish, n[0] is 1.
     */
    private int[] countFinishes(Task2 task) {
        int[] n = new int[1];
        task.getOnFinishSignal().add((Event e) -> n[0]++);
        return n;
    }

    @Test
    public void doneFinishesOnceWithSuccess() {
        ManualTask task = new ManualTask("t");
        int[] finishes = countFinishes(task);
        task.start();
        assertTrue(task.isRunning());
        task.done();
        assertTrue(task.isSuccess());
        assertFalse(task.isRunning());
        // A second done() is only reported, it does not finish the task again.
        task.done();
        assertEquals(1, finishes[0]);
        assertEquals(List.of("t.start", "t.finish"), log);
    }

    @Test
    public void cancelFinishesRunningTaskOnce() {
        ManualTask task = new ManualTask("t");
        int[] finishes = countFinishes(task);
        task.start();
        task.cancel();
        task.cancel();
        assertTrue(task.isCancelled());
        assertTrue(task.isFinished());
        assertFalse(task.isSuccess());
        assertEquals(1, task.cancelCount);
        assertEquals(1, finishes[0]);
        // A restart clears the cancelled state.
        task.start();
        assertFalse(task.isCancelled());
        assertTrue(task.isRunning());
    }

    @Test
    public void errorWithoutRetryFinishesWithTheError() {
        ManualTask task = new ManualTask("t");
        int[] finishes = countFinishes(task);
        task.start();
        task.fail("loadError");
        assertEquals(1, finishes[0]);
        assertEquals("loadError", task.getError().getId());
        assertFalse(task.isSuccess());
    }

    @Test
    public void errorListenerCanAskForRetry() {
        ManualTask task = new ManualTask("t");
        task.setUserCanRetryAfterError(true);
        int[] finishes = countFinishes(task);
        task.getOnErrorSignal().add((Event e) -> {
            TaskEvent te = (TaskEvent) e;
            // Passing true as the first argument asks for a retry; the asserts below show it
            // through retryCount and the cleared error.
            te.markCompleted();
            te.getCompletionListener().onComplete(true, false);
        });
        task.start();
        task.fail("noConnection");
        // The retry made the task run again, with the error cleared.
        assertEquals(1, task.retryCount);
        assertTrue(task.isRunning());
        assertNull(task.getError());
        // The retry kept the error from finishing the task, so the counter is still 0 until
        // done().
        assertEquals(0, finishes[0]);
        task.done();
        assertTrue(task.isSuccess());
        assertEquals(1, finishes[0]);
    }

    @Test
    public void errorListenerThatDeclinesFinishesTheTask() {
        ManualTask task = new ManualTask("t");
        task.setUserCanRetryAfterError(true);
        // The listener declines the retry, so the task finishes and keeps its error.
        task.getOnErrorSignal().add((Event e) -> ((TaskEvent) e).getCompletionListener().onComplete(false, false));
        task.start();
        task.fail("loadError");
        assertTrue(task.isFinished());
        assertEquals("loadError", task.getError().getId());
    }

    @Test
    public void compositeRunsSuccessiveChildrenInOrder() {
        CompositeTask parent = new CompositeTask();
        ManualTask a = new ManualTask("a");
        ManualTask b = new ManualTask("b");
        // With successive(), b starts only after a finishes; the log below confirms the order
        // a.start, a.finish, b.start, b.finish.
        parent.add(a, false, Task2.successive());
        parent.add(b, false, Task2.successive());
        // Idles the looper after the children are added, so anything add() queued is done before
        // start().
        runLooper();
        parent.start();
        runLooper();
        assertTrue(a.isRunning());
        assertFalse("b waits for a", b.isStarted());
        a.done();
        runLooper();
        assertTrue(b.isRunning());
        b.done();
        runLooper();
        assertTrue(parent.isSuccess());
        assertEquals(List.of("a.start", "a.finish", "b.start", "b.finish"), log);
    }

    @Test
    public void childErrorFinishesCompositeAndCancelsTheOthers() {
        CompositeTask parent = new CompositeTask();
        ManualTask a = new ManualTask("a");
        ManualTask b = new ManualTask("b");
        parent.add(a);
        parent.add(b);
        runLooper();
        parent.start();
        runLooper();
        assertTrue(a.isRunning() && b.isRunning());
        // a's error ends the parent with that same TaskError object and cancels b, whose cancel
        // hook runs once.
        a.fail("loadError");
        runLooper();
        assertTrue(parent.isFinished());
        assertSame(a.getError(), parent.getError());
        assertTrue(b.isCancelled());
        assertEquals(1, b.cancelCount);
    }

    @Test
    public void childErrorIsSkippedWhenAskedTo() {
        CompositeTask parent = new CompositeTask();
        ManualTask a = new ManualTask("a");
        ManualTask b = new ManualTask("b");
        // The true flag lets the composite carry on after a fails, so b's done() alone makes the
        // parent succeed.
        parent.add(a, true);
        parent.add(b);
        runLooper();
        parent.start();
        runLooper();
        a.fail("loadError");
        runLooper();
        assertFalse(parent.isFinished());
        b.done();
        runLooper();
        assertTrue(parent.isSuccess());
    }

    @Test
    public void cancellingCompositeCancelsRunningChildren() {
        CompositeTask parent = new CompositeTask();
        ManualTask a = new ManualTask("a");
        parent.add(a);
        runLooper();
        parent.start();
        runLooper();
        // Cancelling the parent reaches its running child, which ends cancelled and no longer
        // running.
        parent.cancel();
        runLooper();
        assertTrue(parent.isCancelled());
        assertTrue(a.isCancelled());
        assertFalse(a.isRunning());
    }

    @Test
    public void executorTaskCancelledWhileRunningIsNotDoneAgain() {
        Runnable[] work = new Runnable[1];
        ExecutorTask<String> task = new ExecutorTask<String>() {
            @Override
            protected void doRun() {
                log.add("run");
            }
        };
        // The executor only stores the runnable, so the test decides when doRun runs: here after
        // cancel().
        task.setExecutor(r -> work[0] = r);
        int[] finishes = countFinishes(task);
        task.start();
        task.cancel();
        // the executor finishes doRun after the cancel
        work[0].run();
        runLooper();
        assertEquals(1, finishes[0]);
        assertTrue(task.isCancelled());
        // An empty Crashlytics log shows that no done() was reported on the already finished task
        // once doRun returned.
        assertTrue("done() reported on a finished task", ShadowLog.getLogsForTag("Crashlytics").isEmpty());
    }
}
