/*
 * Treats a point as covered by the polyline when, within the x span of a segment, its y is greater
 * than the segment's linearly interpolated y; points outside every span are not covered.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.display.Point2;

public class SkyLine {
	private Point2[] myPoints;

	public SkyLine(Point2[] points) {
		myPoints = points;
	}

	public boolean isCovered(Point2 point) {
		boolean covered = false;
		Point2 previous = null;
		for (Point2 p : myPoints) {
			if (previous == null) {
				previous = p;
				continue;
			}
			if (point.getX() >= previous.getX() && point.getX() <= p.getX()) {
				// Between (0,10) and (10,30), x = 5 interpolates to 20, so a point at (5,25) is
				// covered.
				float pointY = previous.getY() + (point.getX() - previous.getX()) * (p.getY() - previous.getY()) / (p.getX() - previous.getX());
				if (point.getY() > pointY) {
					covered = true;
					break;
				}
			}
			previous = p;
		}
		return covered;
	}
}
