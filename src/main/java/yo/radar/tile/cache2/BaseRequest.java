/*
 * Holds the outcome of one asynchronous load: a subclass implements load, runs its work on the
 * executor set beforehand, stores the result with setData and setSuccess, and dispatches callbacks
 * so listeners learn that the request is done.
 */
package yo.radar.tile.cache2;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import rs.lib.event.EventDispatcher;
import yo.radar.tile.RadarLayer;

public abstract class BaseRequest<T> {
    public static AtomicInteger instanceCount = new AtomicInteger();
    /**
     * Listeners added here run when a subclass dispatches it on completion; RequestManager.submit
     * registers its finish handler this way.
     */
    public EventDispatcher callbacks = new EventDispatcher();
    private boolean finished;

    private T data;
    private boolean success;
    private Executor executor;

    protected RadarLayer tileSource;


    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public abstract void load();

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public Executor getExecutor() {
        return executor;
    }

    public void setTileSource(RadarLayer tileSource) {
        this.tileSource = tileSource;
    }
}
