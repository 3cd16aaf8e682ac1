/*
 * A Man whose body is made from the armature factory named at construction, "new_man" by default.
 * randomise picks hair, coat, shirt, shoe and umbrella colours, and gives a helmet to the BIKER
 * role.
 */
package yo.lib.gl.town.man;

import dragonBones.ArmatureFactory;

import rs.lib.util.RandomUtil;

import yo.lib.gl.town.creature.CreatureContext;

/**
 * A grown man of the town ("new_man" armatures), dressed by the weather; role picks a special
 * look (a bear costume, a biker).
 */
public class NewMan extends Man {
	public static final int BEAR = 1;
	public static final int BIKER = 2;

	public NewMan(CreatureContext context) {
		this(context, "new_man");
	}

	protected NewMan(CreatureContext context, String armatureName) {
		super(context);
		// A null factory collection yields a null factory, which is still passed on to createBody.
		ArmatureFactory factory = context.getArmatureFactoryCollection() == null ? null : context.getArmatureFactoryCollection().get(armatureName);
		myBody = createBody(factory);
		tapSoundNames = new String[] {"man-hey-01", "man-hey-02"};
	}

	/**
	 * Called from the constructor before subclass field initializers run, so overrides must not
	 * rely on them.
	 */
	protected ManBody createBody(ArmatureFactory factory) {
		return new ManBody(this, factory);
	}

	@Override
	public void randomise() {
		super.randomise();
		ManBody body = getManBody();
		body.hairColor = RandomUtil.pick(ManColor.HAIR);
		body.coatColor = RandomUtil.pick(ManColor.COAT);
		body.shirtColor = RandomUtil.pick(ManColor.SUMMER_COSTUME);
		body.shoeColor = RandomUtil.pick(ManColor.BUSINESS_SHOES);
		body.umbrellaBackground = RandomUtil.pick(ManColor.UMBRELLA);
		// Only BIKER gets a helmet; BEAR gets nothing here.
		if (role == BIKER) body.selectHelmet();
	}
}
