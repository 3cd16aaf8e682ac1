/*
 * Drives the mini widget on top of SmallWidgetController. It picks a regular or bold layout, and
 * when the host reports an orientation change it refreshes the view ids, the width and the
 * content.
 */
package yo.widget.small;

import android.content.Context;
import android.os.Bundle;

import app.R;
import yo.host.Host;
import yo.widget.WidgetInfo;

public class MiniWidgetController extends SmallWidgetController {

    public MiniWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "MiniWidgetController");
        // View ids must be set before any update, because createRemoteViews reads them for every
        // view it fills.
        setupViewIds();
        Host.getInstance().addOrientationListener(orientationListener);
    }

    private final Host.OrientationListener orientationListener = isLandscape -> {
        setupViewIds();
        updateMaxWidth(getWidgetOptions());
        requestUpdate();
    };

    @Override
    protected void onStop() {
        // Unregistered here so the host stops calling back into a stopped controller.
        Host.getInstance().removeOrientationListener(orientationListener);
        super.onStop();
    }

    @Override public void onOptionsChanged(Bundle newOptions) {
        // Ids are refreshed before the base class recomputes the width and requests an update.
        setupViewIds();
        super.onOptionsChanged(newOptions);
    }

    @Override
    protected int getLayoutId() {
            return getStyle().showControls ? R.layout.mini_widget_layout_bold : R.layout.mini_widget_layout;
    }

    private void setupViewIds() {
        ViewIds v = new ViewIds();
        v.backgroundId = R.id.widget_background;
        v.locationNameId = R.id.location_name;
        v.temperatureId = R.id.temperature;
        v.weatherIconId = R.id.weather_icon;
        setViewIds(v);
    }
}
