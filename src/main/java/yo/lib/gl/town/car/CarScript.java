/*
 * Base actor script bound to one car, which it keeps typed as Car for subclasses.
 */
package yo.lib.gl.town.car;

import rs.lib.gl.actor.ActorScript;

/**
 * A script that drives one car.
 */
public class CarScript extends ActorScript {
	protected Car myCar;

	public CarScript(Car car) {
		super(car);
		myCar = car;
	}

	public Car getCar() {
		return myCar;
	}
}
