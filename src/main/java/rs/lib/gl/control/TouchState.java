/*
 * Records a touch's time and target point, plus x and y offsets that start at zero.
 */
package rs.lib.gl.control;

import rs.lib.display.Point2;

public class TouchState {
    public float offsetX = 0;
    public float offsetY = 0;
    public long time;
    public Point2 target;

    public TouchState(long time, Point2 target) {
        this.time = time;
        this.target = target;
    }
}
