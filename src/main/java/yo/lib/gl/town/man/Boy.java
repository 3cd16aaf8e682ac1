/*
 * A NewMan built on the "boy" armatures that never grows big and has a single tap sound of its
 * own.
 */
package yo.lib.gl.town.man;

import yo.lib.gl.town.creature.CreatureContext;

/**
 * A boy ("boy" armatures); he may ride a bike.
 */
public class Boy extends NewMan {
	public Boy(CreatureContext context) {
		super(context, "boy");
		canBeBig = false;
		tapSoundNames = new String[] {"boy-hey-01"};
	}
}
