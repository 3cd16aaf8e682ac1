// Stand-in for the DragonBones runtime's skeleton data (not served as a jar): the armatures of one
// skeleton file, each with its bones (rest pose, texture) and animations (key frames per bone).
package dragonBones.objects;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DragonBonesData {
	public String name;
	/**
	 * Extra scale the armatures are drawn at.
	 */
	public float scale = 1;
	public final LinkedHashMap<String, ArmatureData> armatures = new LinkedHashMap<String, ArmatureData>();

	public ArmatureData getArmatureData(String name) {
		return armatures.get(name);
	}

	public static class ArmatureData {
		public String name;
		public final ArrayList<BoneData> bones = new ArrayList<BoneData>();
		public final LinkedHashMap<String, AnimationData> animations = new LinkedHashMap<String, AnimationData>();
	}

	public static class BoneData {
		public String name;
		public String parent;
		public String texture;
		public float x;
		public float y;
		public float rotation;
	}

	public static class AnimationData {
		public String name;
		/**
		 * Seconds.
		 */
		public float duration;
		public boolean loop = true;
		public final LinkedHashMap<String, float[]> tracks = new LinkedHashMap<String, float[]>();
	}
}
