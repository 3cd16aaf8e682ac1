/*
 * Produces random straight flight segments across the box for planes, in box-local coordinates.
 * The climb angle is either a fixed float or drawn from a FloatRange. Starting edge, direction and
 * height are chosen at random, and the end is clipped where the line would cross y = h.
 */
package yo.lib.gl.stage.sky.planes;

import rs.lib.FloatRange;
import rs.lib.geometry.LineSegment;
import rs.lib.util.RandomUtil;

public class PlaneEesGenerator {
	private PlaneBox myBox;
	/**
	 * Holds either a Float or a FloatRange; generateSegment checks which.
	 */
	private Object myAngle;

	public PlaneEesGenerator(PlaneBox box) {
		myBox = box;
		myAngle = 5f;
	}

	public void setAngle(Object value) {
		myAngle = value;
	}

	public LineSegment generateSegment() {
		float w = myBox.getWidth();
		float h = myBox.getHeight();

		float angle = 0;
		if (myAngle instanceof FloatRange) {
			FloatRange r = (FloatRange) myAngle;
			angle = RandomUtil.random(r.getMin(), r.getMax());
		} else {
			angle = (float) myAngle;
		}

		float x0 = 0;
		float y0 = 0;
		float x1 = 0;
		float y1 = 0;
		// 30% of flights start at a random x with y0 = 0 and head towards the farther side.
		if (Math.random() < 0.3f) {
			float wp = (float) (Math.random() * w);
			x0 = wp;
			if (wp < w / 2) {
				x1 = w;
			} else {
				x1 = 0;
				// mirror the angle for a right-to-left flight
				angle += (90 - angle) * 2;
			}
		} else {
			if (Math.random() < 0.5) {
				x0 = 0;
				x1 = w;
			} else {
				x0 = w;
				x1 = 0;
				angle += (90 - angle) * 2;
			}

			if (Math.random() < 0.5) {
				// The lower start keeps room for a 5-degree climb across the full width; the other
				// branch negates the angle and starts no lower than half that rise.
				y0 = RandomUtil.random(0, Math.max(0, h - (float) (Math.tan(5 * Math.PI / 180) * w)));
			} else {
				angle = -angle;
				float yl = (float) (Math.tan(5 * Math.PI / 180) * (w / 2));
				y0 = RandomUtil.random(yl, Math.max(yl, h));
			}
		}

		float tana = (float) Math.tan(angle * Math.PI / 180);

		// If the line would reach y = h before x1, it is cut short to end on that edge.
		if (tana != 0 && !((x1 - x0) * tana < h - y0)) {
			x1 = x0 + 1 / tana * (h - y0);
			y1 = h;
		} else {
			y1 = y0 + tana * (x1 - x0);
		}

		y0 -= myBox.getY();
		y1 -= myBox.getY();
		
		return new LineSegment(x0, y0, x1, y1);
	}
}
