/*
 * Builds one process-wide object on the first init call and hands it out through getInstance,
 * which throws until then. The constructor takes the application context and makes a Handler and a
 * MainThreadController on the main looper. It also makes a cached pool of daemon threads, sets the
 * starting time format from the system's 12/24 hour setting, and gets the FirebaseAnalytics
 * instance. Time format changes go out through onTimeFormatChange only when the hour mode flips.
 * The network, main-thread and time queries read the system on each call and keep nothing.
 */
package rs.lib;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;
import rs.lib.event.EventDispatcher;
import rs.lib.thread.GlThreadController;
import rs.lib.thread.MainThreadController;
import rs.lib.time.TimeFormat;
import rs.lib.time.WallClock;

/**
 * The engine singleton: the application context, the main thread's controller, the GL thread's
 * queue, a pool for background work, the network state and the time format that screens show.
 * Engine.init(context) is called once, on the main thread, when the application starts.
 */
public final class Engine {
    /**
     * Written once, under the class lock, in init; hasInstance and getInstance read it without the
     * lock.
     */
    public static Engine instance;
    /**
     * A resource that failed to load at start (shown to the user instead of the landscape).
     */
    public static String resourceError;
    public static boolean libLoadFailed;

    private final Context context;
    private final Handler handler;
    public final MainThreadController mainThreadController;
    /**
     * The GL thread's controller, set by the renderer when its thread starts.
     */
    public GlThreadController glQueue;
    public final ExecutorService executor;
    public FirebaseAnalytics firebaseAnalytics;
    private TimeFormat timeFormat;
    public final EventDispatcher<Event> onTimeFormatChange = new EventDispatcher<>();
    /**
     * Tells when the device clock is set; refreshed when a server tells its time.
     */
    public final WallClock clock = new WallClock();

    private Engine(Context context) {
        // The application context is kept so the singleton does not hold an activity; the given
        // context is the fallback when it has none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Looper looper = Looper.getMainLooper();
        this.handler = new Handler(looper);
        this.mainThreadController = new MainThreadController(looper);
        // Daemon threads, so pending background work does not keep the JVM from exiting; the
        // cached pool reuses idle threads.
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Engine.executor");
            t.setDaemon(true);
            return t;
        });
        this.timeFormat = TimeFormat.parse(android.text.format.DateFormat.is24HourFormat(this.context) ? TimeFormat.format24 : TimeFormat.format12);
        // Callers log events through it without a null check.
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
    }

    /**
     * Synchronized so two first calls make only one Engine; later calls ignore their context and
     * return the first instance.
     */
    public static synchronized Engine init(Context context) {
        if (instance == null) {
            instance = new Engine(context);
        }
        return instance;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public static Engine getInstance() {
        Engine engine = instance;
        if (engine == null) {
            throw new IllegalStateException("Engine.init() has not been called");
        }
        return engine;
    }

    public Context getContext() {
        return context;
    }

    public AssetManager getAssets() {
        return context.getAssets();
    }

    /**
     * A Handler on the main thread.
     */
    public Handler getHandler() {
        return handler;
    }

    public boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network and a network that is not yet connected both count as unavailable.
        return info != null && info.isConnected();
    }

    public long getTime() {
        return System.currentTimeMillis();
    }

    /**
     * The engine holds no ad network: no interstitial is ever loaded.
     */
    public boolean isInterstitialReady() {
        return false;
    }

    public TimeFormat getTimeFormat() {
        return timeFormat;
    }

    /**
     * Listeners of onTimeFormatChange hear of it only when the 12/24 hour choice changes.
     */
    public void setTimeFormat(TimeFormat value) {
        if (value == null) {
            throw new IllegalArgumentException("timeFormat is null");
        }
        // A first value always counts as a change. A new format with the same 12/24 mode replaces
        // the old one silently, for example one 12-hour pattern replacing another.
        boolean changed = timeFormat == null || timeFormat.is24Hour() != value.is24Hour();
        timeFormat = value;
        if (changed) {
            onTimeFormatChange.dispatch(new Event(Event.Companion.getChange()));
        }
    }
}
