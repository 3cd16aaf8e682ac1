/*
 * Configuration screen that passes 6 to the base activity, always shows the controls section, and
 * offers the font section only on API levels above Jelly Bean.
 */
package yo.widget.clock;

import android.os.Build;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetDisplayOptions;

public class ClockSmallWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public ClockSmallWidgetConfigurationActivity() {
		super(6);
		WidgetDisplayOptions options = new WidgetDisplayOptions();
		options.showControls = true;
		options.showFontSection = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN;
		setWidgetSettings(options);
	}
}
