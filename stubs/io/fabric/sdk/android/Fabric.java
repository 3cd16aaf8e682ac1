// Stand-in for io.fabric.sdk.android.Fabric (SDK kit host, not served as a jar): remembers that it
// was set up with its kits and logs it; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static volatile boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void with(Context context, Object... kits) {
        initialized = true;
        Log.d("Fabric", "initialized with " + kits.length + " kit(s)");
    }
}
