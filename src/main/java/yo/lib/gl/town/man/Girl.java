/*
 * A NewMan on the "girl" armatures, with canBeBig turned off and one tap sound.
 */
package yo.lib.gl.town.man;

import yo.lib.gl.town.creature.CreatureContext;

/**
 * A girl ("girl" armatures); too small to grow big.
 */
public class Girl extends NewMan {
	public Girl(CreatureContext context) {
		super(context, "girl");
		canBeBig = false;
		tapSoundNames = new String[] {"girl-hey-01"};
	}
}
