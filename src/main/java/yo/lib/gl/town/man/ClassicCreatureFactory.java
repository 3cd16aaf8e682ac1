/*
 * Maps creature names to builders in a static table filled once at class load. create looks a name
 * up and returns a new creature bound to the given context, or logs and returns null for an
 * unknown name.
 */
package yo.lib.gl.town.man;

import java.util.HashMap;

import rs.lib.AppLog;

import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.dog.Dog;
import yo.lib.gl.town.man.moroz.Moroz;

public class ClassicCreatureFactory {
	private static HashMap<String, CreatureBuilder> ourMap = new HashMap<String, CreatureBuilder>();
	/**
	 * The four human names among the seven registered keys; "moroz", "cat" and "dog" are not in
	 * it.
	 */
	public static final String[] MAN_NAMES = { "new_man", "woman", "girl", "boy" };
	
	static {
		ourMap.put("new_man", new CreatureBuilder() {
			public Man create(CreatureContext creatureContext) {
				return new NewMan(creatureContext);
			}
		});
		ourMap.put("moroz", new CreatureBuilder() {
			public Man create(CreatureContext creatureContext) {
				return new Moroz(creatureContext);
			}
		});
		ourMap.put("woman", new CreatureBuilder() {
			public Man create(CreatureContext creatureContext) {
				return new Woman(creatureContext);
			}
		});
		ourMap.put("girl", new CreatureBuilder() {
			public Man create(CreatureContext creatureContext) {
				return new Girl(creatureContext);
			}
		});
		ourMap.put("boy", new CreatureBuilder() {
			public Man create(CreatureContext creatureContext) {
				return new Boy(creatureContext);
			}
		});
		ourMap.put("cat", new CreatureBuilder() {
			public Cat create(CreatureContext creatureContext) {
				return new Cat(creatureContext);
			}
		});
		ourMap.put("dog", new CreatureBuilder() {
			public Dog create(CreatureContext creatureContext) {
				return new Dog(creatureContext);
			}
		});
	}
	
	public static Creature create(CreatureContext creatureContext, String name) {
		CreatureBuilder b = ourMap.get(name);
		// No builder for the name: it is logged as severe and null is returned, so the caller must
		// check.
		if (b == null) {
			AppLog.logSevere("ClassicCreatureFactory.create(), builder not found, name=" + name);
			return null;
		}
		
		return b.create(creatureContext);
	}
	
}
