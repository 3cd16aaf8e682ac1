// Stand-in for the DragonBones runtime's armature factory (not served as a jar): builds armatures
// of a skeleton's data, each bone a container holding its texture from the sprite tree.
package dragonBones;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.sprite.SpriteTree;

import dragonBones.objects.DragonBonesData;

public class ArmatureFactory {
	public String name;
	private final DragonBonesData myData;
	private final SpriteTree myTextures;

	public ArmatureFactory(DragonBonesData data, SpriteTree textures) {
		myData = data;
		myTextures = textures;
	}

	public DragonBonesData getData() {
		return myData;
	}

	/**
	 * The armature of that name; one the data lacks comes out with no bones and no animations.
	 */
	public Armature buildArmature(String armatureName) {
		DragonBonesData.ArmatureData data = myData == null ? null : myData.getArmatureData(armatureName);
		DisplayObjectContainer root = new DisplayObjectContainer();
		Armature armature = new Armature(armatureName, data, root);
		if (data == null) return armature;
		if (myData.scale != 1 && myData.scale > 0) root.setScale(myData.scale);
		java.util.HashMap<String, DisplayObjectContainer> containers = new java.util.HashMap<String, DisplayObjectContainer>();
		for (DragonBonesData.BoneData bd : data.bones) {
			DisplayObjectContainer c = new DisplayObjectContainer();
			if (bd.texture != null && myTextures != null) {
				DisplayObject picture = myTextures.buildDisplayObject(bd.texture);
				if (picture != null) c.addChild(picture);
			}
			DisplayObjectContainer parent = bd.parent == null ? null : containers.get(bd.parent);
			armature.addBone(new Bone(bd, c), parent != null ? parent : root);
			containers.put(bd.name, c);
		}
		return armature;
	}
}
