/*
 * Widget provider that passes 5 to the base WidgetProvider, the same value its configuration
 * activity uses.
 */
package yo.widget.clock;

import yo.widget.WidgetProvider;

public class ClockWidgetProvider extends WidgetProvider {
	public ClockWidgetProvider() {
		super(5);
	}
}
