/*
 * Drives the nano widget, picking one of four layouts from the bold-controls style and from
 * whether the widget is tall enough for a larger variant. setupViewIds reads the height from the
 * widget options and leaves a largeLayout flag, which getLayoutId then reads. setupViewIds runs at
 * construction, on orientation change and on options change.
 */
package yo.widget.small;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import app.R;
import yo.host.Host;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;

public class NanoWidgetController extends SmallWidgetController {
    /**
     * Orientation decides which height bound applies, so the ids are rebuilt before the update.
     */
    private final Host.OrientationListener orientationListener = isLandscape -> {
        setupViewIds();
        requestUpdate();
    };

    public NanoWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "NanoWidgetController");
        setupViewIds();
        Host.getInstance().addOrientationListener(orientationListener);
    }

    @Override
    protected void onStop() {
        Host.getInstance().removeOrientationListener(orientationListener);
        super.onStop();
    }

    @Override public void onOptionsChanged(Bundle newOptions) {
        setupViewIds();
        super.onOptionsChanged(newOptions);
    }

    private void setupViewIds() {
        ViewIds v = new ViewIds();
        // Below Jelly Bean largeLayout stays false and the small layouts are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle bundle = getWidgetOptions();
            WidgetOptions options = new WidgetOptions(bundle);
            // Options already held by the controller take precedence over ones parsed from the
            // bundle.
            if(getOptions() != null) options = getOptions();
            Configuration configuration = context.getResources().getConfiguration();
            boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
            int height = isPortrait ? options.maxHeight : options.minHeight;

            // For example, portrait with maxHeight 70 gives the large layout, while landscape with
            // minHeight 60 does not.
            int cellHeight = 68;
            if(height >= cellHeight) v.largeLayout = true;
        }

        v.backgroundId = R.id.widget_background;
        v.locationNameId = R.id.location_name;
        v.temperatureId = R.id.temperature;
        v.weatherIconId = R.id.weather_icon;
        setViewIds(v);
    }

    @Override
    protected int getLayoutId() {
        int result;
        boolean showControls = getStyle().showControls;

        if(!showControls) {
            result = R.layout.nano_widget_layout;
        }
        else {
            result = R.layout.nano_widget_layout_bold;
        }

        // The large layout replaces the regular one and keeps the bold variant when controls are
        // shown.
        if(getViewIds() != null && getViewIds().largeLayout) {
            result = R.layout.nano_widget_layout_58;
            if(showControls) {
                result = R.layout.nano_widget_layout_58_bold;
            }
        }

        return result;
    }
}
