/*
 * Declares one method that makes a creature from a shared creature context.
 */
package yo.lib.gl.town.man;

import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;

/**
 * Builds one kind of creature for ClassicCreatureFactory.
 */
public interface CreatureBuilder {
	Creature create(CreatureContext creatureContext);
}
