// Stand-in for App Center (not served as a jar): an answer, here known at once.
package com.microsoft.appcenter.utils.async;

public final class AppCenterFuture<T> {
    private final T value;

    public AppCenterFuture(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    /**
     * The consumer runs at once on the calling thread, unlike App Center, which calls it later on
     * the UI thread.
     */
    public void thenAccept(AppCenterConsumer<T> consumer) {
        consumer.accept(value);
    }
}
