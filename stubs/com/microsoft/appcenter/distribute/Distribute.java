// Stand-in for App Center Distribute (not served as a jar): in-app updates; enabled once started
// through AppCenter.start (and, on a debuggable build, only when allowed).
package com.microsoft.appcenter.distribute;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.utils.async.AppCenterFuture;

public final class Distribute {
    private static boolean enabledForDebuggableBuild;

    public static void setEnabledForDebuggableBuild(boolean enabled) {
        enabledForDebuggableBuild = enabled;
    }

    public static AppCenterFuture<Boolean> isEnabled() {
        // Here the debuggable-build flag is required on every build, unlike App Center, where it
        // matters only for debuggable builds.
        return new AppCenterFuture<>(AppCenter.isStarted(Distribute.class) && enabledForDebuggableBuild);
    }
}
