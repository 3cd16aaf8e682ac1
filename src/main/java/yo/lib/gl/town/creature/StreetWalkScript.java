/*
 * Extends the profile walk with a street. The target comes from an anchor at one end of the
 * street, from an explicit x, or by default from the end the creature faces. The creature is added
 * to the street at start. When the walk ends off the street, the creature is removed from it and
 * told it has exited.
 */
package yo.lib.gl.town.creature;

import yo.lib.gl.town.street.Street;

/**
 * Walks a creature along a street in its direction. It finishes at the target x (with an anchor,
 * at that end of the street), or, with autoExit, when it has walked off the street's end (and the
 * creature exits the town).
 */
public class StreetWalkScript extends ProfileWalkScript {
	public boolean autoExit = true;
	private final Street myStreet;
	private int myTargetAnchor = 0;

	public StreetWalkScript(Creature creature, Street street) {
		super(creature);
		myStreet = street;
	}

	public Street getStreet() {
		return myStreet;
	}

	/**
	 * 1: the left end of the street, 2: the right end, 0: the target x.
	 */
	public void setTargetAnchor(int anchor) {
		myTargetAnchor = anchor;
	}

	/**
	 * Where the walk ends for an anchor: a creature width past the street's end.
	 */
	public static float anchorX(Street street, int anchor, float width) {
		// Example: with x1 0, x2 500 and width 40, anchor 1 gives -40 and anchor 2 gives 540. Any
		// other anchor gives NaN, which finishes the walk at once.
		if (anchor == 1) return street.x1 - width;
		if (anchor == 2) return street.x2 + width;
		return Float.NaN;
	}

	@Override
	protected void doStart() {
		float w = myCreature.getWidth();
		// An anchor wins over an x set with setTargetX.
		if (myTargetAnchor != 0) {
			setTargetX(anchorX(myStreet, myTargetAnchor, w));
		} else if (Float.isNaN(getTargetX())) {
			// walk off the end the creature faces
			int anchor = myCreature.getDirection() == 1 ? 1 : 2;
			setTargetX(anchorX(myStreet, anchor, w));
		}
		myStreet.add(myCreature);
		super.doStart();
	}

	@Override
	protected void doFinish() {
		super.doFinish();
		// A cancelled walk leaves the creature on the street.
		if (myIsCancelled) return;
		// The comparisons are strict, so a creature stopped exactly on x1 or x2 (as with a zero
		// width) still counts as on the street and does not exit.
		boolean offStreet = myCreature.getWorldX() < myStreet.x1 || myCreature.getWorldX() > myStreet.x2;
		if (autoExit && offStreet) {
			myStreet.remove(myCreature);
			myCreature.exited();
		}
	}
}
