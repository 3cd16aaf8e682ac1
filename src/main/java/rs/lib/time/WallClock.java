/*
 * Keeps the previous refresh()'s wall and elapsed readings under the object's lock. The first call
 * only records them, because lastWallMs starts at -1.
 */
package rs.lib.time;

import android.os.SystemClock;

/**
 * The engine's wall clock. Each refresh() sets the device clock against the time that has passed
 * since the last refresh by SystemClock.elapsedRealtime(), which nobody can set: when the two
 * part by more than a minute, the device clock was set (by the user or the network), and
 * TimeUtils.onTimeChange is dispatched so that shown times are worked out again.
 */
public final class WallClock {
    public static final long JUMP_LIMIT_MS = 60 * 1000L;

    private long lastWallMs = -1;
    private long lastElapsedMs;

    public void refresh() {
        long wall = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        boolean jumped;
        synchronized (this) {
            // If 10 s passed on the elapsed clock but the wall clock moved 10 min, the gap is 590
            // s, above the 60 s limit, so the time counts as changed.
            jumped = lastWallMs != -1
                    && Math.abs((wall - lastWallMs) - (elapsed - lastElapsedMs)) > JUMP_LIMIT_MS;
            lastWallMs = wall;
            lastElapsedMs = elapsed;
        }
        if (jumped) {
            // The signal is dispatched outside the lock.
            TimeUtils.onTimeChange.dispatch(null);
        }
    }
}
