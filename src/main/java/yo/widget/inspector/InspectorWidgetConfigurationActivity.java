/*
 * Configures widgets of kind 4: the constructor turns on the controls option, shows the font
 * section only above Jelly Bean, and passes these options to the base activity.
 */
package yo.widget.inspector;

import android.os.Build;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetDisplayOptions;

public class InspectorWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public InspectorWidgetConfigurationActivity() {
		super(4);
		WidgetDisplayOptions options = new WidgetDisplayOptions();
		options.showControls = true;
		options.showFontSection = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN;
		setWidgetSettings(options);
	}
}
