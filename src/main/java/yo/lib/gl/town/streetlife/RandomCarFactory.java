/*
 * Supplies a random street car for the town. It draws one entry from a weighted table of
 * constructors, builds that car on demand for the owning street life, and then lets the car
 * randomise itself. A few entries adjust the new car before returning it: a taxi flag, a coin-flip
 * bus or hippie variant, and a police Fiat500 with its beacon on.
 */
package yo.lib.gl.town.streetlife;

import java.util.Arrays;
import java.util.List;

import rs.lib.util.WeightedItem;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.car.Bus;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.Fiat500;
import yo.lib.gl.town.car.Hippobus;
import yo.lib.gl.town.car.Kopeika;
import yo.lib.gl.town.car.Lorry;
import yo.lib.gl.town.car.Taxi;
import yo.lib.gl.town.car.WvBug;
import yo.lib.gl.town.street.CarFactory;
import yo.lib.gl.town.street.StreetLife;

public class RandomCarFactory extends CarFactory {

	public RandomCarFactory(StreetLife streetLife) {
		super(streetLife);
	}
	
	@Override
	public Car randomise() {
		// The weighted pick must yield a Car, because the result is cast here. Only after that
		// cast is randomise called on it.
		Car car = (Car) RandomUtil.weightedRandom(weightedCarTypes);
		car.randomise();
		return car;
	}
	
	/**
	 * Each lambda reads myStreetLife only when it is invoked, so building this list during field
	 * initialisation, after the super constructor has run, is fine. The weights add up to 0.75.
	 * For example, a WvBug carries 20 times the weight of a police car.
	 */
	private List<WeightedItem> weightedCarTypes = Arrays.asList(
		new WeightedItem(0.2f, () -> {
			return new WvBug(myStreetLife);
		}),
		new WeightedItem(0.2f, () -> {
			return new Fiat500(myStreetLife);
		}),
		new WeightedItem(0.1f, () -> {
			return new Kopeika(myStreetLife);
		}),
		new WeightedItem(0.1f, () -> {
			Taxi taxi = new Taxi(myStreetLife);
			taxi.taxi = true;
			return taxi;
		}),
		new WeightedItem(0.05f, () -> {
			return new Lorry(myStreetLife);
		}),
		new WeightedItem(0.05f, () -> {
			Bus bus = new Bus(myStreetLife);
			// Each bus has an even chance of being a double-decker.
			if (Math.random() < 0.5) {
				bus.doubleDecker = true;
			}
			return bus;
		}),
		new WeightedItem(0.01f, () -> {
			Hippobus hb = new Hippobus(myStreetLife);
			if (Math.random() < 0.5) {
				hb.hippie = true;
			}
			return hb;
		}),
		new WeightedItem(0.01f, () -> {
			Fiat500 police = new Fiat500(myStreetLife);
			police.police = true;
			police.setBeaconOn(true);
			// The police car's speed range is narrowed to 0.15 to 0.2.
			police.getSpeedRange().set(0.15f, 0.2f);
			return police;
		}),
		new WeightedItem(0.01f, () -> {
			return createAmbulance();
		}),
		new WeightedItem(0.02f, () -> {
			return createRover();
		})
	);


}
