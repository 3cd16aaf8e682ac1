/*
 * Chooses a car for the Americana street by a weighted random pick over a list of builders, then
 * lets the car randomise itself. Each list entry pairs a weight with a lambda that builds and
 * configures one kind of car. Some classes therefore appear several times with different settings,
 * such as taxis with and without the taxi flag, or a plain and a police Ford Crown.
 */
package yo.lib.gl.americana.street;

import java.util.Arrays;
import java.util.List;

import rs.lib.util.RandomUtil;
import rs.lib.util.WeightedItem;

import yo.lib.gl.town.car.Bus;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.Fiat500;
import yo.lib.gl.town.car.FordCrown;
import yo.lib.gl.town.car.Hippobus;
import yo.lib.gl.town.car.Lorry;
import yo.lib.gl.town.car.MorrisMinor;
import yo.lib.gl.town.car.Mustang;
import yo.lib.gl.town.car.Pobeda;
import yo.lib.gl.town.car.SchoolBus;
import yo.lib.gl.town.car.Taxi;
import yo.lib.gl.town.car.WvBug;
import yo.lib.gl.town.street.CarFactory;
import yo.lib.gl.town.street.StreetLife;

public class AmericanaCarFactory extends CarFactory {
	/**
	 * The lambdas read myStreetLife only when their entry is picked, not when the list is built,
	 * so each car gets the street life current at pick time.
	 */
	private List<WeightedItem> carChances = Arrays.asList(
			new WeightedItem(0.2f, () -> new Pobeda(myStreetLife)),
			new WeightedItem(0.2f, () -> {
				Mustang mustang = new Mustang(myStreetLife);
				mustang.style = RandomUtil.pick(new int[] {1, 0});
				mustang.getSpeedRange().set(0.1f, 0.3f);
				return mustang;
			}),
			new WeightedItem(0.1f, () -> new FordCrown(myStreetLife)),
			new WeightedItem(0.1f, () -> new MorrisMinor(myStreetLife)),
			new WeightedItem(0.1f, () -> {
				MorrisMinor minor = new MorrisMinor(myStreetLife);
				minor.style = 2;
				return minor;
			}),
			new WeightedItem(0.1f, () -> {
				Taxi taxi = new Taxi(myStreetLife);
				taxi.taxi = false;
				return taxi;
			}),
			new WeightedItem(0.05f, () -> new WvBug(myStreetLife)),
			new WeightedItem(0.05f, () -> new Fiat500(myStreetLife)),
			new WeightedItem(0.2f, () -> {
				Taxi taxi = new Taxi(myStreetLife);
				taxi.taxi = true;
				return taxi;
			}),
			new WeightedItem(0.05f, () -> {
				Lorry lorry = new Lorry(myStreetLife);
				// Raises only the hot-dog entry of this lorry's style probabilities, to 0.6.
				lorry.styleProbabilities[Lorry.HOT_DOG] = 0.6f;
				return lorry;
			}),
			new WeightedItem(0.05f, () -> new Bus(myStreetLife)),
			new WeightedItem(0.01f, () -> {
				Hippobus hippobus = new Hippobus(myStreetLife);
				// About half of the hippobuses get the hippie flag.
				if (Math.random() < 0.5) {
					hippobus.hippie = true;
				}
				return hippobus;
			}),
			new WeightedItem(0.1f, () -> new SchoolBus(myStreetLife)),
			new WeightedItem(0.03f, () -> {
				FordCrown crown = new FordCrown(myStreetLife);
				crown.police = true;
				crown.setBeaconOn(true);
				// Police cars run with the beacon on, within a tighter speed range than the
				// default.
				crown.getSpeedRange().set(0.15f, 0.2f);
				return crown;
			}), new WeightedItem(0.01f, () -> createAmbulance()),
			new WeightedItem(0.1f, () -> createRover()));

	public AmericanaCarFactory(StreetLife model) {
		super(model);
	}

	@Override
	public Car randomise() {
		// The builder has fully configured the car before the car's own randomise is called.
		Car car = chooseCar();
		car.randomise();
		return car;
	}

	private Car chooseCar() {
		if (isConvertableWeather()) {
			if (Math.random() < 0.1) {
				MorrisMinor minor = new MorrisMinor(myStreetLife);
				minor.style = 1;
			}
		}
		return (Car) RandomUtil.weightedRandom(carChances);
	}

}
