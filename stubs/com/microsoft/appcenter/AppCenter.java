// Stand-in for App Center (not served as a jar): starting it only records the started services.
package com.microsoft.appcenter;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AppCenter {
    private static final List<Class<?>> started = new ArrayList<>();
    private static String appSecret;

    @SafeVarargs
    public static synchronized void start(Application application, String secret, Class<?>... services) {
        appSecret = secret;
        started.addAll(Arrays.asList(services));
    }

    public static synchronized boolean isConfigured() {
        return appSecret != null;
    }

    public static synchronized boolean isStarted(Class<?> service) {
        return started.contains(service);
    }
}
