/*
 * Pairs a touch position with the millisecond time it was sampled.
 */
package yo.app.animation.physics;

import rs.lib.display.Point2;

public class TimedPoint {
	public long time;
	public Point2 point;
	
	public TimedPoint (long time, Point2 point) {
		this.time = time;
		this.point = point;
	}
}
