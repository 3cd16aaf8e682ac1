/*
 * Carries the output sizes of a layout pass, both measured and final.
 */
package rs.lib.gl.scroll.layout;

/**
 * What a layout pass measured (the content size) and the size it settled on.
 */
public class LayoutResult {
    public float measuredWidth;
    public float measuredHeight;
    public float width;
    public float height;
}
