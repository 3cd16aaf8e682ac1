// Stand-in for io.fabric.sdk.android.Fabric (SDK kit host, not served as a jar): remembers that it
// was set up with its kits and logs it, and tells whether the app is debuggable; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class Fabric {
    private static volatile boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void with(Context context, Object... kits) {
        // Only sets the flag and logs the count; the context and kits are ignored, unlike Fabric,
        // which starts each kit.
        initialized = true;
        Log.d("Fabric", "initialized with " + kits.length + " kit(s)");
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
