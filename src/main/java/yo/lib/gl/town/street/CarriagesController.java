/*
 * Spawns women pushing baby carriages during the day outside winter. Each spawn configures a
 * woman, places her on a random street location or entrance, and builds a Carriage placed next to
 * her with her scale, direction, speed and depth. It then runs a StreetWalkScript that disposes
 * her on exit. Her disposal also disposes the carriage.
 */
package yo.lib.gl.town.street;

import rs.lib.DirectionMath;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;

import yo.lib.gl.town.carriage.Carriage;
import yo.lib.gl.town.creature.StreetWalkScript;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.WomanBody;
import yo.lib.model.location.climate.SeasonMap;

public class CarriagesController extends AbstractStreetSpawnController {
	private static final rs.lib.FloatRange DELAY_RANGE = new rs.lib.FloatRange(5000, 300000);

	public CarriagesController(StreetLife host) {
		super(host);
		myDelayRange = DELAY_RANGE;
	}
	
	@Override
	protected int doProvideSaturateCount() {
		// One start in ten places a single carriage walker at once.
		boolean needSpawn = (float)Math.random() < 0.1;
		return needSpawn ? 1 : 0;
	}
	
	@Override
	public void doSpawn(boolean isEntrance) {
		float vectorScale = myHost.getVectorScale();
		float scale = 0.35f * vectorScale;
		final MenController menController = myHost.getMenController();
		Man man = menController.getFactory().createMan("woman");
		// Profile projection, fixed height and no umbrella keep the woman's pose consistent with
		// pushing a carriage.
		man.profileProjection = true;
		man.randomHeight = false;
		man.canBeBig = false;
		man.canHoldUmbrella = false;
		((WomanBody)man.getManBody()).primaryHandBehavior = WomanBody.HAND_BABY_CARRIAGE;
		man.randomise();
		Street street = menController.randomiseStreet();
		StreetLocation location = isEntrance ? menController.randomiseStreetEntrance(street) : menController.randomiseStreetLocation(street);
		man.selectStreetLocation(location);
		
		final Carriage carriage = new Carriage(myHost);
		carriage.randomise();
	    
		// The carriage has no script of its own. It is torn down when the woman is disposed, and
		// the check keeps it from being disposed twice.
		man.onDisposed.add(new Listener<Event>() { public void onEvent (Event e) {
        	if(!carriage.isDisposed()) {
        		carriage.dispose();
        	}
		}});
		
		carriage.setScale(man.getIdentityScale());
	    carriage.setDirection(man.getDirection());
		// The man's x speed is refreshed first so the carriage copies the current magnitude.
		man.updateXSpeed();
		carriage.xSpeed = Math.abs(man.xSpeed);
	    carriage.setWorldY(man.getWorldY());
	    carriage.setWorldZ(man.getWorldZ());
	    // Example: vectorScale 1 and carriage scaleX 1 give an offset of 0.35 * 68 = 23.8 world
	    // units added to the woman's x.
	    float offset = scale * 68 * carriage.getScaleX();
	    carriage.setWorldX(man.getWorldX() + offset);
	    
	    myHost.addActor(carriage);
	    // On entrance, both are moved back along the walking direction by the offset plus half the
	    // carriage width. This lets the pair enter from off the street together.
	    if(isEntrance) {
	    	float dx = offset + carriage.getWidth() / 2 * DirectionMath.sign(man.getDirection());
	    	man.setWorldX(man.getWorldX() - dx);
	    	carriage.setWorldX(carriage.getWorldX() - dx);
	    }
	    
	    carriage.start();
		
	    StreetWalkScript script = new StreetWalkScript(man, street);
	    man.autoDisposeOnExit = true;
	    man.runScript(script);
	}

	
	@Override
	protected boolean doCanSpawn() {
		float hour = myHost.stageModel.moment.getLocalRealHour();
		String season = myHost.stageModel.getDay().getSeasonId();
		// Spawning is allowed only when the hour is above 8.5 and below 20 and the season id
		// differs from the winter id.
		if(hour > 8.5 && hour < 20 && season != SeasonMap.SEASON_WINTER) {
			return true;
    	}
    	return false;
	}
}
