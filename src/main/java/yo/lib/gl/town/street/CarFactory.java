/*
 * Base factory for street cars, bound to a StreetLife. randomise() only logs an error and returns
 * null, so a working factory overrides it. The protected helpers build an ambulance or a rover and
 * check the weather for open cars.
 */
package yo.lib.gl.town.street;

import yo.lib.gl.town.car.Ambulance;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.Rover;
import yo.lib.model.weather.model.MomentWeather;

public class CarFactory {
	protected StreetLife myStreetLife;

	public CarFactory(StreetLife streetLife) {
		myStreetLife = streetLife;
	}
	
	public Car randomise() {
		rs.lib.AppLog.logSevere("CarFactory.randomise() not overridden");
		return null;
	}

    protected Ambulance createAmbulance() {
    	Ambulance ambulance = new Ambulance(myStreetLife);
		// Ambulances get a fixed 0.15 to 0.2 speed range and always have the beacon on.
		ambulance.getSpeedRange().set(0.15f, 0.2f);
		ambulance.setBeaconOn(true);
    	return ambulance;
    }

    protected Car createRover() {
    	Car rover = new Rover(myStreetLife);
    	// One rover in five gets a fixed speed of 0.3.
    	if(Math.random() < 0.2) {
    		rover.getSpeedRange().set(0.3f, 0.3f);
    	}
    	return rover;
    }

    protected boolean isConvertableWeather() {
    	MomentWeather weather = myStreetLife.stageModel.getWeather();
		// True only when the feels-like temperature is at least 20 and no precipitation is
		// present.
		return !(weather.feelsLikeTemperature.safeValue < 20 || weather.sky.precipitation.have());
    }

}
