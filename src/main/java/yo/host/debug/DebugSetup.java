/*
 * Installs StrictMode policies that only log. The thread policy applies to the calling thread and
 * detects every kind of violation; the VM policy covers unclosed closables process-wide.
 */
package yo.host.debug;

import android.app.Application;
import android.os.StrictMode;

/**
 * Debug builds report slow main-thread work and leaked resources in the log.
 */
public class DebugSetup {
    public static void install(Application application) {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedClosableObjects().penaltyLog().build());
    }
}
