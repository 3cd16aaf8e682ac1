/*
 * Holds a single value, the cell's moment, as a plain public field.
 */
package yo.widget.forecast.cell;

/**
 * One cell of the time row; timestamp is GMT, in milliseconds.
 */
public class CellInfo {
    public long timestamp;
}
