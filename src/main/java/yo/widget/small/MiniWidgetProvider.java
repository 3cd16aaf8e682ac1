/*
 * Widget provider for the mini widget, passing 1 to the base provider.
 */
package yo.widget.small;

import yo.widget.WidgetProvider;

public class MiniWidgetProvider extends WidgetProvider {
    public MiniWidgetProvider() {
        super(1);
    }
}
