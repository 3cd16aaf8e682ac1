/*
 * Runs callbacks on one Looper thread for callers on any thread. callWithDelay wraps each callback
 * in a Runnable, records it under the callback in the posted map and posts it to the Handler. The
 * Runnable takes itself out of the map before invoking the callback, and cancelCall removes every
 * still-pending Runnable of a callback from the Handler. dispose() stops the timer, drops
 * everything queued and unregisters the thread. After that, new calls are ignored and any Runnable
 * already running skips its callback.
 */
package rs.lib.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.task.Task2;
import rs.lib.core.event.Signal;
import rs.lib.defer.Controller;
import rs.lib.defer.ControllerRegistry;
import rs.lib.defer.Deferrer;
import rs.lib.timer.RsTimer;

/**
 * Controller of a Looper thread (the main thread): calls are posted to the looper through a
 * Handler, so callSoon may be called from any thread. It registers itself as the controller of the
 * looper's thread.
 */
public class MainThreadController implements Controller {
    private final Handler handler;
    private final Thread thread;
    private final Deferrer deferrer;
    private final Signal<Object> ticker;
    private final ArrayList<Task2> listeners = new ArrayList<>();
    // Posted runnables by callback, so cancelCall can take them back.
    private final Map<Function0<Unit>, ArrayList<Runnable>> posted = new HashMap<>();
    /**
     * Volatile because it is written by dispose() and read on posting threads and on the looper.
     */
    private volatile boolean disposed;
    private RsTimer timer;

    public MainThreadController(Looper looper) {
        this.handler = new Handler(looper);
        this.thread = looper.getThread();
        ControllerRegistry.instance.register(this, thread);
        this.deferrer = new Deferrer(this);
        this.ticker = new Signal<>();
    }

    public final Handler getHandler() {
        return handler;
    }

    public final Thread getThread() {
        return thread;
    }

    /**
     * The listener runs once, on this thread, after the calls already posted.
     */
    @Override
    public void addListener(Task2 task) {
        synchronized (listeners) {
            listeners.add(task);
        }
        // Every addListener posts a drain. The first drain to run starts all waiting tasks, so
        // later drains may find the list empty.
        handler.post(() -> {
            Task2[] list;
            synchronized (listeners) {
                list = listeners.toArray(new Task2[0]);
                listeners.clear();
            }
            for (Task2 t : list) {
                t.start();
            }
        });
    }

    /**
     * Runs the callback at once when called on this thread, otherwise posts it.
     */
    @Override
    public void callNextFrame(Function0<Unit> callback) {
        // On this thread the callback runs synchronously inside the call; from any other thread it
        // is queued.
        if (isAlive()) {
            callback.invoke();
        } else {
            callSoon(callback);
        }
    }

    @Override
    public void callSoon(Function0<Unit> callback) {
        callWithDelay(callback, 0);
    }

    /**
     * callSoon for a Runnable (Java callers with a lambda that returns nothing).
     */
    public void post(Runnable r) {
        callSoon(() -> {
            r.run();
            return kotlin.Unit.INSTANCE;
        });
    }


    @Override
    public void callWithDelay(Function0<Unit> callback, long delay) {
        if (disposed) {
            return;
        }
        // The holder lets the Runnable refer to itself, so it can take itself out of the posted
        // list.
        Runnable[] holder = new Runnable[1];
        holder[0] = () -> {
            // Removed before invoking, so a cancelCall made by the callback itself does not try to
            // remove this finished Runnable.
            synchronized (posted) {
                ArrayList<Runnable> list = posted.get(callback);
                if (list != null) {
                    list.remove(holder[0]);
                    if (list.isEmpty()) {
                        posted.remove(callback);
                    }
                }
            }
            if (!disposed) {
                callback.invoke();
            }
        };
        // The same callback posted several times gets one Runnable per post, and cancelCall
        // removes them all together.
        synchronized (posted) {
            ArrayList<Runnable> list = posted.get(callback);
            if (list == null) {
                list = new ArrayList<>();
                posted.put(callback, list);
            }
            list.add(holder[0]);
        }
        if (delay <= 0) {
            handler.post(holder[0]);
        } else {
            handler.postDelayed(holder[0], delay);
        }
    }

    @Override
    public void cancelCall(Function0<Unit> callback) {
        ArrayList<Runnable> list;
        synchronized (posted) {
            // The list is taken out under the lock, and the Handler calls are made outside it.
            list = posted.remove(callback);
        }
        if (list != null) {
            for (Runnable r : list) {
                handler.removeCallbacks(r);
            }
        }
    }

    /**
     * Throws when called off this thread.
     */
    @Override
    public void flush() {
        // Only checks the thread; nothing queued is run.
        if (!isAlive()) {
            throw new IllegalThreadStateException("Not the controller thread, thread=" + Thread.currentThread() + ", expected=" + thread);
        }
    }

    @Override
    public Deferrer getDeferrer() {
        return deferrer;
    }

    @Override
    public Signal getTicker() {
        return ticker;
    }

    /**
     * This thread draws no frames: while the timer runs, each of its ticks dispatches the ticker.
     */
    @Override
    public RsTimer getTimer() {
        if (timer == null) {
            // A period of 1000 / 30 = 33 ms, about 30 ticks a second. The timer is made here but
            // not started.
            timer = new RsTimer(1000 / 30);
            timer.getTickSignal().add(e -> ticker.dispatch(null));
        }
        return timer;
    }

    @Override
    public boolean isAlive() {
        return Thread.currentThread() == thread;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        disposed = true;
        // A null token removes every callback and message posted through this Handler.
        handler.removeCallbacksAndMessages(null);
        synchronized (posted) {
            posted.clear();
        }
        deferrer.dispose();
        ControllerRegistry.instance.unregister(thread);
    }
}
