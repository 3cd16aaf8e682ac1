/*
 * Holds the input bounds for a layout pass; by default the position is at the origin, the size is
 * unbounded and the preferred size is left to the layout.
 */
package rs.lib.gl.scroll.layout;

/**
 * Where a layout places its items (x, y), the size bounds, and a preferred width and height (NaN
 * when the layout decides).
 */
public class LayoutConstraints {
    public float x = 0;
    public float y = 0;
    public float minWidth = 0;
    public float minHeight = 0;
    public float maxWidth = Float.POSITIVE_INFINITY;
    public float maxHeight = Float.POSITIVE_INFINITY;
    public float width = Float.NaN;
    public float height = Float.NaN;
}
