/*
 * Configuration screen that passes 5 to the base activity, always shows the controls section, and
 * offers the font section only above Jelly Bean.
 */
package yo.widget.clock;

import android.os.Build;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetDisplayOptions;

public class ClockWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public ClockWidgetConfigurationActivity() {
		super(5);
		WidgetDisplayOptions options = new WidgetDisplayOptions();
		options.showControls = true;
		options.showFontSection = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN;
		setWidgetSettings(options);
	}
}
