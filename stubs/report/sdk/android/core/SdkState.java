// Stand-in for report.sdk.android.core.SdkState (a reporting SDK, not served as a jar): whether the running app is debuggable.
package report.sdk.android.core;

import android.app.Application;
import android.content.pm.ApplicationInfo;

public final class SdkState {
    private SdkState() {
    }

    /** True when the current application's manifest marks it debuggable; false when there is no application. */
    public static boolean isDebuggable() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
