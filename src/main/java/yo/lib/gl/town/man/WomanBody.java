/*
 * A ManBody that adds one hand behaviour code to the shared counter.
 */
package yo.lib.gl.town.man;

import dragonBones.ArmatureFactory;

/**
 * The body of a woman; her primary hand may push a baby carriage.
 */
public class WomanBody extends ManBody {
	/**
	 * Takes the counter's current value and advances it once, when the class initialises.
	 */
	public static final int HAND_BABY_CARRIAGE = HAND_BEHAVIOR_COUNT++;

	public WomanBody(Man man, ArmatureFactory armatureFactory) {
		super(man, armatureFactory);
	}
}
