/*
 * A creature with a CatBody built from the cat armature factory, a unique numbered name, and two
 * tap sounds at reduced volume. Its tick advances the body animation before running the base tick.
 */
package yo.lib.gl.town.cat;

import dragonBones.ArmatureFactory;

import rs.lib.texture.PointerEvent;

import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;

/**
 * A cat strolling along a walkway; taps make it miaow.
 */
public class Cat extends Creature {
	public Cat(CreatureContext context) {
		super(context);
		name = "cat-" + ourNameCounter;
		ourNameCounter++;
		// With no factory collection, the body is given a null factory.
		ArmatureFactory factory = context.getArmatureFactoryCollection() == null ? null : context.getArmatureFactoryCollection().get("cat");
		myBody = new CatBody(this, factory);
		tapSoundNames = new String[] {"cat-01", "cat-02"};
		tapVolumeFactor = 0.3f;
	}

	public CatBody getCatBody() {
		return (CatBody) myBody;
	}

	public void randomise() {
		getCatBody().randomise();
	}

	@Override
	public void tick(float deltaMs) {
		if (isDisposed()) return;
		// Armature time runs in seconds, so deltaMs is divided by 1000, and it advances only while
		// the body plays.
		if (myBody.isPlay()) myBody.advanceTime(deltaMs / 1000);
		super.tick(deltaMs);
	}

	@Override
	protected void doTap(PointerEvent e) {
		makeTapSound();
	}
}
