package yo.host;

import android.app.Application;
import android.content.res.Configuration;

import rs.lib.DisplayConfig;

/**
 * The Application: the program's start. It installs the Host, which builds the rest.
 */
public class YoWindowApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DisplayConfig.init(this);
        Host.init(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Host.isInitialized()) {
            Host.getInstance().onConfigurationChanged(newConfig);
        }
    }
}
