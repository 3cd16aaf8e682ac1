// Stand-in for Play Core in-app updates (not served as a jar).
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    /**
     * The context is ignored here, unlike Play Core, whose manager is bound to the given context.
     */
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
