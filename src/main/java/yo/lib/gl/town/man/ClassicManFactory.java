/*
 * Builds randomised people for a street from a type code: it picks a name, sets age, role or
 * backpack, and scales them to the street. Each path ends in createMan, which goes through
 * ClassicCreatureFactory with the stored context, so the factory cannot be used after dispose.
 */
package yo.lib.gl.town.man;

import rs.lib.util.ObjectUtils;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.street.StreetLife;

public class ClassicManFactory {
	public static final int ANYONE = 1;
	public static final int ADULT = 2;
	public static final int NO_KIDS = 3;
	public static final int SCHOOLMATE = 4;
	public static final int BEAR = 5;
	private static final float MAN_IDENTITY_SCALE = 1;
	public static final int FOR_SIT = 6;
	
		
	private CreatureContext myCreatureContext;
	
	public ClassicManFactory(CreatureContext creatureContext) {
		myCreatureContext = creatureContext;
	}

	public void dispose() {
		myCreatureContext = null;
	}	
	/**
	 * One draw picks the group: below 0.7 gives an adult (70%), below 0.9 a teenager (20%), and
	 * the rest a child (10%).
	 */
	public Man createAnyone() {
		float lim = (float) Math.random();
		if (lim < 0.7)
			return createAdult();
		else if (lim < 0.9)
			return createYoungMan();
		else
			return createKid();
	}

	/**
	 * Like createAnyone without the child band: 70% adult and 30% teenager.
	 */
	private Man createNoKids() {
		float lim = (float) Math.random();
		if (lim < 0.7)
			return createAdult();
		else
			return createYoungMan();
	}

	
	private Man createAdult() {
		Man man;
		double lim = Math.random();
		
		String name;
		if (lim < 0.5)
			name = "new_man";
		else 
			name = "woman";
		
		man = createMan(name);
		
		return man;
	}

	private Man createYoungMan() {
		Man man;
		double lim = Math.random();
		
		String name;
		if (lim < 0.5)
			name = "boy";
		else 
			name = "girl";
		
		man = createMan(name);
		// Teenage ages differ by name: girls get randomInt(16, 18) and boys randomInt(16, 20).
		if (ObjectUtils.equal(name, "girl"))
			man.age = RandomUtil.randomInt(16, 18);
		else if (ObjectUtils.equal(name, "boy"))
			man.age = RandomUtil.randomInt(16, 20);

		return man;
	}

	private Man createKid() {
		Man man;
		double lim = Math.random();
		
		String name;
		if (lim < 0.5)
			name = "boy";
		else 
			name = "girl";
		
		man = createMan(name);
		man.age = RandomUtil.randomInt(8, 16);
		return man;
	}

	/**
	 * A child from createKid, with a backpack set on its body.
	 */
	private Man createSchoolmate() {
		Man man;
		
		man = createKid();
		ManBody manBody = man.getManBody();
		manBody.backpack = true;
		
		return man;
	}

	private Man createBear() {
		Man man;
		man = createMan("new_man");
		// Always a "new_man", given the BEAR role from NewMan.
		man.role = NewMan.BEAR;
		return man;
	}
	
	private Man createForSit() {
		Man man;
		
		double lim = Math.random();
		String name;
		if (lim < 0.5)
			name = "new_man";
		else 
			name = "woman";

		man = createMan(name);
				
		return man;
	}
	
	
	/**
	 * name must map to a builder that makes a Man, since the result is cast. Vector scale is the
	 * street's times 0.35, e.g. 2.0 gives 0.7.
	 */
	public Man createMan(String name) {
		Man man = (Man) ClassicCreatureFactory.create(myCreatureContext, name);
		
		StreetLife streetLife = myCreatureContext.streetLife;
		man.vectorScale = streetLife.getVectorScale() * MAN_IDENTITY_SCALE * 0.35f;
		return man;
	}

	public Man createForType(int type) {
		Man man;
		switch(type) {
		// Unknown type codes fall through to ANYONE.
		default:
		case ClassicManFactory.ANYONE:
			man = createAnyone();
			break;
		case ClassicManFactory.ADULT:
			man = createAdult();
			break;
		case ClassicManFactory.NO_KIDS:
			man = createNoKids();
			break;
		case ClassicManFactory.SCHOOLMATE:
			man = createSchoolmate();
			break;
		case ClassicManFactory.BEAR:
			man = createBear();
			break;
		case ClassicManFactory.FOR_SIT:
			man = createForSit();
			break;
		}
		return man;		
	}

	
}
