/*
 * Configures the nano widget's settings screen by passing 2 to the base activity and showing the
 * font section only above Jelly Bean.
 */
package yo.widget.small;

import android.os.Build;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetDisplayOptions;

public class NanoWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public NanoWidgetConfigurationActivity() {
        super(2);
        WidgetDisplayOptions o = new WidgetDisplayOptions();
        o.showFontSection = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN;
        setWidgetSettings(o);
    }
}
