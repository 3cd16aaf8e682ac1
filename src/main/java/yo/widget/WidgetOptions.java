/*
 * Stores a widget's size range as min and max width and height. It is built either from explicit
 * numbers in the order min width, min height, max width, max height, or from the options Bundle of
 * AppWidgetManager.
 */
package yo.widget;

import android.os.Bundle;

public class WidgetOptions {
    public int minWidth;
    public int minHeight;
    public int maxHeight;
    public int maxWidth;

    public Object clone() {
        return this.copy();
    }

    public WidgetOptions(int minW, int minH, int maxW, int maxH) {
        this.minWidth = minW;
        this.minHeight = minH;
        this.maxHeight = maxH;
        this.maxWidth = maxW;
    }

    /**
     * These are the AppWidgetManager option keys, in dp. A missing key gives 0.
     */
    public WidgetOptions(Bundle options) {
        this.maxWidth = options.getInt("appWidgetMaxWidth", 0);
        this.minWidth = options.getInt("appWidgetMinWidth", 0);
        this.maxHeight = options.getInt("appWidgetMaxHeight", 0);
        this.minHeight = options.getInt("appWidgetMinHeight", 0);
    }

    /**
     * Used only by copy to fill the fields directly.
     */
    private WidgetOptions() {
    }

    public String toString() {
        return String.format("WidgetOptions:maxW=%d,maxH=%d,minW=%d,minH=%d", this.maxWidth, this.maxHeight, this.minWidth, this.minHeight);
    }

    public WidgetOptions copy() {
        WidgetOptions v = new WidgetOptions();
        v.minWidth = this.minWidth;
        v.minHeight = this.minHeight;
        v.maxHeight = this.maxHeight;
        v.maxWidth = this.maxWidth;
        return v;
    }

    /**
     * Zero means the width was not reported, as with an options Bundle that lacked the key.
     */
    public boolean hasMinWidth() {
        return this.minWidth != 0;
    }
}
