package yo.lib.gl.town.street;

import dragonBones.Armature;

import rs.lib.FloatRange;

import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.NewMan;
import yo.lib.gl.town.motorbike.Harley;
import yo.lib.gl.town.motorbike.Motorbike;

/**
 * Sends motorbikes along the car streets now and then; probabilities gives the share of each kind
 * (VESPA, HARLEY), none by default.
 */
public class MotorbikesController extends AbstractStreetSpawnController {
	public static final int VESPA = 0;
	public static final int HARLEY = 1;
	private static final FloatRange DELAY_RANGE = new FloatRange(20000, 120000);

	public final float[] probabilities = new float[] {0, 0};

	public MotorbikesController(StreetLife host) {
		super(host);
		myDelayRange = DELAY_RANGE;
	}

	/**
	 * The kind a random number r in [0, 1) picks by the probabilities; -1 when they add up to less
	 * than r.
	 */
	public static int pickKind(float[] probabilities, float r) {
		float sum = 0;
		for (int i = 0; i < probabilities.length; i++) {
			sum += probabilities[i];
			if (r < sum) return i;
		}
		return -1;
	}

	@Override
	protected boolean doCanSpawn() {
		return StreetLife.SPAWN_CARS && (probabilities[VESPA] + probabilities[HARLEY]) > 0 && !myHost.carStreetIndices.isEmpty();
	}

	/**
	 * A new motorbike of the kind, with its driver.
	 */
	public Motorbike randomise(int kind) {
		Motorbike bike = kind == HARLEY ? new Harley(myHost) : new Motorbike(myHost, "VespaSymbol");
		bike.randomise();
		Man driver = (Man) ClassicCreatureFactory.create(myHost.getCreatureContext(), "new_man");
		driver.setInteractive(false);
		driver.canBeBig = false;
		// the driver's position follows the bike, so he uses no projector
		driver.setProjector(null);
		driver.role = NewMan.BIKER;
		driver.randomise();
		Armature armature = driver.getBody().selectArmature(ManBody.SIT_ARMATURE);
		armature.getAnimation().gotoAndStop("harley_driver");
		// the bike's profile covers his right limbs
		for (String bone : new String[] {"ShoulderRight", "ForearmRight", "ThighRight", "LegRight"}) {
			armature.findBone(bone).setVisible(false);
		}
		bike.selectDriver(driver);
		return bike;
	}

	@Override
	protected void doSpawn(boolean isEntrance) {
		int kind = pickKind(probabilities, (float) Math.random());
		if (kind == -1) return;
		Motorbike bike = randomise(kind);
		int index = myHost.carStreetIndices.get((int) (Math.random() * myHost.carStreetIndices.size()));
		CarStreet street = (CarStreet) myHost.streets.get(index);
		bike.randomiseLocation(isEntrance, street.lanes[(int) (Math.random() * street.lanes.length)]);
		bike.start();
	}
}
