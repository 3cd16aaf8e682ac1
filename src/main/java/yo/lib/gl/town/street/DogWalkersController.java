/*
 * Spawns people walking a dog, during hours after 7 and before 24. Each spawn creates a
 * profile-projected man at a random street location or entrance, and a dog at the same depth and
 * speed, placed ahead of him or sometimes behind. Both run separate StreetWalkScripts toward the
 * same anchor and dispose themselves on exit.
 */
package yo.lib.gl.town.street;

import rs.lib.DirectionMath;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.creature.StreetWalkScript;
import yo.lib.gl.town.dog.Dog;
import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.NewMan;
import yo.lib.gl.town.man.Woman;

public class DogWalkersController extends AbstractStreetSpawnController {
	private static final rs.lib.FloatRange DELAY_RANGE = new rs.lib.FloatRange(5000, 240000);

	public DogWalkersController(StreetLife host) {
		super(host);
		myDelayRange = DELAY_RANGE;
	}
	
	@Override
	protected int doProvideSaturateCount() {
		// r below 0.1 gives one walker at start, and below 0.0001 gives two.
		int result = 0;
		float r = (float)Math.random();
		if(r < 0.10f) {
			result++;
		}
		if(r < 0.0001) {
			result += 1;
		}
		return result;
	}
	
	@Override
	protected void doSpawn(boolean isEntrance) {
		MenController menController = myHost.getMenController();
		Man man = menController.getFactory().createForType(1);
		man.getManBody();
		man.profileProjection = true;
		man.randomise();
		Street street = menController.randomiseStreet();
		StreetLocation location = isEntrance ? menController.randomiseStreetEntrance(street) :  menController.randomiseStreetLocation(street);
		man.selectStreetLocation(location);
		
		Dog dog = (Dog)ClassicCreatureFactory.create(myHost.getCreatureContext(), "dog");
		dog.randomise();
		dog.getDogBody().selectArmature("Profile");
		float vectorScale = myHost.getVectorScale();
		float dogScale = 0.35f * vectorScale;
		dog.vectorScale = dogScale;
		dog.animationXSpeed = 20 / dogScale;
		boolean bigDog = false;
		// Women's dogs are shrunk half of the time. NewMan walkers get an enlarged dog half of the
		// time, and that dog is marked big.
		if(man instanceof Woman) {
			if(Math.random() < 0.5) {
				dog.setScale(0.71428573f);
			}
		}
		else if(man instanceof NewMan) {
			if(Math.random() < 0.5) {
				dog.setScale(1.4285715f);
				bigDog = true;
			}
		}
		// The gap shrinks with depth. Example: focal length 500, location z 1000 and a random 20
		// give 10 world units.
		float distance =  myHost.projector.getFocalLength() / location.z * RandomUtil.random(10, 50);
		// Small or normal dogs whose gap exceeds 20 * vectorScale walk behind the man one time in
		// ten.
		if(!bigDog && Math.random() < 0.1 && distance > 20 * vectorScale) {
			distance = -distance;
		}
		dog.setWorldX(man.getWorldX() + distance * DirectionMath.sign(man.getDirection()));
		dog.setWorldZ(man.getWorldZ());
		dog.setDirection(man.getDirection());
		dog.setSpeed(man.getSpeed());
		
		myHost.addActor(dog);
		
		// Only a dog ahead is shifted, moving both back by the gap plus half the dog width so the
		// pair enters from off the street.
		if(isEntrance && distance > 0) {
			float dx = (distance + dog.getWidth() / 2) * DirectionMath.sign(man.getDirection());
	    	man.setWorldX(man.getWorldX() - dx);
	    	dog.setWorldX(dog.getWorldX() - dx);
		}
		
	    // Both scripts share one anchor chosen from the man's direction, so dog and walker head to
	    // the same street end.
	    int targetAnchor = man.getDirection() == 2 ? 2 : 1;

	    StreetWalkScript script = new StreetWalkScript(man, street);
	    script.setTargetAnchor(targetAnchor);
	    man.autoDisposeOnExit = true;
	    man.runScript(script);

	    script = new StreetWalkScript(dog, street);
	    script.setTargetAnchor(targetAnchor);
	    dog.autoDisposeOnExit = true;
	    dog.runScript(script);
	}

	@Override
	protected boolean doCanSpawn() {
		float hour = myHost.stageModel.moment.getLocalRealHour();
		if(hour > 7 && hour < 24) {
			return true;
    	}
    	return false;
	}

	
}
