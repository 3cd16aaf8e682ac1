/*
 * An armature container attached to a creature's container that takes its armatures from the given
 * factory, passes colour transforms to its display, and reports the creature's width as its own.
 */
package yo.lib.gl.town.creature;

import dragonBones.ArmatureFactory;

import rs.lib.gl.armature.ArmatureContainer;

/**
 * The body of a creature drawn by armatures (profile, front, back...), shown inside the
 * creature's container.
 */
public class ArmatureBody extends ArmatureContainer {
	protected Creature myCreature;

	public ArmatureBody(Creature creature, ArmatureFactory factory) {
		super(creature.getContainer());
		myCreature = creature;
		myArmatureFactory = factory;
	}

	public Creature getCreature() {
		return myCreature;
	}

	public void setColorTransform(float[] ct) {
		display.setColorTransform(ct);
	}

	public float getWidth() {
		return myCreature.getWidth();
	}
}
