/*
 * Adapts an EventDispatcher to a Runnable whose run dispatches a null event, so completion
 * callbacks can be posted to a Handler or an executor.
 */
package yo.radar.tile.cache2;

import rs.lib.event.EventDispatcher;

final class CallbackRunnable implements Runnable {
    private final EventDispatcher callback;

    private CallbackRunnable(EventDispatcher f) {
        callback = f;
    }

    static Runnable wrap(EventDispatcher c) {
        return new CallbackRunnable(c);
    }

    @Override
    public void run() {
        callback.dispatch(null);
    }
}
