package yo.widget.inspector;

import yo.widget.WidgetProvider;

public class InspectorWidgetProvider extends WidgetProvider {

	public InspectorWidgetProvider() {
		// 4 matches the value passed by InspectorWidgetConfigurationActivity.
		super(4);
	}

}
