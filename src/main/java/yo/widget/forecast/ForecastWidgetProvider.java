/*
 * Broadcast receiver for the forecast widget; passes a fixed kind value to WidgetProvider.
 */
package yo.widget.forecast;

import yo.widget.WidgetProvider;

public class ForecastWidgetProvider extends WidgetProvider {

    public ForecastWidgetProvider() {
        super(3);
    }
}
