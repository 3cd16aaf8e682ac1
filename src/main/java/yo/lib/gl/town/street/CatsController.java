/*
 * Spawns cats that wander along streets meant for people. Each spawn creates and scales a cat,
 * picks a random man street and depth, and measures the profile body to set the cat's width and
 * height. A CatBrowseScript then lets the cat roam between bounds one cat width past each street
 * end. When the script finishes without being cancelled, the cat is removed from the host and
 * disposed. Spawning uses the base class's default doCanSpawn, which always allows it.
 */
package yo.lib.gl.town.street;

import rs.lib.DirectionMath;
import rs.lib.display.Point2;
import rs.lib.gl.display.DisplayUtil;

import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.cat.CatBody;
import yo.lib.gl.town.cat.CatBrowseScript;
import yo.lib.gl.town.man.ClassicCreatureFactory;

public class CatsController extends AbstractStreetSpawnController {
	private static final rs.lib.FloatRange DELAY_DEMO_RANGE = new rs.lib.FloatRange(5000, 5000);
	private static final rs.lib.FloatRange DELAY_RANGE = new rs.lib.FloatRange(5000, 240000);
	
	private Point2 myTempPoint = new Point2();
	
	public CatsController(StreetLife host) {
		super(host);
		myDelayRange = DELAY_RANGE;
	}
	
	@Override
	protected int doProvideSaturateCount() {
		int result = 0;
		if(DELAY_RANGE == DELAY_DEMO_RANGE) {
			return 6;
		}
		// The thresholds stack. r below 0.3 gives 1 cat, below 0.05 gives 2, and below 0.0001
		// gives 3.
		float r = (float)Math.random();
		if(r < 0.3) {
			result = 1;
		}
		if(r < 0.05) {
			result += 1;
		}
		if(r < 0.0001) {
			result += 1;
		}
		return result;
	}
	
	@Override
	protected void doSpawn(boolean isEntrance) {
		StreetLife streetLife = myHost;
		Cat cat = (Cat)ClassicCreatureFactory.create(streetLife.getCreatureContext(), "cat");
		float vectorScale = streetLife.getVectorScale();
		float scale = 0.5f * vectorScale;
		cat.vectorScale = scale;
		// The animation x speed is inverse to scale, so smaller cats animate stride faster per
		// unit.
		cat.animationXSpeed = 20 / scale;
		float animationSpeed = 0.04f * scale;
		cat.setPreferredSpeed(animationSpeed);
		cat.setSpeed(animationSpeed);
		cat.acceleration = 0.00020000001f * scale;
		cat.randomise();
		// Picks a uniformly random entry of manStreetIndices, then the street at that index.
		int streetIndex = streetLife.manStreetIndices.get((int)(Math.random() * streetLife.manStreetIndices.size()));
		Street street = streetLife.streets.get(streetIndex);
		cat.setDirection(2);
		CatBody catBody = cat.getCatBody();
		catBody.selectArmature("Profile");
		// Depth is random between the street's z2 and z1.
		cat.setWorldZ((float)(street.z2 + (street.z1 - street.z2) * Math.random()));
		// The body must show its profile armature before measurement, so the size matches the
		// walking pose.
		DisplayUtil.INSTANCE.measureSize(catBody.display, myTempPoint);
		cat.setWidth(myTempPoint.getX() * cat.getScale());
		cat.setHeight(myTempPoint.getY() * cat.getScale());
		
		CatBrowseScript script = new CatBrowseScript(cat);
		// The bounds extend one cat width past each end so the cat can leave the street entirely.
		script.left = street.x1 - cat.getWidth();
		script.right = street.x2 + cat.getWidth();
		// An entering cat starts at the left bound facing direction 2, or half the time at the
		// right bound facing the opposite way.
		if(isEntrance) {
			cat.setWorldX(script.left);
			if(Math.random() < 0.5) {
				cat.setWorldX(script.right);
				cat.setDirection(DirectionMath.opposite(cat.getDirection()));
			}
		}
		else {
			cat.setWorldX((float)(street.x1 + (street.x2 - street.x1) * Math.random()));
			if(Math.random() < 0.5) {
				cat.setDirection(1);
			}
		}
		// A cancelled script leaves the cat alone. Otherwise the cat is removed only if it is
		// still a child of the host, and is always disposed.
		script.onFinishCallback = option -> {
			if(option.isCancelled()) return;
			if(myHost.isChild(cat)) {
				myHost.removeActor(cat);
			}
			cat.dispose();
		};

		myHost.addActor(cat);
		cat.runScript(script);
	}
	
}
