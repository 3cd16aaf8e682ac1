/*
 * Base class for a unit of work whose lifecycle runs start, optional progress, then finish,
 * announced through five signals and an optional finish callback. Subclasses hook in through
 * doNeed, doStart, doCancel, doRetry, doFinish and doDispose, while the final methods keep the
 * running, finished and cancelled flags consistent. An error either finishes the task at once or,
 * when retry is allowed, is dispatched as an error event whose completion listener later chooses
 * retry or finish. A parent can re-dispatch a child's error event as its own, and a dispose
 * requested during start is deferred until start returns.
 */
package rs.lib.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.TaskError;
import rs.lib.core.BuildFlags;
import rs.lib.core.CrashLogger;
import rs.lib.core.Logger;
import rs.lib.core.RsRunnable;
import rs.lib.core.SystemUtils;
import rs.lib.defer.Controller;
import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

public class Task2 {
    /**
     * When true, start and finish log the task and the milliseconds elapsed since start.
     */
    private static boolean BENCH_ALL_TASKS_TIME;
    /**
     * Shared counter that hands each new task its uin; it is post-incremented, so the first task
     * gets 0.
     */
    private static int ourUin;
    /**
     * Single TaskMode instance, created in the static block, exposing the same two mode strings as
     * the static methods.
     */
    public static final Task2.TaskMode Companion;
    private static final String LOG_TAG = "Task";
    private static String SUCCESSIVE;
    private static String PARALLEL;
    private String name;
    private String myLabel;
    private boolean isRunning;
    private boolean isCancelled;
    private boolean isFinished;
    private int totalUnits;
    private int units;
    private TaskError error;
    private TaskEvent errorEvent;
    private boolean userCanRetryAfterError;
    private boolean userCanCancel;
    private boolean progressable;
    private Controller threadController;
    private int uin;
    /**
     * Result of doNeed cached at start; while the task is running, getNeed returns this instead of
     * asking again.
     */
    private boolean myIsNeed;
    /**
     * True only while start() runs, so finish and dispose can tell when doStart or a start
     * listener called them synchronously.
     */
    private boolean myIsInsideStart;
    private boolean myIsDisposed;
    /**
     * Set when dispose is called during start; start runs disposeImpl once its own steps are done.
     */
    private boolean myIsDisposePending;
    private long startMs;
    private Task2.OnFinishListener onFinishCallback;
    private final List<Task2> myChildren;
    private Signal<Event> onErrorSignal;
    private Signal<Event> onStartSignal;
    private Signal<Event> onProgressSignal;
    private Signal<Event> onLabelChangeSignal;
    private Signal<Event> onFinishSignal;
    private Task2 parent;
    /**
     * Exception created in the constructor, holding the stack trace of where this task was built.
     */
    private Exception constructionStack;
    /**
     * Shared completion listener for this task's error and finish events: it retries when asked
     * and an error is set, otherwise it finishes.
     */
    private final TaskEvent.FinishCallback myErrorRetryCallback;

    public final boolean getNeed() {
        // A running task answers from the value cached by start, so a doNeed whose answer changes
        // over time cannot alter a task already under way.
        return this.isRunning ? this.myIsNeed : this.doNeed();
    }

    public final String getLabel() {
        return this.myLabel;
    }

    public final void setLabel(String label) {
        // Compares by reference, so a distinct String with equal text still dispatches a
        // label-change event; the same reference dispatches nothing.
        if (this.myLabel != label) {
            this.myLabel = label;
            TaskEvent event = new TaskEvent(TaskEvent.EVENT_TYPES.getLabelChangeType());
            event.setTarget(this);
            this.onLabelChangeSignal.dispatch(event);
        }

    }

    public final boolean isStarted() {
        return this.isRunning || this.isFinished;
    }

    public final boolean isSuccess() {
        // A cancelled task, or one that finished with an error, is not a success even though
        // isFinished is true.
        return this.isFinished && this.error == null && !this.isCancelled;
    }

    public final List<Task2> getChildren() {
        return this.myChildren;
    }

    public final Signal<Event> getOnErrorSignal() {
        return this.onErrorSignal;
    }

    public final void setOnErrorSignal(Signal<Event> onErrorSignal) {
        this.onErrorSignal = onErrorSignal;
    }

    public final Signal<Event> getOnStartSignal() {
        return this.onStartSignal;
    }

    public final void setOnStartSignal(Signal<Event> onStartSignal) {
        this.onStartSignal = onStartSignal;
    }

    public final Signal<Event> getOnProgressSignal() {
        return this.onProgressSignal;
    }

    public final void setOnProgressSignal(Signal<Event> onProgressSignal) {
        this.onProgressSignal = onProgressSignal;
    }

    public final Signal<Event> getOnLabelChangeSignal() {
        return this.onLabelChangeSignal;
    }

    public final void setOnLabelChangeSignal(Signal<Event> onLabelChangeSignal) {
        this.onLabelChangeSignal = onLabelChangeSignal;
    }

    public final Signal<Event> getOnFinishSignal() {
        return this.onFinishSignal;
    }

    public final void setOnFinishSignal(Signal<Event> onFinishSignal) {
        this.onFinishSignal = onFinishSignal;
    }

    public final Task2.OnFinishListener getOnFinishCallback() {
        return this.onFinishCallback;
    }

    public final void setOnFinishCallback(Task2.OnFinishListener onFinishCallback) {
        this.onFinishCallback = onFinishCallback;
    }

    public final Exception getConstructionStack() {
        return this.constructionStack;
    }

    public final void setConstructionStack(Exception constructionStack) {
        this.constructionStack = constructionStack;
    }

    public final boolean getUserCanRetryAfterError() {
        return this.userCanRetryAfterError;
    }

    public final void setUserCanRetryAfterError(boolean userCanRetryAfterError) {
        this.userCanRetryAfterError = userCanRetryAfterError;
    }

    public final boolean getUserCanCancel() {
        return this.userCanCancel;
    }

    public final void setUserCanCancel(boolean userCanCancel) {
        this.userCanCancel = userCanCancel;
    }

    public final boolean getProgressable() {
        return this.progressable;
    }

    public final void setProgressable(boolean progressable) {
        this.progressable = progressable;
    }

    public final Controller getThreadController() {
        return this.threadController;
    }

    protected final void setThreadController(Controller threadController) {
        this.threadController = threadController;
    }

    public final int getUin() {
        return this.uin;
    }

    protected final void setUin(int uin) {
        this.uin = uin;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    protected final String getMyLabel() {
        return this.myLabel;
    }

    protected final void setMyLabel(String myLabel) {
        this.myLabel = myLabel;
    }

    public final boolean isRunning() {
        return this.isRunning;
    }

    protected final void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    public final boolean isCancelled() {
        return this.isCancelled;
    }

    protected final void setCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    public final boolean isFinished() {
        return this.isFinished;
    }

    protected final void setFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }

    protected final boolean getMyIsNeed() {
        return this.myIsNeed;
    }

    protected final void setMyIsNeed(boolean myIsNeed) {
        this.myIsNeed = myIsNeed;
    }

    protected final boolean getMyIsDisposed() {
        return this.myIsDisposed;
    }

    protected final void setMyIsDisposed(boolean myIsDisposed) {
        this.myIsDisposed = myIsDisposed;
    }

    public final int getUnits() {
        return this.units;
    }

    protected final void setUnits(int units) {
        this.units = units;
    }

    public final int getTotalUnits() {
        return this.totalUnits;
    }

    protected final void setTotalUnits(int totalUnits) {
        this.totalUnits = totalUnits;
    }

    public final TaskError getError() {
        return this.error;
    }

    protected final void setError(TaskError error) {
        this.error = error;
    }

    public final TaskEvent getErrorEvent() {
        return this.errorEvent;
    }

    protected final void setErrorEvent(TaskEvent errorEvent) {
        this.errorEvent = errorEvent;
    }

    protected void doDispose() {
    }

    public final Task2 getParent() {
        return this.parent;
    }

    public final long getStartMs() {
        return this.startMs;
    }

    public final void dispose() {
        // Cancelling first lets a running task run doCancel and dispatch its finish event before
        // teardown.
        if(this.isRunning) {
            this.cancel();
        }

        // The rest of start still touches this task, so teardown waits until start reaches its
        // end.
        if(this.myIsInsideStart) {
            this.myIsDisposePending = true;
        } else {
            this.disposeImpl();
        }

    }

    private final void disposeImpl() {
        // A second dispose throws only in profiling builds; otherwise doDispose runs again.
        if(this.myIsDisposed && BuildFlags.profilingEnabled) {
            throw new RuntimeException("task is already disposed, this=" + this);
        } else {
            this.myIsDisposed = true;
            this.doDispose();
            // Only this task's list is cleared; the removed children keep their own parent field,
            // and this task stays in its parent's list.
            this.myChildren.clear();
            this.parent = null;
        }
    }

    protected boolean doNeed() {
        return true;
    }

    public final void start() {
        this.threadController.flush();
        if(BENCH_ALL_TASKS_TIME) {
            Logger.debug("Task.start(), " + this);
        }

        this.startMs = SystemUtils.getTimeMillis();
        // Reset so that a restart after an earlier finish or cancel begins from a clean state.
        this.error = null;
        this.isCancelled = false;
        if(this.isFinished) {
            this.isFinished = false;
        }

        // On a fresh start isRunning is still false here, so this asks doNeed; a task that does
        // not need to run skips doStart and is finished below.
        this.myIsNeed = this.getNeed();
        this.isRunning = true;
        this.myIsInsideStart = true;
        if(this.myIsNeed) {
            this.doStart();
        }

        // If doStart finished synchronously, finish has already dispatched the start event and
        // cleared isRunning, so no second start event is sent.
        if(this.isRunning) {
            TaskEvent event = new TaskEvent(TaskEvent.EVENT_TYPES.getStartType());
            event.setTarget(this);
            this.onStartSignal.dispatch(event);
        }

        this.myIsInsideStart = false;
        // Finishing an unneeded task only after myIsInsideStart is cleared keeps finish from
        // dispatching the start event again; doFinish is skipped for it.
        if(!this.myIsNeed) {
            this.finish();
        }

        // Deferred dispose from a call made during doStart or a start listener; if the task was
        // running, cancel already ran at that call.
        if(this.myIsDisposePending) {
            this.disposeImpl();
        }

    }

    /**
     * The default throws, so a subclass whose doNeed returns true must override this and later end
     * the task through done, errorFinish or cancel.
     */
    protected void doStart() {
        throw new IllegalStateException("Task.start() not implemented.");
    }

    public final void progress(int units, int totalUnits) {
        this.units = units;
        this.totalUnits = totalUnits;
        this.doProgress(units, totalUnits);
        TaskEvent event = new TaskEvent(TaskEvent.EVENT_TYPES.getProgressType());
        event.setTarget(this);
        // The event carries the raw unit counts: for example, progress(3, 10) sends 3 and 10, not
        // a fraction.
        event.setProgressValue(units);
        event.setTotalValue(totalUnits);
        this.onProgressSignal.dispatch(event);
    }

    protected final void doProgress(float units, float totalUnits) {
    }

    protected void log(String message, Object... args) {
    }

    public final void cancel() {
        this.threadController.flush();
        // Repeat cancels are ignored; a task that is not running is only marked cancelled, and a
        // later start clears that mark.
        if(!this.isCancelled) {
            this.isCancelled = true;
            if(this.isRunning) {
                this.doCancel();
                this.finish();
            }
        }
    }

    protected void doCancel() {
    }

    public final void done() {
        this.error = null;
        // A late done after a cancel or error finish is logged and dropped rather than finishing
        // twice.
        if(this.isFinished) {
            CrashLogger.Companion.logException(new IllegalStateException("Task.done() skipped because of myIsFinished==true, task=" + this));
        } else {
            // A task that is cancelled but unfinished, which happens when cancel ran while it was
            // not running, is logged and still finished.
            if(this.isCancelled) {
                CrashLogger.Companion.logException(new IllegalStateException("Task.done(), unexpected call, the task is already cancelled, task: " + this.toString()));
            }

            this.finish();
        }
    }

    /**
     * A null error fails only in the signal's listeners, if anywhere.
     */
    public final void errorFinish(TaskError error) {
        this.error = error;
        this.processError(error);
    }

    protected final void processError(Exception error) {
        // Without retry support the error is terminal: the task finishes with error set, so
        // isSuccess is false.
        if(!this.userCanRetryAfterError) {
            this.finish();
        } else {
            // With no listener to decide on a retry, the task finishes now; the error event below
            // is still built and dispatched, but it reaches no listener.
            if(!this.onErrorSignal.hasListeners()) {
                this.finish();
            }

            final TaskEvent event = new TaskEvent(TaskEvent.EVENT_TYPES.getErrorType());
            // Runs when the event completes; if no listener marked it completed and the task is
            // still running, the task finishes, so an unhandled error does not leave it running.
            event.setCompletionRunnable(new RsRunnable() {
                @Override
                public void run() {
                    if(!event.isCompleted() && Task2.this.isRunning()) {
                        Task2.this.finish();
                    }

                }
            });
            event.setTarget(this);
            // Listeners call back through myErrorRetryCallback to choose retry or finish.
            event.setCompletionListener(this.myErrorRetryCallback);
            // Kept on the task so the pending event stays reachable through getErrorEvent until
            // retry clears it.
            this.errorEvent = event;
            this.onErrorSignal.dispatch(event);
        }
    }

    public final void retry(boolean retryFlag) {
        // Puts the task back into the running state without going through start, so startMs and
        // the start event are not renewed and isCancelled is left as is.
        this.error = null;
        this.errorEvent = null;
        this.isRunning = true;
        this.isFinished = false;
        this.doRetry(retryFlag);
    }

    protected void doRetry(boolean retryFlag) {
    }

    protected final void finish() {
        // A second finish is logged, not thrown, and changes nothing.
        if(this.isFinished) {
            CrashLogger.Companion.logException(new IllegalStateException("Task.finish(), already finished, name=" + this.name));
        } else {
            TaskEvent event;
            // When finish is called synchronously inside start, the start event is dispatched here
            // so listeners still see start before finish.
            if(this.myIsInsideStart) {
                event = new TaskEvent(TaskEvent.EVENT_TYPES.getStartType());
                event.setTarget(this);
                this.onStartSignal.dispatch(event);
            }

            // Set before the running check, so even a finish logged as "not started" leaves the
            // task marked finished.
            this.isFinished = true;
            if(this.isRunning || this.isCancelled) {
                this.isRunning = false;
                event = new TaskEvent(TaskEvent.EVENT_TYPES.getFinishType());
                event.setTarget(this);
                // Receivers of the finish event complete it through this same listener, so a retry
                // request on it restarts work through retry.
                event.setCompletionListener(this.myErrorRetryCallback);
                // Tasks that skipped doStart because doNeed was false also skip doFinish.
                if(this.myIsNeed) {
                    this.doFinish(event);
                }

                if(BENCH_ALL_TASKS_TIME) {
                    Logger.debug("Task.finish() " + this + ", time=" + (SystemUtils.getTimeMillis() - this.startMs));
                }

                // The single callback runs before the signal's listeners.
                if(this.onFinishCallback != null) {
                    Task2.OnFinishListener listener = this.onFinishCallback;
                    listener.onFinish(event);
                }

                this.onFinishSignal.dispatch(event);
            } else {
                CrashLogger.Companion.logException(new IllegalStateException("Task.finish(), Task has not been started or started for the second time, name=" + this.name));
            }
        }

    }

    protected void doFinish(TaskEvent e) {
    }

    // Re-dispatches a child task's error event as this task's own error event
    protected final void retranslateOnError(TaskEvent childEvent) {
        // Adds one pending response to the child event; ChildFinishRunnable reports it done
        // through onAsyncResponseDone once this event completes.
        childEvent.setPendingAsyncResponseCount(childEvent.getPendingAsyncResponseCount() + 1);
        TaskEvent event = new TaskEvent(TaskEvent.EVENT_TYPES.getErrorType());
        // The child's error becomes this task's own error, so getError on the parent reports it.
        this.error = childEvent.getTypedTarget().error;
        this.errorEvent = event;
        event.setTarget(this);
        // A retry-or-finish decision made on the parent event is passed on to the completion
        // listener that the child event holds.
        TaskEvent.FinishCallback retryCallback = new ChildRetryCallback(childEvent);
        event.setCompletionListener(retryCallback);
        // On completion, a completed parent event marks the child event completed too.
        event.setCompletionRunnable(new ChildFinishRunnable(event, childEvent));
        this.onErrorSignal.dispatch(event);
    }

    public final boolean hasName() {
        return this.name != null;
    }

    public final void addChild(Task2 task) {
        // This is a plain list append: the same task can be added twice, and a task held by
        // another parent stays in that list while its parent field moves here.
        this.myChildren.add(task);
        task.parent = this;
    }

    public final void removeChild(Task2 child) {
        if(child != null) {
            // A child missing from the list is logged, but its parent field is still cleared; only
            // the first occurrence is removed.
            if(!this.myChildren.remove(child)) {
                CrashLogger.Companion.logException(new IllegalStateException("child not found, parent=" + this + ", child=" + child));
            }

            child.parent = null;
        }
    }

    @Override
    public String toString() {
        String name = this.name;
        // An unnamed task falls back to Object's class-and-hash form.
        return name != null ? name : super.toString();
    }

    static {
        PARALLEL = "parallel";
        SUCCESSIVE = "successive";
        // TaskMode reads the static fields on every call, so its answers always match successive()
        // and parallel().
        Companion = new Task2.TaskMode();
        SUCCESSIVE = "successive";
        PARALLEL = "parallel";
    }

    public Task2() {
        this.progressable = true;
        // Captured from the stage active at construction, so the task keeps that controller until
        // setThreadController replaces it.
        this.threadController = SystemUtils.getActiveStage();
        // For example, the first Task2 made gets uin 0 and the next gets 1.
        this.uin = ourUin++;
        this.myChildren = new ArrayList<>();
        this.onErrorSignal = new Signal();
        this.onStartSignal = new Signal();
        this.onProgressSignal = new Signal();
        this.onLabelChangeSignal = new Signal();
        this.onFinishSignal = new Signal();
        // Created but not thrown, only to record the construction stack trace.
        this.constructionStack = new Exception();
        // The task counts as needing work until start consults doNeed.
        this.myIsNeed = true;
        // Retries when asked to and an error is pending, otherwise finishes the task
        TaskEvent.FinishCallback retryCallback = new TaskEvent.FinishCallback() {
            @Override
            public void onComplete(boolean isRetry, boolean retryFlag) {
                if(isRetry) {
                    // A retry request with no error pending only logs; the task is neither retried
                    // nor finished.
                    if(Task2.this.getError() == null) {
                        Logger.debug("Task.retry() skipped, task=" + Task2.this);
                    } else {
                        Task2.this.retry(retryFlag);
                    }
                } else {
                    Task2.this.finish();
                }

            }
        };
        this.myErrorRetryCallback = retryCallback;
    }

    public static String successive() {
        return SUCCESSIVE;
    }

    public static String parallel() {
        return PARALLEL;
    }

    public static final class TaskMode {
        public final String successive() {
            return Task2.SUCCESSIVE;
        }

        public final String parallel() {
            return Task2.PARALLEL;
        }

        /**
         * The constructor is private; the static block creates the one instance shown, Companion.
         */
        private TaskMode() {
        }
    }

    public interface OnFinishListener {
        /**
         * Called by finish with the finish event, just before onFinishSignal dispatches the same
         * event.
         */
        void onFinish(TaskEvent event);
    }
}
