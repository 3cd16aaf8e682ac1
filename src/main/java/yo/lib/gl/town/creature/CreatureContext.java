/*
 * Bundles the street life a creature belongs to and hands out that street life's armature
 * factories.
 */
package yo.lib.gl.town.creature;

import rs.lib.gl.armature.ArmatureFactoryCollection;

import yo.lib.gl.town.street.StreetLife;

/**
 * What a creature of the town needs from its surroundings: its street life and the armatures the
 * street life loaded.
 */
public class CreatureContext {
	public final StreetLife streetLife;

	public CreatureContext(StreetLife streetLife) {
		this.streetLife = streetLife;
	}

	/**
	 * Delegates on every call, so the caller always gets the collection the street life holds
	 * right now.
	 */
	public ArmatureFactoryCollection getArmatureFactoryCollection() {
		return streetLife.getArmatureFactoryCollection();
	}
}
