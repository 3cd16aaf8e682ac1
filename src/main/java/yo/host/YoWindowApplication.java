/*
 * Sets up process-wide pieces when the process starts and forwards configuration changes to the
 * Host.
 */
package yo.host;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import rs.lib.DisplayConfig;
import yo.lib.model.location.database.MainExecutor;

/**
 * The Application: the program's start. It installs the Host, which builds the rest.
 */
public class YoWindowApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // DisplayConfig and the main-thread executor are set up before Host.init runs.
        DisplayConfig.init(this);
        MainExecutor.Companion.init(new Handler(Looper.getMainLooper()));
        Host.init(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change that arrives before Host.init has run is ignored, so it never
        // reaches an instance that does not exist yet.
        if (Host.isInitialized()) {
            Host.getInstance().onConfigurationChanged(newConfig);
        }
    }
}
