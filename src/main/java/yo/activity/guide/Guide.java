/*
 * Base of the onboarding steps, with its lifecycle kept in boolean flags: start sets started,
 * running and active and calls onStart; finish or cancel records the outcome and goes through end,
 * which clears running and active, calls onFinish, then dispatches finishSignal. dispose tears
 * down without dispatching. setPaused and viewTouch reach their hooks only while running.
 */
package yo.activity.guide;

import app.AppController;
import rs.lib.event.EventDispatcher;
import yo.activity.MainFragment;

/**
 * One step of the onboarding shown over the main screen. GuideController starts it; it ends by
 * finish() (done) or cancel() (dropped), both dispatch finishSignal once; dispose() releases it
 * without telling anyone. Subclasses hook in through the on* methods.
 */
public abstract class Guide {
    /**
     * The owning controller; the accessors reach the main fragment, its context and the app
     * controller through it.
     */
    protected final GuideController controller;
    public EventDispatcher finishSignal = new EventDispatcher();
    /** Set by a caller that shows the guide at once instead of waiting for its moment. */
    public boolean startImmediately;
    /** Set when the guide's content has been shown. */
    public boolean launched;
    protected boolean started;
    protected boolean running;
    protected boolean active;
    protected boolean paused;
    protected boolean finished;
    protected boolean cancelled;
    protected boolean disposing;
    protected boolean disposed;

    public Guide(GuideController controller) {
        this.controller = controller;
    }

    public GuideController getController() {
        return controller;
    }

    public MainFragment getMainFragment() {
        return controller.getGuideActivity();
    }

    public android.content.Context getContext() {
        return controller.getGuideActivity().getContext();
    }

    public AppController getAppController() {
        return controller.getGuideActivity().getAppViewController();
    }

    public void start() {
        // A guide runs once; a second start, even after finish, throws.
        if (started) throw new IllegalStateException("Guide already started, " + this);
        started = true;
        running = true;
        active = true;
        onStart();
    }

    public void finish() {
        // Once finished, cancelled or disposed, later calls return at once, so finishSignal goes
        // out at most once.
        if (finished || cancelled || disposed) return;
        finished = true;
        end();
    }

    protected void cancel() {
        if (finished || cancelled || disposed) return;
        cancelled = true;
        end();
    }

    private void end() {
        running = false;
        active = false;
        // onFinish runs before listeners hear finishSignal, so subclasses clean up first.
        onFinish();
        finishSignal.dispatch(null);
    }

    public void dispose() {
        if (disposed) return;
        disposing = true;
        // A guide still running gets onFinish here; one that already ended skips it, so onFinish
        // runs only once.
        if (running) {
            running = false;
            active = false;
            onFinish();
        }
        onDispose();
        // Listeners are dropped so the signal keeps no references after disposal.
        finishSignal.removeAll();
        disposed = true;
        disposing = false;
    }

    /** The main screen stopped (true) or came back (false). */
    public void setPaused(boolean value) {
        // Repeated values and calls while not running change nothing, so onStop and onResume
        // alternate.
        if (paused == value || !running) return;
        paused = value;
        if (value) onStop();
        else onResume();
    }

    /** The user touched the main screen. */
    public void viewTouch() {
        if (running) onViewTouch();
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDisposed() {
        return disposed;
    }

    protected void onStart() {
    }

    protected void onFinish() {
    }

    protected void onDispose() {
    }

    protected void onStop() {
    }

    protected void onResume() {
    }

    protected void onViewTouch() {
    }
}
