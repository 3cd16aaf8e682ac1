/*
 * Keeps one ArmatureFactory per name, each built from its DragonBonesData and the one shared
 * SpriteTree, so they can be looked up later.
 */
package rs.lib.gl.armature;

import java.util.HashMap;

import dragonBones.ArmatureFactory;
import dragonBones.objects.DragonBonesData;
import rs.lib.gl.sprite.SpriteTree;

/**
 * The armature factories of a landscape, by name, sharing one sprite tree for their pictures.
 */
public class ArmatureFactoryCollection {
	private final SpriteTree myTextures;
	private final HashMap<String, ArmatureFactory> myFactories = new HashMap<>();

	public ArmatureFactoryCollection(SpriteTree textures) {
		myTextures = textures;
	}

	/**
	 * The name serves both as the map key and as the factory's own name.
	 */
	public void addArmatureData(String name, DragonBonesData data) {
		ArmatureFactory factory = new ArmatureFactory(data, myTextures);
		factory.name = name;
		// Adding a second factory under the same name replaces the earlier one.
		myFactories.put(name, factory);
	}

	/**
	 * The factory of that name, null if none was added.
	 */
	public ArmatureFactory get(String name) {
		return myFactories.get(name);
	}

	public SpriteTree getTextures() {
		return myTextures;
	}
}
