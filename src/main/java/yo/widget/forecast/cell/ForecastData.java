/*
 * Holds the values as plain public fields with no logic. Unset ints stay 0 and both enable flags
 * stay false, while fadeEnabled starts true and dayColor has a default.
 */
package yo.widget.forecast.cell;

/**
 * Layout of one forecast view, computed from its size: which cell layouts to use, how wide the
 * cells are and how many of them fit.
 */
public class ForecastData {
    public boolean enabled;
    public boolean cellsEnabled;
    /**
     * Time row cells draw their texts more opaque over a transparent background.
     */
    public boolean fadeEnabled = true;
    public int layoutId;
    public int dayCellLayoutId;
    public int liveDayCellLayoutId;
    public int timeCellLayoutId;
    public int dayCellWidth;
    public int liveDayCellWidth;
    /**
     * Day cells including today.
     */
    public int dayCellCount;
    /**
     * Most cells the time row may hold.
     */
    public int timeCellCount;
    public int highlightColor;
    /**
     * Tint of the selected day cell.
     */
    public int dayColor = 0xff117eb1;
}
