/*
 * Spawns men riding bikes across randomly chosen streets from spring to autumn, between 7 and 24
 * local hours. Each spawn builds a Man and a Bike, picks a street and a direction, and places the
 * rider. It then hands both to a BikeRideScript that rides toward the far end of the street.
 */
package yo.lib.gl.town.street;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.bike.Bike;
import yo.lib.gl.town.bike.BikeRideScript;
import yo.lib.gl.town.man.Boy;
import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.model.location.climate.SeasonMap;

public class BikesController extends AbstractStreetSpawnController {
	private static final rs.lib.FloatRange DELAY_RANGE = new rs.lib.FloatRange(5000, 120000);

	public BikesController(StreetLife host) {
		super(host);
		myDelayRange = DELAY_RANGE;
	}

	@Override
	protected int doProvideSaturateCount() {
		// Only one start in ten gets a bike on the street right away.
		return Math.random() < 0.1 ? 1 : 0;
	}
	
	@Override
	protected void doSpawn(boolean isEntrance) {
		// About 40% of riders are boys, who get an age from 5 to 20.
		String creatureName = Math.random()<0.4 ? "boy" : "new_man";
		Man man = (Man)ClassicCreatureFactory.create(myHost.getCreatureContext(), creatureName);
		float vectorScale = myHost.getVectorScale();
		man.vectorScale = 0.35f * vectorScale;
	    man.canBeBig = false;
		if(man instanceof Boy) {
			man.age = RandomUtil.random(5, 20);
		}
		man.randomise();
		DisplayObjectContainer bikeSymbol = (DisplayObjectContainer)myHost.getActorsSpriteTree().buildDisplayObject("BikeSymbol");
		Bike bike = new Bike(myHost.getActorsSpriteTree(), myHost.getLandscapeView(), man, bikeSymbol);
		bike.build();

		Street street = myHost.getMenController().randomiseStreet();
		// Direction 2 rides toward x2 and its target lies one man width past x2; direction 1
		// targets one width before x1.
		int direction = (Math.random()<0.5) ? 2 : 1;
		man.setDirection(direction);

	    BikeRideScript script = new BikeRideScript(man, bike);
	    script.setTargetX(man.getDirection() == 2 ? street.x2 + man.getWidth() : street.x1 - man.getWidth());
	    
	    man.setWorldZ(street.randomiseZ());
	    // An entering rider starts one width outside the end opposite its target. Any other rider
	    // is placed at a random x on the street.
	    if(isEntrance) {
		    float x = man.getDirection() == 2 ? street.x1 - man.getWidth() : street.x2 + man.getWidth();
		    man.setWorldX(x);
	    }
	    else {
	    	man.setWorldX(street.randomiseX());
	    }
	    

		// Example: a random 200, vectorScale 1 (so man.vectorScale 0.35) and man scale 1 give a
		// speed of 200 * 0.35 / 1000 = 0.07.
		float speed = RandomUtil.random(140, 300) * man.vectorScale / 1000f;
		speed *= man.getScale();
		bike.setSpeed(speed);
	
		myHost.addActor(man);
		man.runScript(script);
	}

	@Override
	protected boolean doCanSpawn() {
		// Spawning is allowed only when the hour is above 7 and below 24 and the season is not
		// winter.
		float hour = myHost.stageModel.moment.getLocalRealHour();
		String season = myHost.stageModel.getDay().getSeasonId();
		if(hour <= 7 || hour >= 24) return false;
		if(season.equals(SeasonMap.SEASON_WINTER)) return false;
		return true;
	}

}
