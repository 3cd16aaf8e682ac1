/*
 * Small helpers for the current thread, the wall clock and the controller that the registry
 * reports as current.
 */
package rs.lib.core;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.defer.Controller;
import rs.lib.defer.ControllerRegistry;

public final class SystemUtils {
    public static final Number getThreadId() {
        Thread thread = Thread.currentThread();
        Intrinsics.checkExpressionValueIsNotNull(thread, "Thread.currentThread()");
        return thread.getId();
    }

    /**
     * Uses Thread.toString, so the result carries more than the bare thread name.
     */
    public static final String getThreadName() {
        String name = Thread.currentThread().toString();
        Intrinsics.checkExpressionValueIsNotNull(name, "Thread.currentThread().toString()");
        return name;
    }

    /**
     * Throws a null pointer exception instead of returning null when the registry has no current
     * controller, so callers need no null check.
     */
    public static final Controller getActiveStage() {
        Controller currentController = ControllerRegistry.instance.currentController();
        if (currentController != null) {
            return currentController;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    public static final long getTimeMillis() {
        return System.currentTimeMillis();
    }
}
