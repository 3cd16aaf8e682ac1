/*
 * Wraps the AppWidgetManager pin request for the clock widget. isSupported checks both the API
 * level and the launcher. requestPin repeats that check before asking, so it returns false instead
 * of calling requestPinAppWidget where the call is unavailable.
 */
package yo.host.ui.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;

import yo.widget.clock.ClockWidgetProvider;

/**
 * Asks the launcher to pin the app's clock widget to the home screen (API 26 and later, when the
 * launcher supports it).
 */
public class PinHelper {
    private final Activity activity;

    public PinHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean isSupported() {
        // The API level is checked first, so isRequestPinAppWidgetSupported is never reached below
        // API 26.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppWidgetManager.getInstance(activity).isRequestPinAppWidgetSupported();
    }

    /** True when the launcher was asked; it then shows its own confirmation. */
    public boolean requestPin() {
        if (!isSupported()) {
            return false;
        }
        ComponentName provider = new ComponentName(activity, ClockWidgetProvider.class);
        // No extras and no success callback are passed, so the app is not told whether the user
        // placed the widget.
        return AppWidgetManager.getInstance(activity).requestPinAppWidget(provider, null, null);
    }
}
