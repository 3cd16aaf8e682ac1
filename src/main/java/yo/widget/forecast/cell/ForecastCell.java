/*
 * Base type for forecast widget cells: shared colours, alpha, image resource and layout id. Each
 * subclass turns these into remote views.
 */
package yo.widget.forecast.cell;

import android.content.Context;
import android.widget.RemoteViews;

import rs.lib.Engine;

public abstract class ForecastCell {
    public float alpha = 255;
    public int backgroundColor = 0;
    public int textColor = 0xffffffff;
    public int imageResource;
    protected int layoutId;

    /**
     * Taken from the Engine singleton when the cell is constructed.
     */
    protected Context context = Engine.getInstance().getContext();

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public abstract RemoteViews buildViews();
}
