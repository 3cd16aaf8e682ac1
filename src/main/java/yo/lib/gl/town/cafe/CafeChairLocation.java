/*
 * A cafe chair stored as a street location that also carries its seat point and a busy flag, which
 * the cafe reads when it hands out chairs.
 */
package yo.lib.gl.town.cafe;

import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLocation;

/**
 * A chair of the street cafe: where a man stands on the street to take it (x, z) and where he
 * sits (seatX, seatZ), facing the direction (1: left, 2: right).
 */
public class CafeChairLocation extends StreetLocation {
	public final float seatX;
	public final float seatZ;
	public Cafe cafe;
	public CafeTable table;
	/**
	 * Starts free and changes only through setBusy; Cafe's seating helpers read this flag but
	 * never set it.
	 */
	private boolean myIsBusy = false;

	public CafeChairLocation(String id, Street street, float x, float z, float seatX, float seatZ, int direction) {
		this.id = id;
		this.road = street;
		this.x = x;
		this.z = z;
		this.seatX = seatX;
		this.seatZ = seatZ;
		this.direction = direction;
	}

	public boolean isBusy() {
		return myIsBusy;
	}

	public void setBusy(boolean value) {
		myIsBusy = value;
	}
}
