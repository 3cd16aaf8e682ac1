/*
 * Builds the runtime state for one widget: its own Location for the saved location id, a
 * MomentModel over that location and a weather icon picker. dispose releases the models in reverse
 * order of creation.
 */
package yo.widget;

import rs.lib.DisplayConfig;

import yo.host.Host;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class WidgetModel {
    private WidgetInfo widgetInfo;
    private Location location;
    private MomentModel momentModel;
    protected WeatherIconPicker iconPicker;

    /**
     * widgetInfo.locationId must be non-null, or this throws IllegalStateException.
     */
    public WidgetModel(WidgetInfo widgetInfo) {
        this.widgetInfo = widgetInfo;
        this.location = new Location(Host.getInstance().getModel().getLocationManager(), "widget");
        if (widgetInfo.locationId == null) {
            throw new IllegalStateException("locationId is null");
        }
        this.location.setId(widgetInfo.locationId);
        this.location.weather.current.presentationSafeExpirationAge = true;
        // The current-weather and forecast updaters get the same connection-detection flag, taken
        // from the DisplayConfig check.
        boolean internetAvaliable = DisplayConfig.isNotXiaomi();
        this.location.weather.current.getAutoUpdater().setConnectionDetectionSupported(internetAvaliable);
        this.location.weather.forecast.getAutoUpdater().setConnectionDetectionSupported(internetAvaliable);
        this.momentModel = new MomentModel(this.location, "widget model, id=" + widgetInfo.id);
        this.iconPicker = new WeatherIconPicker();
    }

    /**
     * The moment model is released before the location it was built on. Afterwards getLocation and
     * getMomentModel return null.
     */
    public void dispose() {
        this.momentModel.dispose();
        this.momentModel = null;
        this.location.dispose();
        this.location = null;
    }

    public Location getLocation() {
        return this.location;
    }

    public MomentModel getMomentModel() {
        return this.momentModel;
    }

    public WidgetInfo getWidgetInfo() {
        return this.widgetInfo;
    }

    public WeatherIconPicker getIconPicker() {
        return this.iconPicker;
    }
}
