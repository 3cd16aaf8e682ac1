/*
 * A NewMan on the "woman" armatures whose body is a WomanBody. After the usual randomising, her
 * coat colour is drawn from the summer costumes.
 */
package yo.lib.gl.town.man;

import dragonBones.ArmatureFactory;

import rs.lib.util.RandomUtil;

import yo.lib.gl.town.creature.CreatureContext;

/**
 * A woman of the town ("woman" armatures).
 */
public class Woman extends NewMan {
	public Woman(CreatureContext context) {
		super(context, "woman");
		tapSoundNames = new String[] {"woman-hey-01", "woman-hey-02"};
	}

	@Override
	protected ManBody createBody(ArmatureFactory factory) {
		return new WomanBody(this, factory);
	}

	@Override
	public void randomise() {
		super.randomise();
		// Runs after super, so it replaces the coat colour that super picked.
		getManBody().coatColor = RandomUtil.pick(ManColor.SUMMER_COSTUME);
	}
}
