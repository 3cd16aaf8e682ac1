/*
 * A street whose lanes point back to it, are scaled along with it, and can be looked up by driving
 * direction.
 */
package yo.lib.gl.town.car;

import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLane;

/**
 * A street with a roadway: its lanes, each with its driving direction and depth.
 */
public class CarStreet extends Street {
	public final StreetLane[] lanes;

	public CarStreet(float x1, float x2, float za, float zb, StreetLane[] lanes) {
		super(x1, x2, za, zb);
		this.lanes = lanes;
		// Back-links every lane to this street, so code that holds a lane can reach its street.
		for (StreetLane lane : lanes) lane.street = this;
	}

	@Override
	public void scale(float k) {
		super.scale(k);
		for (StreetLane lane : lanes) lane.scale(k);
	}

	/**
	 * The lane that runs in the given direction, or the first one.
	 */
	public StreetLane findLane(int direction) {
		for (StreetLane lane : lanes) {
			if (lane.direction == direction) return lane;
		}
		// Falls back to the first lane when none runs that way, and returns null only when there
		// are no lanes at all.
		return lanes.length == 0 ? null : lanes[0];
	}
}
