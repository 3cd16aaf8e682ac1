/*
 * A door location tied to a walkway street and the car street in front. It builds the scripts that
 * take a man in or out.
 */
package yo.lib.gl.town.street;

import rs.lib.script.Script;

import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.man.Man;

/**
 * A house door on a street: men enter it from the walkway (street) and come out onto it; cars
 * stop for it on the car street in front.
 */
public class StreetDoorLocation extends DoorLocation {
	public StreetDoorLocation(StreetLife host, Door door, String id, Street street, CarStreet carStreet) {
		super(host, door, id);
		// road and carStreet are fields of the base location; the walkway becomes the road that
		// exit distances refer to.
		this.road = street;
		this.carStreet = carStreet;
	}

	@Override
	public Script createEnterScript(Man man) {
		StreetDoorScript script = new StreetDoorScript(this, man);
		// Entering uses door direction 3; the exit script below uses 4.
		script.doorScript.direction = 3;
		return script;
	}

	/**
	 * Out of the door onto the walkway, at distance (the z the man walks on to) or just in front of
	 * the street.
	 */
	@Override
	public Script createExitScript(Man man, float distance) {
		StreetDoorScript script = new StreetDoorScript(this, man);
		script.doorScript.direction = 4;
		// When no distance is given (NaN), the man stops one unit short of the walkway's smaller
		// depth z1.
		script.doorScript.z2 = Float.isNaN(distance) ? road.z1 - 1 : distance;
		return script;
	}
}
