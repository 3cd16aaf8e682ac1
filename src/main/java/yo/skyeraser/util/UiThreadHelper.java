/*
 * All callers share one Handler on the main looper, created lazily on the first use.
 */
package yo.skyeraser.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread after the current message.
 */
public class UiThreadHelper {
    private static Handler handler;

    /**
     * synchronized keeps two threads calling at once from creating two handlers.
     */
    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void post(Runnable runnable) {
        getHandler().post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMs) {
        getHandler().postDelayed(runnable, delayMs);
    }
}
