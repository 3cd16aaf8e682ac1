/*
 * Configuration screen for the forecast widget: it passes a fixed kind value to the base activity
 * and starts from display options with controls shown.
 */
package yo.widget.forecast;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetDisplayOptions;

public class ForecastWidgetConfigurationActivity extends WidgetConfigurationActivity {

	public ForecastWidgetConfigurationActivity() {
		super(3);
		WidgetDisplayOptions o = new WidgetDisplayOptions();
		o.showControls = true;
		setWidgetSettings(o);
	}
}
