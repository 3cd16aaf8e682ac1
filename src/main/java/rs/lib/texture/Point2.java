/*
 * A mutable two-float point that starts at (0, 0) when built without arguments.
 */
package rs.lib.texture;

public class Point2 {
    public Point2() {
        x = 0;
        y = 0;
    }

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float x;
    public float y;
}
