package rs.lib.thread;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.AppLog;
import rs.lib.defer.Controller;
import rs.lib.defer.ControllerRegistry;
import rs.lib.defer.Deferrer;
import rs.lib.core.event.Signal;
import rs.lib.timer.RsTimer;

/**
 * Controller bound to the thread that created it, with a queue of delayed calls sorted by due time.
 */
public abstract class GlThreadController implements Controller {

    private boolean disposed;
    @Override
    public synchronized boolean isDisposed() { return disposed; }
    public synchronized void setDisposed(boolean value) { disposed = value; }

    public final Thread getThread() { return ownerThread; }

    // Set when the owner is shutting down the GL thread; the renderer draws no more frames then.
    private volatile boolean stopping;
    public void setStopping(boolean value) { stopping = value; }
    public boolean isStopping() { return stopping; }

    public GlThreadController() {
        this.ownerThread = Thread.currentThread();
        ControllerRegistry.instance.register(this, ownerThread);
    }

    private final Deferrer dispatcher = new Deferrer(this);

    @Override
    public Deferrer getDeferrer() {
        return this.dispatcher;
    }

    private final Signal<?> changeSignal = new Signal<>();

    @Override
    public Signal getTicker() {
        return this.changeSignal;
    }

    /**
     * Asks the GL device for a frame (the device's requestRender): a view that renders only when
     * dirty draws one more frame, so processQueue runs.
     */
    public abstract void requestRender();

    private RsTimer frameTimer;

    /**
     * The frame timer, made on first use on this controller's thread: while it runs it asks for
     * a frame every 1/30 s, so the queue and the ticker run at that pace even when the view
     * renders only when dirty.
     */
    @Override
    public RsTimer getTimer() {
        if (frameTimer == null) {
            frameTimer = new RsTimer(1000 / 30);
            frameTimer.getTickSignal().add(e -> requestRender());
        }
        return frameTimer;
    }

    public void destroy() {
        if (frameTimer != null) {
            frameTimer.stop();
            frameTimer = null;
        }
        getDeferrer().dispose();
        eventTimeQueue.clear();
        eventTimeQueue = null;
        eventRunnableQueue.clear();
        eventRunnableQueue = null;
        ControllerRegistry.instance.unregister(this.ownerThread);
    }

    private final Thread ownerThread;
    private ArrayList<Function0<Unit>> eventRunnableQueue = new ArrayList<>();
    private ArrayList<Long> eventTimeQueue = new ArrayList<>();

    @Override
    public void callNextFrame(Function0<Unit> lambda) {
        // Runs inline when disposed or on the owner thread. Otherwise the call is queued with
        // callSoon.
        if (isDisposed()) {
            lambda.invoke();
        }
        else if (isAlive()) {
            lambda.invoke();
        } else {
            callSoon(lambda);
        }

    }

    /**
     * Queues the lambda to run after the given delay, ordered by due time.
     */
    @Override
    public void callWithDelay(Function0<Unit> lambda, long delay) {
        if (isDisposed()) return;
        // Only the owner thread may queue calls, unless the controller is disposed.
        if (!isAlive()) throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
        long time = System.currentTimeMillis() + delay;

        int size = this.eventTimeQueue.size();
        int index = -1;
        // The new call goes before the first entry that is strictly later, so calls due at the
        // same time keep FIFO order. Example: times [100, 200, 200, 300] and a new time of 200
        // give index 3.
        for (int i = 0; i < size; i++ ) {
            long queuedTime = this.eventTimeQueue.get(i);
            if (time < queuedTime) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            index = size;
        }

        // Both lists are parallel and must always be changed at the same index.
        this.eventRunnableQueue.add(index, lambda);
        this.eventTimeQueue.add(index, time);
    }

    @Override
    public void cancelCall(Function0<Unit> lambda) {
        if (this.eventRunnableQueue != null) {
            if (!isAlive()) throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
            int count = 0;

            // Removes every queued copy of the lambda. The cap of 1000 stops a runaway loop.
            while(count < 1000) {
                int index = this.eventRunnableQueue.indexOf(lambda);
                if (index == -1) {
                    return;
                }

                this.eventRunnableQueue.remove(index);
                this.eventTimeQueue.remove(index);
                ++count;
            }

            if (count == 1000) {
                AppLog.logSevere("removeCallbacks(), semms like an infinite loop");
            }

        }
    }

    public void processQueue() {
        if (Thread.currentThread() != this.ownerThread) {
            throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
        } else {
            // Due entries run in time order. The body drops the time and the loop update removes
            // and invokes the matching lambda. The loop stops at the first entry still in the
            // future, and calls queued during a pass run in that pass if already due.
            for (; this.eventTimeQueue.size() != 0; this.eventRunnableQueue.remove(0).invoke()) {
                long dueTime = this.eventTimeQueue.get(0);
                if (dueTime > System.currentTimeMillis()) {
                    break;
                }

                this.eventTimeQueue.remove(0);
            }

            // The ticker fires once per processQueue call, after the due calls have run.
            Signal ticker = getTicker();
            ticker.dispatch(null);
        }
    }

    /**
     * Runs the runnable on this controller's thread soon (callSoon for Java callers).
     */
    public void post(Runnable r) {
        callSoon(() -> {
            r.run();
            return Unit.INSTANCE;
        });
    }


    @Override
    public boolean isAlive() {
        // A disposed controller counts as alive, so callNextFrame then invokes calls at once. So
        // does a stopping one (the app tears its GL objects down from the main thread).
        return isDisposed() || isStopping() || this.ownerThread == Thread.currentThread();
    }


    @Override
    public void flush() {
        if (!isAlive()) {
            AppLog.log("thread=" + this.ownerThread + ", currentThread=" + Thread.currentThread());
            throw new IllegalThreadStateException("Not GL thread");
        }
    }
}
