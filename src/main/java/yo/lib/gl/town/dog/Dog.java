/*
 * Builds a creature whose body comes from the "dog" armature factory and whose name takes the next
 * value of a shared counter. Each tick turns milliseconds into seconds and advances the body
 * animation only while it plays, then runs the creature tick. A tap plays one of four sounds with
 * a tap volume factor of 0.2.
 */
package yo.lib.gl.town.dog;

import dragonBones.ArmatureFactory;

import rs.lib.texture.PointerEvent;

import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;

public class Dog extends Creature {
	public static final float ANIMATION_SPEED = 20;
	public static final float VECTOR_SCALE = 0.35f;

	public Dog(CreatureContext context) {
		super(context);
		ArmatureFactory factory = context.getArmatureFactoryCollection().get("dog");
		name = "dog-" + ourNameCounter;
		ourNameCounter++;
		myBody = new DogBody(this, factory);
		tapSoundNames = new String[]{"dog-05", "dog-06", "dog-07", "dog-08", };
		tapVolumeFactor = 0.2f;
	}

	protected void doDispose() {
		super.doDispose();
	}

	public void tick(float deltaMs) {
		if (isDisposed()) return;
		float deltaSec = deltaMs / 1000;
		if (myBody.isPlay()) myBody.advanceTime(deltaSec);
		super.tick(deltaMs);
	}

	protected void doTap(PointerEvent e) {
		makeTapSound();
	}
	
	public DogBody getDogBody() {
		return (DogBody)myBody;
	}
	
	public void randomise() {
		getDogBody().randomise();
	}

}
