// Stand-in for App Center (not served as a jar): a callback for an asynchronous answer.
package com.microsoft.appcenter.utils.async;

public interface AppCenterConsumer<T> {
    void accept(T value);
}
