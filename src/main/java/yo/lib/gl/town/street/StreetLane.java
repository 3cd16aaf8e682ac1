/*
 * A lane of a car street: a fixed direction plus a depth band that initMap-style scaling turns
 * into pixels. Cars read the middle of the band as the lane's depth.
 */
package yo.lib.gl.town.street;

import java.util.List;

import yo.lib.gl.town.car.CarStreet;

/**
 * One lane of a car street: the direction cars drive (1 to the left, 2 to the right) and its
 * depth; pois are the places where cars may stop.
 */
public class StreetLane {
	public final int direction;
	public float z1;
	public float z2;
	public List<StreetLocation> pois;
	public CarStreet street;

	public StreetLane(int direction, float z) {
		this(direction, z, z);
	}

	public StreetLane(int direction, float z1, float z2) {
		this.direction = direction;
		this.z1 = z1;
		this.z2 = z2;
	}

	public void scale(float k) {
		// Only the depths scale; the direction stays fixed.
		z1 *= k;
		z2 *= k;
	}

	public float getZ() {
		// The middle of the band: z1=10, z2=30 gives 20.
		return (z1 + z2) / 2;
	}
}
